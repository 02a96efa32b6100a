/*
 * Room data access for the `custom_notification` table of alert settings and the
 * `custom_notification_trigger` table of rule rows, which point back to a notification through
 * `parent_notification`. The constructor builds an insert, a delete and an update adapter for each
 * entity, plus two reusable UPDATE statements, all on the same RoomDatabase. The joined reads wrap
 * each notification row in an app.cache.NotificationRule and register its conditions list in a map
 * keyed by notification id. loadTriggers then fills those lists in place, with one IN query per
 * batch of at most 999 ids. The joined reads and the EXISTS check run inside a transaction that is
 * marked successful only after all reading is done.
 */
package app.alarm;

import android.database.Cursor;

import app.forecast.model.AlertSettings;
import app.forecast.model.NotificationRule;

import androidx.collection.ArrayMap;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements the abstract queries of AlarmScheduleStore with hand-written cursor mapping. Every
 * column is looked up by name, so the SELECT * reads depend on the names `_id`, `title`, `hour`,
 * `minute` and `notify`, not on their positions.
 */
public final class CustomNotificationDao extends AlarmScheduleStore {
    /**
     * Shared by every adapter and statement below and used directly by the query methods, so all
     * of them act on this one database.
     */
    public final RoomDatabase __db;
    /**
     * Insert adapters use INSERT OR REPLACE, so inserting an entity whose `_id` already exists
     * deletes the old row and writes the new one instead of failing.
     */
    public final EntityInsertionAdapter __insertionAdapterOfAlertSettings;
    public final EntityInsertionAdapter __insertionAdapterOfNotificationRule;
    /**
     * Delete adapters match only on `_id`. An entity with a null id binds NULL, and `_id = NULL`
     * is never true in SQL, so such a delete removes no row.
     */
    public final EntityDeletionOrUpdateAdapter __deletionAdapterOfAlertSettings;
    public final EntityDeletionOrUpdateAdapter __deletionAdapterOfNotificationRule;
    /**
     * Update adapters use UPDATE OR REPLACE: if the new values collide with another row on a
     * uniqueness constraint, SQLite deletes that other row instead of aborting the update.
     */
    public final EntityDeletionOrUpdateAdapter __updateAdapterOfAlertSettings;
    public final EntityDeletionOrUpdateAdapter __updateAdapterOfNotificationRule;
    /**
     * Each holds fixed SQL that Room can hand out repeatedly as a compiled statement, and the one
     * with placeholders needs fresh bindings on every use.
     */
    public final SharedSQLiteStatement __preparedStmtOfUpdateAllNotifyOff;
    public final SharedSQLiteStatement __preparedStmtOfUpdateNotifyById;

