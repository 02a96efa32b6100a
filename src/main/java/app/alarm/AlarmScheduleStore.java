/*
 * Persists alarms (an alert row plus its condition rows) and keeps the system alarm schedule,
 * keyed by hour and minute slot, in step with the stored data. Each method casts itself to
 * CustomNotificationDao to reach the database and its adapters or prepared statements. The
 * database writes finish before any scheduling, so countAlarmsAt already sees the new state.
 * Several alarms can share one slot, so a slot is cancelled only when countAlarmsAt reports
 * nothing left there. setAllNotifyOff changes stored data only and makes no scheduling calls.
 */
package app.alarm;

import android.content.Context;

import app.forecast.model.AlertSettings;
import app.cache.NotificationRule;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

import net.bravidex.darksky.receivers.AlarmReceiver;

// Writes go through the adapters of the implementation class, each in its own transaction.
public abstract class AlarmScheduleStore {
    /**
     * Callers treat a result of 1 or more as "the slot is still in use" and cancel the system
     * alarm only on 0.
     */
    public abstract int countAlarmsAt(int hour, int minute);

    public abstract List<AlertSettings> getAllAlarmSettings();

    public abstract List<NotificationRule> getAllScheduledAlarms();

    public abstract List<NotificationRule> getAlarmsAt(int hour, int minute);

    /**
     * The alarm's alert already holds the new time, and oldHour and oldMinute give the previous
     * slot. Example: moving from 7:30 to 8:00 with no other alarm at 7:30 cancels 7:30 and, if
     * enabled, schedules 8:00. If the time did not change, no scheduling call is made at all, even
     * for an enabled alarm.
     */
    public void rescheduleOnTimeChange(Context context, NotificationRule alarm,
                                       int oldHour, int oldMinute) {
        AlertSettings alertSettings = alarm.alert;
        // Works only when the concrete subclass is CustomNotificationDao. Any other subclass
        // throws ClassCastException here.
        CustomNotificationDao store = (CustomNotificationDao) this;
        store.__db.beginTransaction();
        try {
            store.__updateAdapterOfAlertSettings.handle(alertSettings);
            store.__db.setTransactionSuccessful();
        } finally {
            store.__db.endTransaction();
        }
        // The condition update is a separate transaction, so if it throws, the alert update above
        // stays committed.
        List<app.forecast.model.NotificationRule> conditions = alarm.conditions;
        store.__db.beginTransaction();
        try {
            store.__updateAdapterOfNotificationRule.handleMultiple(conditions);
            store.__db.setTransactionSuccessful();
        } finally {
            store.__db.endTransaction();
        }
        // If oldHour or oldMinute differs from the stored hour or minute, the alarm is
        // rescheduled. Negative values skip the cancel step.
        if (oldHour != alertSettings.hour || oldMinute != alertSettings.minute) {
            if (oldHour >= 0 && oldMinute >= 0) {
                // The alarm at that slot is cancelled unless at least one stored alarm still uses
                // it.
                boolean slotStillUsed = 1 <= countAlarmsAt(oldHour, oldMinute);
                if (!slotStillUsed) {
                    AlarmReceiver.cancelAlarm(context, oldHour, oldMinute);
                }
            }
            if (alarm.isEnabled()) {
                AlarmReceiver.scheduleAlarm(context, alarm.alert.hour,
                        alarm.alert.minute, false);
            }
        }
    }

    /**
     * Inserts the alert first, because its new row id becomes each condition's parentId.
     */
    public void insertAlarm(Context context, NotificationRule alarm) {
        AlertSettings alertSettings = alarm.alert;
        CustomNotificationDao store = (CustomNotificationDao) this;
        Long alertId;
        store.__db.beginTransaction();
        try {
            // If the insert throws, the exception leaves the method before any condition is
            // touched or any alarm is scheduled.
            long insertedId = store.__insertionAdapterOfAlertSettings.insertAndReturnId(alertSettings);
            store.__db.setTransactionSuccessful();
            alertId = insertedId;
        } finally {
            store.__db.endTransaction();
        }
        // The alert's row id is stored in id, which later calls use as the alert id.
        alarm.alert.id = alertId;
        List<app.forecast.model.NotificationRule> conditions = alarm.conditions;
        for (app.forecast.model.NotificationRule condition : conditions) {
            // Every condition is linked to the new alert before any of them is inserted, so no
            // condition row is written without its parent id.
            condition.parentId = alertId;
        }
        Long[] ids;
        store.__db.beginTransaction();
        try {
            // ids[i] matches conditions.get(i) by iteration order.
            ids = store.__insertionAdapterOfNotificationRule.insertAndReturnIdsArrayBox(conditions);
            store.__db.setTransactionSuccessful();
        } finally {
            store.__db.endTransaction();
        }
        // Copies the generated row ids back into the caller's condition objects, so the same
        // objects carry their ids when later passed to the update or deletion adapters.
        for (int i = 0; i < conditions.size(); i++) {
            app.forecast.model.NotificationRule condition = conditions.get(i);
            condition.id = ids[i];
        }
        // Scheduling happens only after both inserts have committed.
        if (alarm.isEnabled()) {
            AlarmReceiver.scheduleAlarm(context, alarm.alert.hour,
                    alarm.alert.minute, false);
        }
    }

