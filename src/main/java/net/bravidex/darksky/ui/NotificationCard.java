/*
 * A settings card with a title switch, a description, a time button and a threshold button, used
 * in one of two modes. With setupTimePreference it edits a time stored in AppPrefs as
 * hour*100+minute, through a picker opened by the time button. With setupCustomNotification it
 * shows a NotificationRule, and the switch writes the rule's notify flag and updates its alarm in
 * the database on a background executor. initView builds the card and applies optional XML
 * attributes, and the position of the last touch-down is kept for callers.
 */
package net.bravidex.darksky.ui;

import app.base.StyleableAttrs;
import app.cache.AppPrefs;
import app.cache.NotificationRule;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import androidx.core.content.ContextCompat;
import app.util.AppResources;

import net.bravidex.darksky.R;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.receivers.AlarmReceiver;

public class NotificationCard extends LinearLayout
    implements TimePickerDialog.OnTimeSetListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public TextView timeButton;
    public TextView thresholdButton;
    public TextView descriptionText;
    public SwitchCompat notificationToggle;

    /**
     * Rule shown by setupCustomNotification. It is null until then, and onCheckedChanged does
     * nothing while it is null.
     */
    public NotificationRule customNotification;

    /**
     * Raw screen coordinates of the last touch-down anywhere in the card, recorded in
     * onInterceptTouchEvent.
     */
    public float lastTouchX;
    public float lastTouchY;

    // Used for the TimePicker
    public String timePreferenceKey;

    public NotificationCard(Context context) {
        super(context);
        initView(context, null, 0, 0);
    }

    public NotificationCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    public NotificationCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, 0);
    }

    public NotificationCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    public NotificationRule getCustomNotification() {
        return customNotification;
    }

    public float getLastTouchX() {
        return lastTouchX;
    }

    public float getLastTouchY() {
        return lastTouchY;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (customNotification == null) {
            return;
        }
        // The switch state is written into the rule as 1 for on and 0 for off. The database call
        // runs only if the rule has an alert.
        customNotification.alert.notify = (isChecked ? 1 : 0);
        if (customNotification.hasAlert() && getContext() != null) {
            final Context context = getContext().getApplicationContext();
            // The background task gets the application context, which outlives this view, to
            // update the stored rule and its alarm.
            AppResources.backgroundExecutor().execute(() -> {
                AppDatabase.getInstance(context).customNotificationDao().toggleAlarm(context, customNotification);
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notification_card_time_button: {
                if (!TextUtils.isEmpty(timePreferenceKey)) {
                    // 730 is the default when the key was never set: 730 / 100 gives hour 7 and
                    // 730 % 100 gives minute 30. The picker follows the device's 12- or 24-hour
                    // setting.
                    int timePrefVal = AppPrefs.prefs.getInt(timePreferenceKey, 730);
                    new TimePickerDialog(getContext(),
                            this,
                            (timePrefVal / 100),
                            (timePrefVal % 100),
                            DateFormat.is24HourFormat(getContext())).show();
                }

                break;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // MotionEvent reports input details from the touch screen
        // and other input controls.
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are relative to the screen, so they stay meaningful wherever the
            // card sits. The event is only observed here, and super decides whether to intercept.
            lastTouchX = ev.getRawX();
            lastTouchY = ev.getRawY();
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        if (!TextUtils.isEmpty(timePreferenceKey)) {
            // 18:05 is stored as 1805, the form that setupTimePreference and onClick decode.
            int val = (hourOfDay * 100) + minute;
            AppPrefs.putInt(timePreferenceKey, val);

            // Only the daily summary key reschedules an alarm after a change; other keys just
            // store the value.
            if ("DailySummaryTime".equals(timePreferenceKey)) {
                AlarmReceiver.scheduleDailyAlarm(getContext().getApplicationContext(), false);
            }
        }

        // The label updates even when no key is set, so the card shows the picked time either way.
        timeButton.setText(AppResources.formatTime(hourOfDay, minute));
    }

    public void setDescriptionText(String text) {
        descriptionText.setText(text);
    }

    /**
     * Passes the state on to the switch, since enabling or disabling a layout does not change its
     * children.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (notificationToggle != null) {
            notificationToggle.setEnabled(enabled);
        }
    }

    public void setThresholdOnClickListener(View.OnClickListener listener) {
        thresholdButton.setOnClickListener(listener);
    }

    public void setTitle(String text) {
        notificationToggle.setText(text);
    }

    /**
     * Detaching the listener around setChecked keeps the initial state from being taken as a user
     * toggle and written to the database. The time button only shows the rule's alert time and is
     * made non-clickable, and the threshold button is hidden.
     */
    public void setupCustomNotification(NotificationRule notification) {
        customNotification = notification;
        notificationToggle.setOnCheckedChangeListener(null);
        notificationToggle.setChecked(customNotification.isEnabled());
        notificationToggle.setOnCheckedChangeListener(this);
        notificationToggle.setText(notification.getTitle(getContext()));
        descriptionText.setText(notification.getDescription(getContext(), true));
        timeButton.setText(AppResources.formatTime(
            notification.alert.hour,
            notification.alert.minute));
        timeButton.setClickable(false);
        thresholdButton.setVisibility(GONE);
    }

    /**
     * Only reads and shows the stored time. The key is kept for onClick and onTimeSet, which open
     * the picker and write the value.
     */
    public void setupTimePreference(String prefKey) {
        timePreferenceKey = prefKey;
        int timePrefVal = AppPrefs.prefs.getInt(prefKey, 730);
        timeButton.setText(AppResources.formatTime(
            (timePrefVal / 100),
            (timePrefVal % 100)));
    }

    /**
     * currentlyLevel picks the icon through the forecast model's NotificationRule, and the icon is
     * tinted with the theme accent on its own mutated copy. If the drawable is missing, the button
     * keeps its current icon.
     */
    public void setThreshold(String currentlyLevel, String formattedThreshold) {
        thresholdButton.setText(formattedThreshold);

        // Set the button's drawable
        Drawable drawable = ContextCompat.getDrawable(
            getContext(),
            app.forecast.model.NotificationRule.getIconRes(currentlyLevel));

        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setColorFilter(
                AppResources.getThemedColor(getContext(), R.attr.colorAccent),
                PorterDuff.Mode.SRC_ATOP);
            thresholdButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                drawable,
                null,
                null,
                null);
        }
    }

    /**
     * Sets the switch without calling any listener for this change, then installs the given
     * listener in place of the card itself.
     */
    public void setToggleChecked(boolean enabled, CompoundButton.OnCheckedChangeListener listener) {
        if (notificationToggle != null) {
            notificationToggle.setOnCheckedChangeListener(null);
            notificationToggle.setChecked(enabled);
            notificationToggle.setOnCheckedChangeListener(listener);
        }

    }

    public final void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The time button shows 8:30 until a preference or rule sets it, and its clicks go to
        // onClick.
        inflate(context, R.layout.notification_card, this);
        timeButton = findViewById(R.id.notification_card_time_button);
        timeButton.setText(AppResources.formatTime(8, 30));
        timeButton.setOnClickListener(this);

        // Index 0 of the relative compound drawables is the start-side icon, tinted here with the
        // accent color on its own mutated copy.
        Drawable timeIcon = timeButton.getCompoundDrawablesRelative()[0];
        if (timeIcon != null) {
            timeIcon = timeIcon.mutate();
            timeIcon.setColorFilter(
                AppResources.getThemedColor(getContext(), R.attr.colorAccent),
                PorterDuff.Mode.SRC_ATOP);
            timeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                timeIcon,
                null,
                null,
                null);
        }

        thresholdButton = findViewById(R.id.notification_card_threshold_button);
        descriptionText = findViewById(R.id.notification_card_desc);
        notificationToggle = findViewById(R.id.notification_toggle);
        notificationToggle.setOnCheckedChangeListener(this);
        setOrientation(LinearLayout.VERTICAL);

        setBackgroundResource(R.drawable.shape_notification_card_background);

        // 8 dp of padding on every side, converted to pixels for the current density.
        int cardMargin = AppResources.dpToPx(context, 8);
        setPadding(cardMargin, cardMargin, cardMargin, cardMargin);

        // Indices as read here: 0 is description visibility, 1 description text, 2 title, 3
        // threshold icon, 4 threshold visibility and 5 time button visibility. Any exception while
        // reading them is ignored, leaving the defaults set above.
        if (attrs != null) {
            try {
                TypedArray customAttrs = context.obtainStyledAttributes(attrs, StyleableAttrs.NotificationCard, defStyleAttr, defStyleRes);
                String descText = customAttrs.getString(1);
                if (descText != null) {
                    descriptionText.setText(descText);
                }

                String title = customAttrs.getString(2);

                if (title != null) {
                    notificationToggle.setText(title);
                }

                int iconRes = customAttrs.getResourceId(3, 0);
                if (iconRes != 0) {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), iconRes);
                    if (drawable != null) {
                        drawable = drawable.mutate();
                        drawable.setColorFilter(
                            AppResources.getThemedColor(getContext(), R.attr.colorAccent),
                            PorterDuff.Mode.SRC_ATOP);
                        thresholdButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            drawable,
                            null,
                            null,
                            null);
                    }
                }

                // A missing visibility attribute reads as 0, so the view is made visible.
                applyVisibility(descriptionText, customAttrs.getInt(0, 0));
                applyVisibility(thresholdButton, customAttrs.getInt(4, 0));
                applyVisibility(timeButton, customAttrs.getInt(5, 0));

                customAttrs.recycle();
            }
            catch (Exception ex) {

            }
        }
    }

    public final void applyVisibility(View view, int visibility) {
        // Maps 1 to invisible and 2 to gone; 0 and any other number give visible.
        switch (visibility) {
            case 1: // Invisible
            {
                view.setVisibility(INVISIBLE);
                break;
            }
            case 2: // Gone
            {
                view.setVisibility(GONE);
                break;
            }
            default: // 0; Visible
            {
                view.setVisibility(VISIBLE);
                break;
            }
        }
    }
}
