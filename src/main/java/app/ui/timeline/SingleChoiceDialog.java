package app.ui.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertController;

import g.a.k.k_2;
import g.u.y;

import net.bravidex.darksky.R;

/**
 * Alert builder whose single-choice list uses a custom row layout and typeface.
 */
public class SingleChoiceDialog extends AlertBuilder {

    public SingleChoiceDialog(Context context) {
        super(context);
    }

    public k_2.a_2 setSingleChoiceItems(
            Activity activity,
            CharSequence[] items,
            int checkedItem,
            DialogInterface.OnClickListener listener) {
        // Fills the controller parameters directly with an adapter, click listener, checked index
        // and a flag set to true, instead of the builder's stock list.
        AlertController.b params = a;
        params.w = new ChoiceAdapter(activity, items);
        params.x = listener;
        params.I = checkedItem;
        params.H = true;
        return this;
    }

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
            // Every row reports id 0, so positions, not ids, tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; typeface and text are set again on every bind so no stale
            // value remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_single_choice_dialog_item, parent, false);
            }
            CheckedTextView checkedTextView = convertView.findViewById(R.id.checked_text);
            checkedTextView.setTypeface(y.e(SingleChoiceDialog.this.a.a, 3));
            checkedTextView.setText(items[position]);
            return convertView;
        }
    }
}
