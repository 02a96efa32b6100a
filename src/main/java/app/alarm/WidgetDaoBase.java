/*
 * Declares the widget configuration queries for the `ds_widgets` table and adds two concrete
 * operations built on them. Both concrete methods cast this to WidgetDao to reach its database and
 * compiled delete statement, so they work only on a WidgetDao instance; any other subclass gets a
 * ClassCastException. updateValuesByIds re-keys stored widgets by reading each row through
 * findById, deleting it, and inserting it again under a new id through the inherited insert.
 */
package app.alarm;

import android.database.Cursor;

import app.forecast.model.WidgetConfig;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

public abstract class WidgetDaoBase extends EntityUpserter<WidgetConfig> {

    public abstract WidgetConfig findById(int widgetId);

    public abstract List<WidgetConfig> findByIds(int[] widgetIds);

    public abstract List<WidgetConfig> findByLocationType(int type);

    public abstract List<WidgetConfig> findByCoordinates(double latitude, double longitude);

    public abstract List<WidgetConfig> getAll();

    public abstract void deleteByIds(int[] widgetIds);

    public abstract int count();

    // True when a widget with location type 0 is stored.
    public boolean hasCurrentLocationWidgets() {
        WidgetDao widgetDao = (WidgetDao) this;
        // LIMIT 1 stops after the first match, because the method only needs to know whether one
        // such row exists.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ds_widgets WHERE location_type = ? LIMIT 1", 1);
        query.bindLong(1, 0);
        Cursor cursor = widgetDao.database.query(query);
        WidgetConfig widget;
        try {
            // Every column index is looked up even though the row is only tested for null, so a
            // missing column throws IllegalArgumentException before any row is read. The finally
            // block still closes the cursor and releases the query.
            int widgetIdColumn = cursor.getColumnIndexOrThrow("widget_id");
            int typeColumn = cursor.getColumnIndexOrThrow("type");
            int subtypeColumn = cursor.getColumnIndexOrThrow("subtype");
            int iconTypeColumn = cursor.getColumnIndexOrThrow("icon_type");
            int locationTypeColumn = cursor.getColumnIndexOrThrow("location_type");
            int latitudeColumn = cursor.getColumnIndexOrThrow("latitude");
            int longitudeColumn = cursor.getColumnIndexOrThrow("longitude");
            int addressColumn = cursor.getColumnIndexOrThrow("address");
            int bgColorColumn = cursor.getColumnIndexOrThrow("bg_color");
            int textColorColumn = cursor.getColumnIndexOrThrow("text_color");
            int useFeelsLikeColumn = cursor.getColumnIndexOrThrow("use_feels_like");
            if (cursor.moveToFirst()) {
                widget = new WidgetConfig(
                        cursor.isNull(widgetIdColumn) ? null : Integer.valueOf(cursor.getInt(widgetIdColumn)),
                        cursor.isNull(typeColumn) ? null : Integer.valueOf(cursor.getInt(typeColumn)),
                        cursor.isNull(subtypeColumn) ? null : Integer.valueOf(cursor.getInt(subtypeColumn)),
                        cursor.isNull(iconTypeColumn) ? null : Integer.valueOf(cursor.getInt(iconTypeColumn)),
                        cursor.isNull(locationTypeColumn) ? null : Integer.valueOf(cursor.getInt(locationTypeColumn)),
                        cursor.isNull(latitudeColumn) ? null : Double.valueOf(cursor.getDouble(latitudeColumn)),
                        cursor.isNull(longitudeColumn) ? null : Double.valueOf(cursor.getDouble(longitudeColumn)),
                        cursor.getString(addressColumn),
                        cursor.isNull(bgColorColumn) ? null : Integer.valueOf(cursor.getInt(bgColorColumn)),
                        cursor.isNull(textColorColumn) ? null : Integer.valueOf(cursor.getInt(textColorColumn)),
                        cursor.isNull(useFeelsLikeColumn) ? null : Integer.valueOf(cursor.getInt(useFeelsLikeColumn)));
            } else {
                widget = null;
            }
        } finally {
            cursor.close();
            query.release();
        }
        return widget != null;
    }

    public void updateValuesByIds(int[] oldIds, int[] newIds) {
        // Null or empty arrays on either side make the method do nothing. Ids pair by position, so
        // oldIds[i] becomes newIds[i]. newIds must be at least as long as oldIds wherever a row is
        // found, or the second loop throws ArrayIndexOutOfBoundsException.
        if (oldIds != null && oldIds.length != 0 && newIds != null && newIds.length != 0) {
            WidgetConfig[] widgets = new WidgetConfig[oldIds.length];
            for (int i = 0; i < widgets.length; i++) {
                // Ids with no stored row stay null and are skipped in both loops.
                widgets[i] = findById(oldIds[i]);
                if (widgets[i] != null) {
                    // Remove the stored row; it is inserted again below with its new id.
                    WidgetDao widgetDao = (WidgetDao) this;
                    SupportSQLiteStatement statement = widgetDao.deleteByIdStatement.acquire();
                    widgetDao.database.beginTransaction();
                    try {
                        // Each delete commits in its own transaction, so if a later step fails,
                        // the earlier deletes stay committed.
                        statement.bindLong(1, (long)oldIds[i]);
                        statement.executeUpdateDelete();
                        widgetDao.database.setTransactionSuccessful();
                    } finally {
                        widgetDao.database.endTransaction();
                        widgetDao.deleteByIdStatement.release(statement);
                    }
                }
            }
            // All deletes finish before any insert so that ids can be swapped. With oldIds [3, 4]
            // and newIds [4, 3], both rows are removed first and then reinserted as 4 and 3,
            // without colliding with a row that still holds that id.
            for (int i = 0; i < widgets.length; i++) {
                if (widgets[i] != null) {
                    // The loaded object itself is changed to carry the new id before insert, and
                    // insert's result is not checked.
                    widgets[i].widgetId = Integer.valueOf(newIds[i]);
                    insert(widgets[i]);
                }
            }
        }
    }
}
