/*
 * Text watcher for the debug entry field. On every change it resets the field's background tint to
 * the accent colour list it was given, replacing whatever tint marked the entry as rejected.
 */
package app.debug;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.core.view.ViewCompat;

/**
 * Puts the accent tint back on the debug entry field once the user edits a rejected entry.
 */
public final class DebugEntryWatcher implements TextWatcher {
    public final SettingsFragment fragment;
    public final ColorStateList accentColorList;

    public DebugEntryWatcher(SettingsFragment fragment, ColorStateList accentColorList) {
        this.fragment = fragment;
        this.accentColorList = accentColorList;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The fragment's field may be null, and then the change leaves the tint alone.
        if (fragment.debugEntryInput != null) {
            ViewCompat.setBackgroundTintList(fragment.debugEntryInput, accentColorList);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