    /**
     * Runs the prepared statement once inside a transaction. The statement is acquired before the
     * transaction and released in finally, so it is returned even when the update throws.
     */
    public void setAllNotifyOff() {
        CustomNotificationDao store = (CustomNotificationDao) this;
        SupportSQLiteStatement statement = store.__preparedStmtOfUpdateAllNotifyOff.acquire();
        store.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            store.__db.setTransactionSuccessful();
        } finally {
            store.__db.endTransaction();
            store.__preparedStmtOfUpdateAllNotifyOff.release(statement);
        }
    }

    /**
     * alarm.isEnabled() already holds the new state. It is stored as 1 or 0 against the alert id,
     * then the slot is scheduled or conditionally cancelled.
     */
    public void toggleAlarm(Context context, NotificationRule alarm) {
        Long alertId = alarm.alert.id;
        // booleanValue() unboxes the flag, so enabled is always 1 or 0 here.
        Integer enabled = alarm.isEnabled().booleanValue() ? 1 : 0;
        CustomNotificationDao store = (CustomNotificationDao) this;
        SupportSQLiteStatement statement = store.__preparedStmtOfUpdateNotifyById.acquire();
        store.__db.beginTransaction();
        try {
            // parameter 1 is the enabled flag, parameter 2 the alert id
            if (enabled == null) {
                statement.bindNull(1);
            } else {
                statement.bindLong(1, enabled.intValue());
            }
            if (alertId == null) {
                statement.bindNull(2);
            } else {
                statement.bindLong(2, alertId.longValue());
            }
            statement.executeUpdateDelete();
            store.__db.setTransactionSuccessful();
        } finally {
            store.__db.endTransaction();
            store.__preparedStmtOfUpdateNotifyById.release(statement);
        }
        // An enabled alarm is always rescheduled. A disabled one cancels the slot only when no
        // alarm remains there.
        if (alarm.isEnabled()) {
            AlarmReceiver.scheduleAlarm(context, alarm.alert.hour,
                    alarm.alert.minute, false);
        } else {
            // Example: disabling the only alarm at 6:15 gives a count of 0, so the 6:15 system
            // alarm is cancelled. If another alarm remains there, it stays scheduled.
            boolean slotStillUsed = 1 <= countAlarmsAt(alarm.alert.hour,
                    alarm.alert.minute);
            if (!slotStillUsed) {
                AlarmReceiver.cancelAlarm(context,
                        alarm.alert.hour, alarm.alert.minute);
            }
        }
    }

    /**
     * Deletes the condition rows before the alert row that their parentId points to, each in its
     * own transaction.
     */
    public void deleteAlarm(Context context, NotificationRule alarm) {
        List<app.forecast.model.NotificationRule> conditions = alarm.conditions;
        AlertSettings alertSettings = alarm.alert;
        CustomNotificationDao store = (CustomNotificationDao) this;
        store.__db.beginTransaction();
        try {
            store.__deletionAdapterOfNotificationRule.handleMultiple(conditions);
            store.__db.setTransactionSuccessful();
        } finally {
            store.__db.endTransaction();
        }
        store.__db.beginTransaction();
        try {
            store.__deletionAdapterOfAlertSettings.handle(alertSettings);
            store.__db.setTransactionSuccessful();
        } finally {
            store.__db.endTransaction();
        }
        // The slot is cancelled only when the removed alarm was enabled and no alarm remains at
        // that slot.
        if (alarm.isEnabled()) {
            // Counted after both deletions, so the removed alarm no longer contributes to the
            // slot.
            boolean slotStillUsed = 1 <= countAlarmsAt(alertSettings.hour,
                    alertSettings.minute);
            if (!slotStillUsed) {
                AlarmReceiver.cancelAlarm(context, alertSettings.hour,
                        alertSettings.minute);
            }
        }
    }
}
