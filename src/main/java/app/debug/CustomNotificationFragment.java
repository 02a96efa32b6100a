/*
 * Edits one custom weather notification: an alert time plus a first condition made of a metric,
 * comparison, threshold and time of day, and then saves or deletes it. onCreateView binds the
 * views and loads the notification from saved state or the arguments, or builds a blank one and
 * opens the parameter picker. Each button opens a dialog whose callback edits the shared
 * notification object and refreshes the matching label. The labels' selected flags mark which
 * fields are set, and updateSaveEnabled reads them together with the title length. Save and delete
 * write through the database off the main thread, post an EventBus event and then go back; dialog
 * callbacks test the view fields for null because onDestroyView clears them.
 */
package app.debug;

import app.reveal.CircularRevealListener;
import app.reveal.EndCallback;
import app.reveal.RevealParams;
import app.reveal.VisibilityEndListener;
import app.alarm.AlarmScheduleStore;
import app.data.ItemHolderB;
import app.data.ItemHolderC;
import app.data.TileHolder;
import app.forecast.model.AlertSettings;
import app.forecast.model.NotificationRule;
import app.ui.timeline.AlertBuilder;
import app.util.UnitConverter;

import android.animation.Animator;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import app.util.AppResources;

import net.bravidex.darksky.R;
import net.bravidex.darksky.database.AppDatabase;
import net.bravidex.darksky.ui.DarkSkyTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * Editor for a single custom weather notification. The alert stores the chosen time in its hour
 * and minute fields, so every time read and write below goes through those two fields.
 */
