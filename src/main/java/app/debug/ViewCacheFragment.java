/*
 * Base fragment for pages that keep an optional view cache, emptied when the view is destroyed,
 * and that can intercept back presses.
 */
package app.debug;

import java.util.HashMap;

public abstract class ViewCacheFragment extends androidx.fragment.app.Fragment {

    public HashMap viewCache;

    @Override public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * By default the press is not consumed; TabsFragment overrides this.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
