/*
 * Dialog builder whose single-choice list is drawn by its own adapter, so each row comes from a
 * custom layout in an app typeface. The setSingleChoiceItems overload wraps the items in a
 * ChoiceAdapter and passes it, with the checked index and listener, to the builder's adapter-based
 * variant.
 */
package app.ui.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;

import app.util.AppResources;

import net.bravidex.darksky.R;

public class SingleChoiceDialog extends AlertBuilder {

    public SingleChoiceDialog(Context context) {
        super(context);
    }

    public AlertDialog.Builder setSingleChoiceItems(
            Activity activity,
            CharSequence[] items,
            int checkedItem,
            DialogInterface.OnClickListener listener) {
        // Uses its own adapter instead of the builder's stock list.
        return setSingleChoiceItems(new ChoiceAdapter(activity, items), checkedItem, listener);
    }

    /**
     * An inner, non-static class, so getView can reach the outer builder's context to load the
     * typeface. Rows map one-to-one onto the items array.
     */
    public class ChoiceAdapter extends BaseAdapter {
        public final LayoutInflater inflater;
        public final CharSequence[] items;

        public ChoiceAdapter(Activity activity, CharSequence[] items) {
            inflater = activity.getLayoutInflater();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows can be told apart only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. A new row is inflated without attaching it,
            // because the list adds the row itself.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_single_choice_dialog_item, parent, false);
            }
            CheckedTextView checkedTextView = convertView.findViewById(R.id.checked_text);
            // Typeface and text are set on every call, because a recycled row still shows the
            // previous item's text.
            checkedTextView.setTypeface(AppResources.getTypeface(SingleChoiceDialog.this.getContext(), 3));
            checkedTextView.setText(items[position]);
            return convertView;
        }
    }
}