public class CustomNotificationFragment extends ViewCacheFragment implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
  /**
   * The notification being edited. Every dialog callback reads and writes its alert and its first
   * condition, and it is saved into and restored from the instance state bundle.
   */
  public app.cache.NotificationRule notification;
  /**
   * Alert time as it was when first loaded from the arguments, kept through rotation. Both stay -1
   * when no notification was passed in, and save hands them to rescheduleOnTimeChange for an
   * existing alert.
   */
  public int originalHour = -1;
  public int originalMinute = -1;
  public DarkSkyTextView saveButton;
  public EditText titleEditText;
  public TextView conditionButtonText;
  public TextView timeButtonText;
  public TextView timeRangeButtonText;
  public TextView parameterButtonText;
  public TextView thresholdButtonText;
  public LinearLayout conditionButton;
  public LinearLayout thresholdButton;
  public LinearLayout timeRangeButton;
  public ImageView thresholdButtonIcon;
  public TextView description;
  public View descriptionDivider;
  public Toast toast;
  /**
   * Last dialog shown, kept so onDestroyView can dismiss it; each new dialog replaces this
   * reference.
   */
  public AlertDialog dialog;

  /**
   * Enables save only when the title has 1 to 50 characters and the condition, threshold and
   * parameter labels are marked selected. The selected flag is how this screen records that a
   * field has a value, and the time range label is not part of the check. Once the view is
   * destroyed the null title field makes this a no-op.
   */
  public final void updateSaveEnabled() {
    if (titleEditText != null) {
      boolean isFormComplete = titleEditText.length() > 0
          && titleEditText.length() <= 50
          && conditionButtonText.isSelected()
          && thresholdButtonText.isSelected()
          && parameterButtonText.isSelected();
      saveButton.setEnabled(isFormComplete);
    }
  }

  /**
   * All view fields are bound before any text is set, because setText on the title fires the
   * watcher, which calls updateSaveEnabled and reads the other label fields.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_custom_notification, container, false);

    View container_content = rootView.findViewById(R.id.fragment_custom_notification_container);

    // On tablets, tapping outside the content closes the screen
    boolean tabletView = false;
    // The tablet layout has its own root id. There a click on the root acts as back, and the empty
    // listener on the content container consumes clicks inside it so they never reach the root.
    if (rootView.getId() == R.id.tablet_notification_settings_fragment) {
      rootView.setOnClickListener(view -> {
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
      });
      container_content.setOnClickListener(view -> {
      });
      tabletView = true;
    }

    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(view -> {
      if (getActivity() != null) {
        getActivity().onBackPressed();
      }
    });

    saveButton = toolbar.findViewById(R.id.save_button);
    saveButton.setOnClickListener(this);
    DarkSkyTextView deleteButton = toolbar.findViewById(R.id.delete_button);
    deleteButton.setOnClickListener(this);

    final Resources resources = getResources();

    // Built once and reused by the watcher each time the title reaches the 50-character cap.
    toast = Toast.makeText(getContext(), getString(R.string.max_length_custom_notification_title, 50), Toast.LENGTH_SHORT);

    titleEditText = rootView.findViewById(R.id.title_edit_text);
    // The LengthFilter blocks input beyond 50 characters, so the watcher never sees more than 50
    // and shows the toast when the limit is reached; updateSaveEnabled repeats the 50 check
    // independently.
    titleEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
    titleEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveEnabled();
      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (editable.length() >= 50) {
          toast.show();
        }
      }
    });
    titleEditText.setTypeface(AppResources.getTypeface(getContext(), 3));
    titleEditText.requestFocus();

    rootView.findViewById(R.id.notification_time_button).setOnClickListener(this);
    timeButtonText = rootView.findViewById(R.id.notification_time_button_text);

    rootView.findViewById(R.id.notification_parameter_button).setOnClickListener(this);
    parameterButtonText = rootView.findViewById(R.id.notification_parameter_button_text);

    thresholdButton = rootView.findViewById(R.id.notification_threshold_button);
    thresholdButton.setOnClickListener(this);
    thresholdButtonText = rootView.findViewById(R.id.notification_threshold_button_text);
    thresholdButtonIcon = rootView.findViewById(R.id.notification_threshold_button_icon);

    conditionButton = rootView.findViewById(R.id.notification_condition_button);
    conditionButton.setOnClickListener(this);
    conditionButtonText = rootView.findViewById(R.id.notification_condition_button_text);

    timeRangeButton = rootView.findViewById(R.id.notification_time_range_button);
    timeRangeButton.setOnClickListener(this);
    timeRangeButtonText = rootView.findViewById(R.id.notification_time_range_button_text);

    description = rootView.findViewById(R.id.notification_description);
    descriptionDivider = rootView.findViewById(R.id.notification_description_divider);

    // Restore path: the notification and the original time come from the saved bundle, and no
    // reveal animation is set up. A first creation takes them from the arguments instead.
    if (savedInstanceState != null) {
      notification = savedInstanceState.getParcelable("custom_notification");
      // The original time is read only when both keys exist; otherwise both values stay -1.
      if (savedInstanceState.containsKey("originalHour") && savedInstanceState.containsKey("originalMinute")) {
        originalHour = savedInstanceState.getInt("originalHour");
        originalMinute = savedInstanceState.getInt("originalMinute");
      }
    } else {
      // Both the arguments and a context are required here. Without them notification stays null,
      // and the blank-notification branch below creates one.
      if (getArguments() != null && getContext() != null) {
        notification = getArguments().getParcelable("custom_notification");
        if (notification != null) {
          // Records the alert's time (hour and minute) before any edit, for
          // the reschedule on save.
          originalHour = notification.alert.hour;
          originalMinute = notification.alert.minute;
        }

        Context context = getContext();
        // The circular reveal runs on the next layout of the content, animating from the accent
        // colour to the primary colour. handleBackPressed reads the same reveal parameters to play
        // it in reverse.
        RevealParams revealParams = getArguments().getParcelable("reveal_settings");
        int revealFromColor = AppResources.getThemedColor(getContext(), R.attr.colorAccent);
        int revealToColor = AppResources.getThemedColor(getContext(), R.attr.colorPrimary);
        container_content.addOnLayoutChangeListener(new CircularRevealListener(revealParams, context, container_content, revealFromColor, revealToColor));
      }
    }

    deleteButton = rootView.findViewById(R.id.delete_button);
    // Existing notification: fill the title, time, parameter and time range from it.
    // showSelectedParameter is what makes the condition, threshold and time-range rows visible.
    if ((notification != null) && (notification.alert != null)) {
      titleEditText.setText(notification.getTitle(getContext()));

      timeButtonText.setText(AppResources.formatTime(notification.alert.hour, notification.alert.minute));
      NotificationRule rule = notification.getFirstCondition();
      if (rule != null) {
        // The labels are filled only when the metric is found in the list. A -1 result leaves the
        // parameter, threshold and condition labels unselected, so save stays disabled.
        int index = rule.indexOfMetric(-1);
        if (index != -1) {
          int timeOfDayIndex = rule.indexOfTimeOfDay(0);
          // Index 0 of the time-range list keeps the default label and the unselected state, the
          // same way the time-range dialog treats position 0.
          if (timeOfDayIndex != 0) {
            String[] times = resources.getStringArray(R.array.custom_time_range);
            timeRangeButtonText.setText(times[timeOfDayIndex]);
            timeRangeButtonText.setSelected(true);
          }
          String[] parameters = resources.getStringArray(R.array.custom_parameter);
          showSelectedParameter(parameters[index]);
        }
      }
      // Delete is shown only when hasAlert() is true; save uses the same test to choose between
      // rescheduling and inserting.
      deleteButton.setVisibility(notification.hasAlert() ? View.VISIBLE : View.GONE);
    } else {
      // No usable notification, so build a fresh one whose single rule is tied to the new alert's
      // id. No label is marked selected, so save stays disabled until a parameter is chosen.
      AlertSettings alertSettings = new AlertSettings(null, "", 8, 30, 1);
      notification = new app.cache.NotificationRule(alertSettings, new NotificationRule(null, alertSettings.id, "", "any", "above", 0D, UnitConverter.currentSystem));
      timeButtonText.setText(AppResources.formatTime(notification.alert.hour, notification.alert.minute));
      deleteButton.setVisibility(View.GONE);
      // The parameter dialog opens after the reveal has played. The delay is the medium animation
      // time plus 150 ms, so a medium time of 400 ms gives 550 ms.
      int delay = getResources().getInteger(android.R.integer.config_mediumAnimTime) + 150;
      rootView.postDelayed(this::showParameterDialog, delay);
    }

    // On API 23 and up the status bar colour is set 100 ms later. The callback checks the activity
    // and view again because the fragment may be gone by then. Tablets get the transparent colour
    // and phones the toolbar colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      final boolean finalTabletView = tabletView;
      new Handler().postDelayed(() -> {
        if (getActivity() != null && getView() != null) {
          int statusBarColor = finalTabletView
              ? ContextCompat.getColor(getActivity(), R.color.status_bar_transparent)
              : ContextCompat.getColor(getActivity(), R.color.status_bar_toolbar_colored);
          AppResources.setStatusBarColor(getActivity(), statusBarColor);
        }
      }, 100L);
    }

    return rootView;
  }

  @Override
  public void onDestroyView() {
    // Dismisses any open dialog before the views go, then nulls every view field. The dialog and
    // picker callbacks test these fields for null, so a late callback changes nothing on screen.
    if (dialog != null) {
      dialog.dismiss();
    }
    super.onDestroyView();
    saveButton = null;
    titleEditText = null;
    timeButtonText = null;
    conditionButtonText = null;
    timeRangeButtonText = null;
    parameterButtonText = null;
    thresholdButtonText = null;
    conditionButton = null;
    thresholdButton = null;
    timeRangeButton = null;
    thresholdButtonIcon = null;
    description = null;
    descriptionDivider = null;
    dialog = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the original time even when it is -1, so the restore branch reads back exactly the
    // same values.
    outState.putInt("originalHour", originalHour);
    outState.putInt("originalMinute", originalMinute);
    outState.putParcelable("custom_notification", notification);
  }

  /**
   * Writes the chosen time straight into the alert. The label and description are refreshed only
   * while the view exists, so a time set after the view is destroyed still reaches the
   * notification.
   */
  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    notification.alert.hour = hourOfDay;
    notification.alert.minute = minute;

    if (timeButtonText != null) {
      String formattedTime = AppResources.formatTime(hourOfDay, minute);
      timeButtonText.setText(formattedTime);
    }

    if (description != null) {
      updateDescriptionText();
    }
  }

  /**
   * Hides the keyboard and, when reveal parameters were passed, plays the reveal in reverse while
   * fading the background to the accent colour. The end listener gets the view and a callback that
   * turns the light status bar off. It returns true in every case, whether or not the animation
   * runs.
   */
  @Override
  public boolean handleBackPressed() {
    hideKeyboard();
    if ((getArguments() != null) && (getActivity() != null)) {
      RevealParams revealParams = getArguments().getParcelable("reveal_settings");
      if (revealParams != null) {
        Context context = getActivity();
        View view = getView();
        final int fromColor;
        // The background fade needs a start colour; a background that is not a ColorDrawable
        // starts from 0.
        if ((getView() != null) && (getView().getBackground() instanceof ColorDrawable)) {
          fromColor = ((ColorDrawable) getView().getBackground()).getColor();
        } else {
          fromColor = 0;
        }
        final int toColor = AppResources.getThemedColor(getActivity(), R.attr.colorAccent);
        EndCallback endCallback = () -> AppResources.setLightStatusBar(getActivity(), false);
        int centerX = revealParams.getCenterX();
        int centerY = revealParams.getCenterY();
        int height = revealParams.getHeight();
        int width = revealParams.getWidth();
        // The start radius is the diagonal of the revealed size. For example, width 300 and height
        // 400 give sqrt(90000 + 160000) = 500, so the circle covers the whole area before it
        // shrinks to 0.
        int duration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // Shrink the view back into the point it was revealed from
        Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY,
            (float) Math.sqrt(width * width + height * height), 0.0F);
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addListener(new VisibilityEndListener(view, endCallback));
        animator.start();
        AppResources.animateBackgroundColor(view, fromColor, toColor, duration);
      }
    }
    return true;
  }

  /**
   * Hides the soft keyboard for whichever view has focus. With no focused view or no input service
   * it does nothing.
   */
  public void hideKeyboard() {
    if (getActivity() != null) {
      if (getActivity().getCurrentFocus() != null) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          }
        }
      }
    }
  }

  /**
   * Every button first hides the keyboard. The list dialogs build an icon adapter, preselect the
   * current choice and store the dialog in the dialog field; their callbacks edit the
   * notification's first condition and refresh the labels.
   */
  @Override
  public void onClick(final View view) {
    hideKeyboard();
    switch (view.getId()) {
      case R.id.notification_parameter_button:
        showParameterDialog();
        break;
      case R.id.notification_condition_button: {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        // The comparison list depends on the metric (see getConditionArrayRes), so the adapter
        // items and the preselected index refer to the same list.
        final NotificationRule rule = notification.getFirstCondition();
        if (activity != null) {
          OptionsAdapter arrayAdapter = new ActionOptionsAdapter(this, activity, getResources().getTextArray(getConditionArrayRes(rule)));
          // Captured before the dialog opens, so the callback can tell whether the comparison was
          // at index 2 before the change.
          final int selectedIndex;
          if (rule == null) {
            selectedIndex = -1;
          } else {
            selectedIndex = rule.indexOfComparison(-1);
          }
          AlertBuilder builder = new AlertBuilder(activity);
          builder.setTitle(R.string.choose_action);
          DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
            if (conditionButtonText != null) {
              final NotificationRule rule2 = notification.getFirstCondition();
              if (rule2 != null) {
                // setComparison receives the list position directly, so each comparison array has
                // to follow the order setComparison works with.
                rule2.setComparison(which);

                // Switching to or from the equality comparison resets the threshold
                if ((selectedIndex == 2) || (which == 2)) {
                  // The default is written through setThreshold in the current unit system, then
                  // the label is formatted again from the rule.
                  rule2.setThreshold(rule2.getDefaultThreshold(), UnitConverter.currentSystem);
                  thresholdButtonText.setText(rule2.formatValue());
                }
              }
              conditionButtonText.setSelected(true);
              // The label text comes from the same adapter shown in the dialog, so it matches the
              // tapped row.
              conditionButtonText.setText(arrayAdapter.items[which]);
              updateDescriptionText();
              updateSaveEnabled();
            }
            dialogInterface.dismiss();
          };
          builder.setSingleChoiceItems(arrayAdapter, selectedIndex, listener);
          builder.setNegativeButton(android.R.string.cancel, null);
          dialog = builder.show();
        }
        break;
      }
      // Threshold picker: the NumberPicker runs from 0 to the maximum minus the rule's minimum,
      // and every picker value is shown and saved as minimum plus value. For example, a maximum of
      // 50 with a minimum of -30 gives a picker range of 0..80 that shows -30..50.
      case R.id.notification_threshold_button: {
        final NotificationRule rule = notification.getFirstCondition();
        if ((getContext() != null) && (rule != null)) {
          final NumberPicker numberPicker = new NumberPicker(getContext());
          numberPicker.setMinValue(0);
          int maxNumeric;
          // Upper bound in the current unit system: 100 for the percentage and wind metrics, 120
          // for Fahrenheit temperatures and 50 for other temperatures, 100 converted through
          // convertDistance for snowfall, 50 for a pressure change and 1100 for absolute pressure,
          // and 15 for uvIndex and any other metric.
          switch (rule.metric) {
            case "precipProbability":
            case "humidity":
            case "cloudCover":
            case "windSpeed":
            case "windGust":
              maxNumeric = 100;
              break;
            case "temperature":
            case "apparentTemperature":
            case "dewPoint":
              String temperatureUnit = UnitConverter.getTemperatureUnit(UnitConverter.currentSystem);
              if ("F".equals(temperatureUnit)) {
                maxNumeric = 120;
              } else {
                maxNumeric = 50;
              }
              break;
            case "snowfall":
              maxNumeric = (int) UnitConverter.convertDistance(UnitConverter.currentSystem, 100.0);
              break;
            case "pressure":
              String comparison = rule.comparison;
              if ("changes_by".equals(comparison)) {
                maxNumeric = 50;
              } else {
                maxNumeric = 1100;
              }
              break;
            case "uvIndex":
            default:
              maxNumeric = 15;
              break;
          }
          maxNumeric -= rule.getMinThreshold();
          numberPicker.setMaxValue(maxNumeric);

          int pickerValue;
          // A converted threshold of -1.0 counts as no value and starts the picker at the default.
          // A percentage threshold is multiplied by 100 first, so 0.3 with a minimum of 0 starts
          // at 30.
          if (rule.convertedThreshold().doubleValue() == -1.0) {
            pickerValue = rule.getDefaultThreshold() - rule.getMinThreshold();
          } else if (rule.isPercentage()) {
            pickerValue = (int) ((100D * rule.convertedThreshold()) - rule.getMinThreshold());
          } else {
            pickerValue = (int) (rule.convertedThreshold() - rule.getMinThreshold());
          }
          numberPicker.setValue(pickerValue);

          // The formatter shows minimum plus value. Blocking descendant focus keeps the picker's
          // text field from taking typed input, so values come only from scrolling.
          numberPicker.setFormatter(value -> Integer.toString(rule.getMinThreshold() + value));
          numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

          TextView textView = new DarkSkyTextView(getContext());
          String unit = "";
          // Unit shown beside the picker; uvIndex and any other unlisted metric get an empty
          // label.
          switch (rule.metric) {
            case "precipProbability":
            case "humidity":
            case "cloudCover":
              unit = "%";
              break;
            case "temperature":
            case "apparentTemperature":
            case "dewPoint":
              unit = '°' + UnitConverter.getTemperatureUnit(UnitConverter.currentSystem);
              break;
            case "snowfall":
              unit = UnitConverter.getPrecipUnit(UnitConverter.currentSystem);
              break;
            case "windGust":
            case "windSpeed":
              unit = UnitConverter.getWindUnit(UnitConverter.currentSystem);
              break;
            case "pressure":
              unit = UnitConverter.getPressureUnit(UnitConverter.currentSystem);
              break;
            case "uvIndex":
            default:
              break;
          }
          textView.setText(unit);

          LinearLayout dialogContainer = new LinearLayout(getContext());
          dialogContainer.setGravity(Gravity.CENTER);
          dialogContainer.setOrientation(LinearLayout.HORIZONTAL);
          dialogContainer.addView(numberPicker, new LinearLayout.LayoutParams(AppResources.dpToPx(getContext(), 50), ViewGroup.LayoutParams.WRAP_CONTENT, 17));
          dialogContainer.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17));

          FrameLayout frameLayout = new FrameLayout(getContext());
          frameLayout.addView(dialogContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17));

          // On OK the picked value is shifted back by the minimum and written in the current unit
          // system; Cancel leaves the rule unchanged.
          AlertDialog.Builder alertBuilder = new AlertBuilder(getContext()).setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
            if (thresholdButtonText != null) {
              NotificationRule notificationRule = notification.getFirstCondition();
              int value = numberPicker.getValue();
              notificationRule.setThreshold(notificationRule.getMinThreshold() + value, UnitConverter.currentSystem);
              thresholdButtonText.setText(notificationRule.formatValue());
              updateDescriptionText();
            }
          }).setNegativeButton(android.R.string.cancel, null);
          alertBuilder.setView(frameLayout);
          dialog = alertBuilder.show();
        }
        break;
      }
      // Time-range dialog: the chosen position indexes TIMES_OF_DAY, so the custom_time_range
      // array must list the same ranges in the same order.
      case R.id.notification_time_range_button:
        if (getActivity() != null) {
          NotificationRule rule = notification.getFirstCondition();
          final int selectedIndex;
          if (rule == null) {
            selectedIndex = -1;
          } else {
            selectedIndex = rule.indexOfTimeOfDay(0);
          }
          OptionsAdapter arrayAdapter = new TimeRangeOptionsAdapter(this, getActivity(), getResources().getTextArray(R.array.custom_time_range));
          AlertBuilder builder = new AlertBuilder(getActivity());
          builder.setTitle(R.string.choose_time_range);
          DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
            if (timeRangeButtonText != null) {
              NotificationRule rule1 = notification.getFirstCondition();
              if (rule1 != null) {
                rule1.timeOfDay = NotificationRule.TIMES_OF_DAY[which];
              }

              // Position 0 resets the label to its placeholder and clears the selected flag; any
              // other position shows the picked entry.
              if (which != 0) {
                timeRangeButtonText.setSelected(true);
                timeRangeButtonText.setText(arrayAdapter.items[which]);
              } else {
                timeRangeButtonText.setSelected(false);
                timeRangeButtonText.setText(R.string.set_time_range);
                updateSaveEnabled();
              }
              updateDescriptionText();
            }
            dialogInterface.dismiss();
          };
          builder.setSingleChoiceItems(arrayAdapter, selectedIndex, listener);
          builder.setNegativeButton(android.R.string.cancel, null);
          dialog = builder.show();
        }
        break;
      case R.id.notification_time_button:
        // The picker opens at the alert's current time in the device's 12- or 24-hour format and
        // reports back through onTimeSet.
        new TimePickerDialog(getContext(), this, notification.alert.hour, notification.alert.minute, DateFormat.is24HourFormat(getContext())).show();
        break;
      case R.id.save_button: {
        // The enabled check ignores clicks while save is disabled. The title is copied into the
        // alert label before the background write.
        if (view.isEnabled() && (getActivity() != null)) {
          notification.alert.label = titleEditText.getText().toString();
          // The task uses the application context because the fragment may be gone when it runs;
          // the screen closes at once without waiting for the write.
          Context context = getActivity().getApplicationContext();
          Runnable task = () -> {
            AlarmScheduleStore store = AppDatabase.getInstance(context).customNotificationDao();

            // An alert that hasAlert() reports is rescheduled from its original time; otherwise it
            // is inserted. Each path posts its own event type after the write, so listeners see
            // the stored state.
            if (notification.hasAlert()) {
              store.rescheduleOnTimeChange(context, notification, originalHour, originalMinute);

              EventBus.getDefault().post(new TileHolder(notification));
            } else {
              store.insertAlarm(context, notification);

              EventBus.getDefault().post(new ItemHolderB(notification));
            }
          };
          AppResources.backgroundExecutor().execute(task);
          getActivity().onBackPressed();
        }
        break;
      }
      case R.id.delete_button:
        if (getContext() != null) {
          // Delete asks for confirmation first. The delete and its event run on the background
          // executor, and the screen closes right after the task is queued.
          AlertDialog.Builder alertBuilder = new AlertBuilder(getContext()).setMessage(R.string.confirm_notification_delete);
          alertBuilder.setPositiveButton(R.string.delete, (confirmDialog, which) -> {
            if (getActivity() != null) {
              Context context = getActivity().getApplicationContext();

              Runnable task = () -> {
                AppDatabase db = AppDatabase.getInstance(context);
                db.customNotificationDao().deleteAlarm(context, notification);

                // post an event
                EventBus.getDefault().post(new ItemHolderC(notification));
              };
              AppResources.backgroundExecutor().execute(task);

              confirmDialog.dismiss();
              getActivity().onBackPressed();
            }
          });
          alertBuilder.setNegativeButton(android.R.string.cancel, null);
          dialog = alertBuilder.show();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Rebuilds the summary text from the notification. Callers call it only while description is
   * bound, because the field is not checked here.
   */
  public final void updateDescriptionText() {
    String text = notification.getDescription(getContext(), false);
    description.setText(text);
  }

  /**
   * Picks the comparison list by metric: snowfall and pressure have their own lists, and every
   * other metric, or a null rule, uses custom_rise_fall. showSelectedParameter clamps the stored
   * index to the list returned here.
   */
  public final int getConditionArrayRes(NotificationRule rule) {
    if (rule == null) {
      return R.array.custom_rise_fall;
    } else {
      if ("snowfall".equals(rule.metric)) {
        return R.array.custom_rise_snowfall;
      } else {
        if ("pressure".equals(rule.metric)) {
          return R.array.custom_rise_fall_changes;
        } else {
          return R.array.custom_rise_fall;
        }
      }
    }
  }

  /**
   * Parameter dialog: each row's icon comes from METRICS at the same position, so custom_parameter
   * must follow the METRICS order.
   */
  public final void showParameterDialog() {
    if (getActivity() != null) {
      OptionsAdapter arrayAdapter = new OptionsAdapter(getActivity(), getResources().getTextArray(R.array.custom_parameter)) {
        @Override
        public int getIcon(int position) {
          return NotificationRule.getIconRes(NotificationRule.METRICS[position]);
        }
      };

      NotificationRule notificationRule = notification.getFirstCondition();
      final int metricIndex;
      if (notificationRule != null) {
        metricIndex = notificationRule.indexOfMetric(-1);
      } else {
        metricIndex = -1;
      }
      AlertBuilder builder = new AlertBuilder(getActivity());
      builder.setTitle(R.string.choose_weather_condition);
      // Choosing a metric also fixes the comparison for positions 3 and 10 and resets the
      // threshold to that metric's default, so a threshold from the previous metric is not kept.
      DialogInterface.OnClickListener listener = (dialog, which) -> {
        if (parameterButtonText != null) {
          NotificationRule rule = notification.getFirstCondition();
          if (rule != null) {
            rule.metric = NotificationRule.METRICS[which];
            if (which == 3) {
              rule.setComparison(0);
            } else if (which == 10) {
              rule.setComparison(2);
            }
            rule.setThreshold(rule.getDefaultThreshold(), UnitConverter.currentSystem);
          }
          // Runs even when no rule exists, which still makes the condition, threshold and
          // time-range rows visible.
          showSelectedParameter((String) arrayAdapter.getItem(which));
        }
        dialog.dismiss();
      };
      builder.setSingleChoiceItems(arrayAdapter, metricIndex, listener);
      builder.setNegativeButton(android.R.string.cancel, null);
      dialog = builder.show();
    }
  }

  /**
   * Marks the parameter as chosen, fills the threshold and condition labels from the first rule
   * and makes the remaining rows visible. It ends by checking again whether save can be enabled.
   */
  public final void showSelectedParameter(String text) {
    parameterButtonText.setText(text);
    parameterButtonText.setSelected(true);
    NotificationRule notificationRule = notification.getFirstCondition();
    if (notificationRule != null) {
      String thresholdText = notificationRule.formatValue();
      thresholdButtonText.setText(thresholdText);
      thresholdButtonText.setSelected(true);
      int comparisonRes = getConditionArrayRes(notificationRule);
      String[] comparisonArray = getResources().getStringArray(comparisonRes);
      // The stored comparison may point past the list for this metric, for example index 2 on a
      // two-item list. It then falls back to index 0 for the label only; the rule itself is not
      // changed.
      int comparisonIndex = notificationRule.indexOfComparison(0);
      if (comparisonIndex > comparisonArray.length - 1) {
        comparisonIndex = 0;
      }
      conditionButtonText.setText(comparisonArray[comparisonIndex]);
      conditionButtonText.setSelected(true);
      thresholdButtonIcon.setImageResource(NotificationRule.getIconRes(notificationRule.metric));
    }
    updateDescriptionText();
    conditionButton.setVisibility(View.VISIBLE);
    thresholdButton.setVisibility(View.VISIBLE);
    timeRangeButton.setVisibility(View.VISIBLE);
    descriptionDivider.setVisibility(View.VISIBLE);
    description.setVisibility(View.VISIBLE);
    updateSaveEnabled();
  }

  /**
   * Dialog list adapter that shows an icon beside each option
   */
  public class OptionsAdapter extends BaseAdapter {
    /**
     * Option labels, also read by the dialog callbacks to set the button text for the tapped
     * position. The adapter is an inner class of the fragment, so subclasses in other files
     * construct it through outerClass.super(...).
     */
    public final CharSequence[] items;
    public final LayoutInflater inflater;

    public OptionsAdapter(Activity activity, CharSequence[] items) {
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

    /**
     * Rows are not told apart by id; every row reports 0.
     */
    @Override
    public long getItemId(int position) {
      return 0;
    }

    /**
     * Reuses convertView when one is given, then sets the icon from getIcon and the text from
     * items at the same position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = inflater.inflate(R.layout.custom_notification_dialog_item, parent, false);
      }
      ImageView imageView = view.findViewById(R.id.imageView);
      imageView.setImageResource(getIcon(position));
      TextView textView = view.findViewById(R.id.textView);
      textView.setText(items[position]);
      return view;
    }

    // Every subclass supplies its own icons
    public int getIcon(int position) {
      throw null;
    }
  }
}