    /**
     * Wires all six entity adapters and both shared statements to the given database; only their
     * SQL text and binding rules are defined here.
     */
    public CustomNotificationDao(final RoomDatabase __db) {
        this.__db = __db;
        // Binds an AlertSettings to five positional parameters in column order: id goes to `_id`,
        // label to `title`, hour to `hour`, minute to `minute` and notify to `notify`. A null
        // field binds SQL NULL.
        this.__insertionAdapterOfAlertSettings = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `custom_notification`(`_id`,`title`,`hour`,`minute`,`notify`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Object o) {
                final AlertSettings alertSettings = (AlertSettings) o;
                if (alertSettings.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, (long)alertSettings.id);
                }
                if (alertSettings.label == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, alertSettings.label);
                }
                if (alertSettings.hour == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, (long)alertSettings.hour);
                }
                if (alertSettings.minute == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, (long)alertSettings.minute);
                }
                if (alertSettings.notify == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, (long)alertSettings.notify);
                }
            }
        };
        // The seven parameters follow the column list order, and parentId is the value written
        // to `parent_notification`.
        this.__insertionAdapterOfNotificationRule = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `custom_notification_trigger`(`_id`,`parameter`,`time_range`,`condition`,`threshold`,`units`,`parent_notification`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Object o) {
                final NotificationRule notificationRule = (NotificationRule) o;
                if (notificationRule.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, (long)notificationRule.id);
                }
                if (notificationRule.metric == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, notificationRule.metric);
                }
                if (notificationRule.timeOfDay == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, notificationRule.timeOfDay);
                }
                if (notificationRule.comparison == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, notificationRule.comparison);
                }
                if (notificationRule.threshold == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindDouble(5, (double)notificationRule.threshold);
                }
                if (notificationRule.unit == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, notificationRule.unit);
                }
                if (notificationRule.parentId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, (long)notificationRule.parentId);
                }
            }
        };
        // This statement removes only the `custom_notification` row; trigger rows live in a
        // separate table and need their own delete through the trigger adapter.
        this.__deletionAdapterOfAlertSettings = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `custom_notification` WHERE `_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Object o) {
                final AlertSettings alertSettings = (AlertSettings) o;
                if (alertSettings.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, (long)alertSettings.id);
                }
            }
        };
        // Removes one trigger row by its own `_id`, not by the notification it belongs to.
        this.__deletionAdapterOfNotificationRule = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `custom_notification_trigger` WHERE `_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Object o) {
                final NotificationRule notificationRule = (NotificationRule) o;
                if (notificationRule.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, (long)notificationRule.id);
                }
            }
        };
        // Parameter 6 binds id a second time because it appears both as the new `_id` and
        // in the WHERE clause. Changing the key field therefore needs the old value in the WHERE
        // slot.
        this.__updateAdapterOfAlertSettings = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `custom_notification` SET `_id` = ?,`title` = ?,`hour` = ?,`minute` = ?,`notify` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Object o) {
                final AlertSettings alertSettings = (AlertSettings) o;
                if (alertSettings.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, (long)alertSettings.id);
                }
                if (alertSettings.label == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, alertSettings.label);
                }
                if (alertSettings.hour == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, (long)alertSettings.hour);
                }
                if (alertSettings.minute == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, (long)alertSettings.minute);
                }
                if (alertSettings.notify == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, (long)alertSettings.notify);
                }
                if (alertSettings.id == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, (long)alertSettings.id);
                }
            }
        };
        // Works like the notification update. The id binds at 1 as the new `_id` and again at 8
        // for the WHERE clause, so the row is found by the id it already carries and its key stays
        // the same.
        this.__updateAdapterOfNotificationRule = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `custom_notification_trigger` SET `_id` = ?,`parameter` = ?,`time_range` = ?,`condition` = ?,`threshold` = ?,`units` = ?,`parent_notification` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Object o) {
                final NotificationRule notificationRule = (NotificationRule) o;
                if (notificationRule.id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, (long)notificationRule.id);
                }
                if (notificationRule.metric == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, notificationRule.metric);
                }
                if (notificationRule.timeOfDay == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, notificationRule.timeOfDay);
                }
                if (notificationRule.comparison == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, notificationRule.comparison);
                }
                if (notificationRule.threshold == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindDouble(5, (double)notificationRule.threshold);
                }
                if (notificationRule.unit == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, notificationRule.unit);
                }
                if (notificationRule.parentId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, (long)notificationRule.parentId);
                }
                if (notificationRule.id == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, (long)notificationRule.id);
                }
            }
        };
        // Switches every enabled notification (notify = 1) to 0 in one statement, and rows whose
        // notify is NULL or any other value are left as they are. The upper-case name refers to
        // the same table as `custom_notification`, since SQLite table names are case-insensitive.
        this.__preparedStmtOfUpdateAllNotifyOff = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE CUSTOM_NOTIFICATION SET notify = 0 WHERE notify = 1";
            }
        };
        // Parameter 1 is the new notify value and parameter 2 the `_id` of the row to change; an
        // id that has no row updates nothing.
        this.__preparedStmtOfUpdateNotifyById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE CUSTOM_NOTIFICATION SET notify = ? WHERE _id = ?";
            }
        };
    }

    /**
     * Returns one wrapper per joined row, ordered by hour then minute, each pairing the
     * notification's AlertSettings with the list of its trigger rules. The INNER JOIN keeps only
     * notifications that have a trigger whose `_id` equals the notification's `_id`. The wrapper's
     * conditions are filled afterwards by matching `parent_notification`, not through that join.
     */
    @Override
    public List<app.cache.NotificationRule> getAllScheduledAlarms() {
        final String s = "SELECT * FROM CUSTOM_NOTIFICATION Cn INNER JOIN CUSTOM_NOTIFICATION_TRIGGER Cnt ON (Cn._id = Cnt._id) ORDER BY Cn.hour ASC, Cn.minute ASC";
        // The query has no parameters, so it is acquired with 0 bindings and released in the inner
        // finally.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(s, 0);
        // Reading the notifications and loading their triggers run in one transaction, so both see
        // the same data.
        this.__db.beginTransaction();
        try {
            final Cursor cursor = this.__db.query(query);
            try {
                // Maps each notification id to the list object handed to its wrapper. loadTriggers
                // appends into these same lists, which is how the wrappers receive their triggers
                // without a second pass over the results.
                final ArrayMap<Long, ArrayList<NotificationRule>> triggersByParent = new ArrayMap<Long, ArrayList<NotificationRule>>();
                final int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
                final int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("title");
                final int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("hour");
                final int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("minute");
                final int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("notify");
                // Both lookups use the name `_id`, which both joined tables carry. The join
                // requires the two `_id` values to be equal, so either column gives the same
                // number.
                final int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("_id");
                final ArrayList list = new ArrayList(cursor.getCount());
                while (cursor.moveToNext()) {
                    AlertSettings alertSettings;
                    // The alert is left null only when every mapped column is NULL. A row with at
                    // least one non-null column, even just the title, becomes an AlertSettings
                    // with nulls for the missing fields.
                    if (cursor.isNull(columnIndexOrThrow) && cursor.isNull(columnIndexOrThrow2) && cursor.isNull(columnIndexOrThrow3) && cursor.isNull(columnIndexOrThrow4) && cursor.isNull(columnIndexOrThrow5) && cursor.isNull(columnIndexOrThrow6)) {
                        alertSettings = null;
                    } else {
                        Long value2;
                        if (cursor.isNull(columnIndexOrThrow)) {
                            value2 = null;
                        } else {
                            value2 = cursor.getLong(columnIndexOrThrow);
                        }
                        // getString returns null for a NULL title, so this column needs no isNull
                        // check.
                        final String string = cursor.getString(columnIndexOrThrow2);
                        Integer value3;
                        if (cursor.isNull(columnIndexOrThrow3)) {
                            value3 = null;
                        } else {
                            value3 = cursor.getInt(columnIndexOrThrow3);
                        }
                        Integer value4;
                        if (cursor.isNull(columnIndexOrThrow4)) {
                            value4 = null;
                        } else {
                            value4 = cursor.getInt(columnIndexOrThrow4);
                        }
                        Integer value5;
                        if (cursor.isNull(columnIndexOrThrow5)) {
                            value5 = null;
                        } else {
                            value5 = cursor.getInt(columnIndexOrThrow5);
                        }
                        if (!cursor.isNull(columnIndexOrThrow6)) {
                            cursor.getLong(columnIndexOrThrow6);
                        }
                        // Arguments follow the column order: id, title, hour, minute, notify.
                        alertSettings = new AlertSettings(value2, string, value3, value4, value5);
                    }
                    final app.cache.NotificationRule item = new app.cache.NotificationRule();
                    // A wrapper gets a conditions list only when its `_id` is present. Rows
                    // sharing an `_id` share one list, so two joined rows for notification 5 both
                    // point at the same list and end up with the same triggers.
                    if (!cursor.isNull(columnIndexOrThrow)) {
                        final Long value6 = cursor.getLong(columnIndexOrThrow);
                        ArrayList<NotificationRule> list2;
                        // A null result means this id has not been seen yet, which is the signal
                        // to create and register a new list.
                        if ((list2 = triggersByParent.get(value6)) == null) {
                            list2 = new ArrayList<NotificationRule>();
                            triggersByParent.put(value6, list2);
                        }
                        item.conditions = list2;
                    }
                    item.alert = alertSettings;
                    list.add(item);
                }
                // Must run after the loop, once every id is in the map, and before
                // setTransactionSuccessful, so the trigger query runs inside the same transaction
                // as the main read.
                this.loadTriggers(triggersByParent);
                // Marks the transaction for commit. An exception before this point leaves it
                // unmarked, so endTransaction in the outer finally rolls it back.
                this.__db.setTransactionSuccessful();
                return list;
            }
            finally {
                // The cursor is closed and the pooled query released before endTransaction runs,
                // because this finally sits inside the outer try.
                cursor.close();
                query.release();
            }
        }
        finally {
            this.__db.endTransaction();
        }
    }

    /**
     * The result is only ever 0 or 1, because EXISTS yields 1 as soon as one enabled notification
     * sits at the given hour and minute. For example, with two enabled rows at 7:30,
     * countAlarmsAt(7, 30) still returns 1, and a single disabled row at 7:30 gives 0.
     */
    @Override
    public int countAlarmsAt(final int hour, final int minute) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS (SELECT 1 FROM CUSTOM_NOTIFICATION WHERE notify = 1 AND hour = ? AND minute = ? LIMIT 1)", 2);
        // Hour binds at index 1 and minute at index 2, matching the order of the placeholders.
        query.bindLong(1, (long)hour);
        query.bindLong(2, (long)minute);
        this.__db.beginTransaction();
        try {
            final Cursor cursor = this.__db.query(query);
            try {
                int n3;
                // SELECT EXISTS always produces exactly one row, so the fallback to 0 covers only
                // a cursor that unexpectedly has no rows.
                if (cursor.moveToFirst()) {
                    n3 = cursor.getInt(0);
                }
                else {
                    n3 = 0;
                }
                this.__db.setTransactionSuccessful();
                return n3;
            }
            finally {
                cursor.close();
                query.release();
            }
        }
        finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Reads only enabled notifications, without triggers and in no specified order since the query
     * has no ORDER BY. It is a single query, so it opens no transaction.
     */
    @Override
    public List<AlertSettings> getAllAlarmSettings() {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM CUSTOM_NOTIFICATION WHERE notify = 1", 0);
        final Cursor cursor = this.__db.query(query);
        try {
            final int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
            final int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("title");
            final int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("hour");
            final int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("minute");
            final int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("notify");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                Long value;
                if (cursor.isNull(columnIndexOrThrow)) {
                    value = null;
                }
                else {
                    value = cursor.getLong(columnIndexOrThrow);
                }
                final String string = cursor.getString(columnIndexOrThrow2);
                final Integer value2 = null;
                Integer value3;
                if (cursor.isNull(columnIndexOrThrow3)) {
                    value3 = null;
                }
                else {
                    value3 = cursor.getInt(columnIndexOrThrow3);
                }
                Integer n;
                if (cursor.isNull(columnIndexOrThrow4)) {
                    n = null;
                }
                else {
                    n = cursor.getInt(columnIndexOrThrow4);
                }
                // When notify is NULL, the alert's notify stays null instead of being read as 0.
                Integer value4 = value2;
                if (!cursor.isNull(columnIndexOrThrow5)) {
                    value4 = cursor.getInt(columnIndexOrThrow5);
                }
                // Uses the same argument order as the joined reads. Because of the WHERE clause, a
                // row read here has notify 1.
                list.add(new AlertSettings(value, string, value3, n, value4));
            }
            return (List<AlertSettings>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Uses the same mapping as getAllScheduledAlarms, narrowed to enabled notifications at exactly
     * the given hour and minute. For example, getAlarmsAt(6, 0) returns wrappers only for notify =
     * 1 rows with hour 6 and minute 0, each with its triggers loaded through loadTriggers.
     */
    @Override
    public List<app.cache.NotificationRule> getAlarmsAt(final int hour, final int minute) {
        final String s = "SELECT * FROM CUSTOM_NOTIFICATION Cn INNER JOIN CUSTOM_NOTIFICATION_TRIGGER Cnt ON (Cn._id = Cnt._id) WHERE Cn.notify = 1 AND Cn.hour = ? AND Cn.minute = ? ORDER BY Cn.hour ASC, Cn.minute ASC";
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(s, 2);
        query.bindLong(1, (long)hour);
        query.bindLong(2, (long)minute);
        this.__db.beginTransaction();
        try {
            final Cursor cursor = this.__db.query(query);
            try {
                // Gets one list per notification id during the row loop and is completed by
                // loadTriggers after it.
                final ArrayMap<Long, ArrayList<NotificationRule>> triggersByParent = new ArrayMap<Long, ArrayList<NotificationRule>>();
                final int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
                final int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("title");
                final int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("hour");
                final int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("minute");
                final int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("notify");
                final int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("_id");
                final ArrayList list = new ArrayList(cursor.getCount());
                while (cursor.moveToNext()) {
                    AlertSettings alertSettings;
                    // As in getAllScheduledAlarms, the alert is null only when every mapped column
                    // is NULL.
                    if (cursor.isNull(columnIndexOrThrow) && cursor.isNull(columnIndexOrThrow2) && cursor.isNull(columnIndexOrThrow3) && cursor.isNull(columnIndexOrThrow4) && cursor.isNull(columnIndexOrThrow5) && cursor.isNull(columnIndexOrThrow6)) {
                        alertSettings = null;
                    }
                    else {
                        Long value2;
                        if (cursor.isNull(columnIndexOrThrow)) {
                            value2 = null;
                        }
                        else {
                            value2 = cursor.getLong(columnIndexOrThrow);
                        }
                        final String string = cursor.getString(columnIndexOrThrow2);
                        Integer value3;
                        if (cursor.isNull(columnIndexOrThrow3)) {
                            value3 = null;
                        }
                        else {
                            value3 = cursor.getInt(columnIndexOrThrow3);
                        }
                        Integer value4;
                        if (cursor.isNull(columnIndexOrThrow4)) {
                            value4 = null;
                        }
                        else {
                            value4 = cursor.getInt(columnIndexOrThrow4);
                        }
                        Integer value5;
                        if (cursor.isNull(columnIndexOrThrow5)) {
                            value5 = null;
                        }
                        else {
                            value5 = cursor.getInt(columnIndexOrThrow5);
                        }
                        if (!cursor.isNull(columnIndexOrThrow6)) {
                            cursor.getLong(columnIndexOrThrow6);
                        }
                        alertSettings = new AlertSettings(value2, string, value3, value4, value5);
                    }
                    final app.cache.NotificationRule item = new app.cache.NotificationRule();
                    // A wrapper for a row with a NULL `_id` keeps the conditions value the wrapper
                    // starts with, since no list is registered for it.
                    if (!cursor.isNull(columnIndexOrThrow)) {
                        final Long value6 = cursor.getLong(columnIndexOrThrow);
                        ArrayList<NotificationRule> list2;
                        if ((list2 = triggersByParent.get(value6)) == null) {
                            list2 = new ArrayList<NotificationRule>();
                            triggersByParent.put(value6, list2);
                        }
                        item.conditions = list2;
                    }
                    item.alert = alertSettings;
                    list.add(item);
                }
                // The trigger lists are filled in place here, inside the same transaction and
                // before it is marked successful.
                this.loadTriggers(triggersByParent);
                this.__db.setTransactionSuccessful();
                return list;
            }
            finally {
                cursor.close();
                query.release();
            }
        }
        finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Appends each trigger row whose `parent_notification` is a key of the map to that key's list,
     * changing the lists the callers have already handed out. Maps with more than 999 keys are
     * split into batches, so the IN clause never binds more than 999 parameters, which is SQLite's
     * classic default limit on host parameters.
     */
    public final void loadTriggers(final ArrayMap<Long, ArrayList<NotificationRule>> triggersByParent) {
        final Set<Long> keySet = triggersByParent.keySet();
        // An empty map means there are no notification ids, so no query runs and no list changes.
        if (keySet.isEmpty()) {
            return;
        }
        // Exactly 999 keys still take the single-query path below; only 1000 or more keys are
        // batched.
        if (triggersByParent.size() > 999) {
            // Process the keys in chunks of at most 999 entries.
            ArrayMap chunk = new ArrayMap<Long, ArrayList<NotificationRule>>(999);
            final int mapSize = triggersByParent.size();
            int i = 0;
            chunking:
            while (true) {
                int count = 0;
                while (i < mapSize) {
                    // Each batch reuses the original list objects as its values, so rows loaded by
                    // a recursive call land in the caller's lists.
                    chunk.put(triggersByParent.keyAt(i), triggersByParent.valueAt(i));
                    i++;
                    // Trace for 2500 keys: the first full batch goes out when i reaches 999, and
                    // the second when i reaches 1998. The remaining 502 keys leave the inner loop
                    // with count 502 and go out at the end. Each recursive call gets at most 999
                    // keys, so it falls through to the query path instead of batching again.
                    if (++count == 999) {
                        this.loadTriggers(chunk);
                        chunk = new ArrayMap<Long, ArrayList<NotificationRule>>(999);
                        // Restarting the outer loop resets count to 0, while i keeps its place.
                        continue chunking;
                    }
                }
                // count is 0 when the keys divide evenly into batches of 999, as with 1998 keys,
                // so no empty batch is queried.
                if (count > 0) {
                    this.loadTriggers(chunk);
                }
                return;
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT `_id`,`parameter`,`time_range`,`condition`,`threshold`,`units`,`parent_notification` FROM `custom_notification_trigger` WHERE `parent_notification` IN (");
        final int size = keySet.size();
        // Adds one comma-separated ? per key, so 3 keys give IN (?,?,?).
        StringUtil.appendPlaceholders(sb, size);
        sb.append(")");
        final String string = sb.toString();
        // The query has exactly one parameter per key and no others.
        int n2 = size + 0;
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(string, n2);
        int n3 = 1;
        // Keys bind in the map's iteration order, starting at index 1. A null key binds NULL,
        // which IN never matches, so it loads nothing.
        for (final Long n4 : keySet) {
            if (n4 == null) {
                query.bindNull(n3);
            }
            else {
                query.bindLong(n3, (long)n4);
            }
            ++n3;
        }
        // Opens no transaction of its own; the joined reads above call it while theirs is still
        // open.
        final Cursor cursor = this.__db.query(query);
        try {
            final int columnIndex = cursor.getColumnIndex("parent_notification");
            // Without a `parent_notification` column, rows cannot be assigned to lists, so the
            // method returns with the lists unchanged, and the finally still closes the cursor.
            if (columnIndex == -1) {
                return;
            }
            final int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
            final int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("parameter");
            final int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("time_range");
            final int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("condition");
            final int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("threshold");
            final int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("units");
            final int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("parent_notification");
            while (cursor.moveToNext()) {
                // A trigger with a NULL parent cannot be matched to any list, so it is skipped.
                if (cursor.isNull(columnIndex)) {
                    continue;
                }
                final ArrayList<NotificationRule> list = triggersByParent.get(cursor.getLong(columnIndex));
                // A parent id that is missing from the map, or that maps to no list, is skipped
                // rather than dereferenced.
                if (list == null) {
                    continue;
                }
                Long value;
                if (cursor.isNull(columnIndexOrThrow)) {
                    value = null;
                }
                else {
                    value = cursor.getLong(columnIndexOrThrow);
                }
                final String string2 = cursor.getString(columnIndexOrThrow2);
                final String string3 = cursor.getString(columnIndexOrThrow3);
                final String string4 = cursor.getString(columnIndexOrThrow4);
                Double value2;
                if (cursor.isNull(columnIndexOrThrow5)) {
                    value2 = null;
                }
                else {
                    value2 = cursor.getDouble(columnIndexOrThrow5);
                }
                final String string5 = cursor.getString(columnIndexOrThrow6);
                Long value3;
                if (cursor.isNull(columnIndexOrThrow7)) {
                    value3 = null;
                }
                else {
                    value3 = cursor.getLong(columnIndexOrThrow7);
                }
                // The arguments run id, then parent id, then the `parameter`, `time_range`,
                // `condition`, `threshold` and `units` values. This differs from the column order
                // used by the insert adapter.
                list.add(new NotificationRule(value, value3, string2, string3, string4, value2, string5));
            }
        }
        finally {
            cursor.close();
        }
    }

}
