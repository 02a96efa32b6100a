/*
 * Settings screen for do-not-disturb: a switch stores the on/off preference, and two rows open a
 * time picker for the start and end times. Times are stored as one int in hhmm form, so 2230 is
 * shown and picked as hour 22, minute 30. While resumed the fragment listens to shared
 * preferences; when the start or end key changes it redraws that row and re-registers the device
 * for notifications, and the switch triggers the same re-registration directly.
 */
package app.debug;

import app.cache.AppPrefs;
import app.forecast.NotificationRegisterTask;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import androidx.lifecycle.Lifecycle;
import app.util.AppResources;

import java.util.HashMap;
import java.util.concurrent.Executor;

import net.bravidex.darksky.R;

public final class DoNotDisturbFragment
        extends ViewCacheFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public TextView endTimeView;
    public TextView startTimeView;
    /**
     * Cleared in clearViewCache when the view is destroyed; null means there is nothing to clear.
     */
    public HashMap cache;

    /**
     * Needs an attached activity to reach the Application, so when detached no update is sent;
     * registration is handed AsyncTask's shared thread pool executor.
     */
    public final void scheduleDndUpdate() {
        Activity activity = getActivity();
        if (activity != null) {
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            NotificationRegisterTask.registerDevice(activity.getApplication(), executor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isDoNotDisturb;
        View view = inflater.inflate(R.layout.fragment_do_not_disturb_setting, container, false);
        ((Toolbar) view.findViewById(R.id.toolbar)).setNavigationOnClickListener(new DoNotDisturbClickListener(0,this));

        SwitchCompat dndSwitch = view.findViewById(R.id.settings_do_not_disturb_switch);
        boolean on = AppPrefs.isDoNotDisturb();
        if (on) {
            dndSwitch.setText(R.string.settings_on);
            isDoNotDisturb = true;
        } else {
            dndSwitch.setText(R.string.settings_off);
            isDoNotDisturb = false;
        }

        // The checked state is set before the listener is attached, so restoring the stored value
        // does not write the preference or reschedule.
        dndSwitch.setChecked(isDoNotDisturb);
        dndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton v, boolean switchOn) {
                // onSharedPreferenceChanged ignores the DoNotDisturb key, so rescheduling here is
                // the only path for on/off changes.
                AppPrefs.putBoolean("DoNotDisturb", switchOn);
                v.setText(switchOn ? R.string.settings_on : R.string.settings_off);

                DoNotDisturbFragment.refreshSchedule(DoNotDisturbFragment.this);
            }
        });

        startTimeView = view.findViewById(R.id.settings_do_not_disturb_start_value);
        setTimeText(startTimeView, AppPrefs.getDoNotDisturbStart());
        // Positions 1 and 2 open the picker for start and end; position 0 on the toolbar goes
        // back.
        view.findViewById(R.id.settings_do_not_disturb_start).setOnClickListener(
                new DoNotDisturbClickListener(1, this));

        endTimeView = view.findViewById(R.id.settings_do_not_disturb_end_value);
        setTimeText(endTimeView, AppPrefs.getDoNotDisturbEnd());
        view.findViewById(R.id.settings_do_not_disturb_end).setOnClickListener(
                new DoNotDisturbClickListener(2, this));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered in onResume and removed here, so the listener never outlives the resumed
        // period.
        AppPrefs.prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPrefs.prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skips updates once the view is gone, when the TextView fields would point at a destroyed
        // layout; a null key is ignored.
        if (isAdded() && getView() != null) {
            if (key != null) {
                // Switching on hashCode is confirmed by equals, since different strings can share
                // a hash; any other key falls to default and does nothing.
                switch(key.hashCode()) {
                case 1546775531:
                    if (key.equals("DoNotDisturbStart")) {
                        setTimeText(startTimeView, AppPrefs.getDoNotDisturbStart());
                        scheduleDndUpdate();
                    }
                    break;
                case 1798241956:
                    if (key.equals("DoNotDisturbEnd")) {
                        setTimeText(endTimeView, AppPrefs.getDoNotDisturbEnd());
                        scheduleDndUpdate();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Splits hhmm: 730 gives hour 7 and minute 30 for formatTime.
     */
    public final void setTimeText(TextView view, int doNotDisturbValue) {
        view.setText(AppResources.formatTime(doNotDisturbValue / 100, doNotDisturbValue % 100));
    }

    public static final void refreshSchedule(DoNotDisturbFragment fragment) {
        fragment.scheduleDndUpdate();
    }

    public static final void showTimePicker(DoNotDisturbFragment fragment, String prefName,
                                            int doNotDisturbValue) {
        Lifecycle lifecycle = fragment.getLifecycle();
        // Shown only when resumed, because committing the dialog after state is saved makes the
        // fragment manager throw; the picker gets hour, minute and the preference name.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            TimePickerFragment picker = new TimePickerFragment();
            Bundle args = new Bundle();
            args.putInt("hour", doNotDisturbValue / 100);
            args.putInt("minute", doNotDisturbValue % 100);
            args.putString("prefName", prefName);
            picker.setArguments(args);
            picker.show(fragment.getChildFragmentManager(), "TimeButtonPicker");
        }
    }

    @Override
    public void clearViewCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * One class serves three views, chosen by position; the fragment is held as Object and cast on
     * each click.
     */
    public static final class DoNotDisturbClickListener implements View.OnClickListener {
        public final int position;
        public final Object fragment;

        @Override
        public final void onClick(View v) {
            switch(position) {
            case 0:
                androidx.fragment.app.FragmentActivity activity = ((DoNotDisturbFragment) fragment).getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;
            case 1:
                DoNotDisturbFragment.showTimePicker(((DoNotDisturbFragment) this.fragment), "DoNotDisturbStart", AppPrefs.getDoNotDisturbStart());
                break;
            case 2:
                DoNotDisturbFragment.showTimePicker(((DoNotDisturbFragment) this.fragment), "DoNotDisturbEnd", AppPrefs.getDoNotDisturbEnd());
                break;
            default:
                throw null;
            }
        }

        public DoNotDisturbClickListener(int position, Object fragment) {
            this.position = position;
            this.fragment = fragment;
        }
    }
}
