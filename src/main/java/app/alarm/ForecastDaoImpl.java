/*
 * Reads and writes LocationEntry rows in the SQLite `forecast` table through Room's
 * compiled-statement helpers. The constructor builds each statement holder once, and the write
 * methods then borrow those holders and bind entry fields to numbered placeholders in column
 * order. Insert, update, upsert and the age-based delete each wrap their statement in a
 * transaction on the shared RoomDatabase. findByKey reads through a pooled query and cursor
 * without a transaction. The key column `_id` identifies a row for insert conflicts, updates and
 * lookups.
 */
package app.alarm;

import android.database.Cursor;

import app.forecast.model.LocationEntry;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Data access for the `forecast` table. Every write runs inside its own transaction opened with
 * db.beginTransaction(), marked successful with db.setTransactionSuccessful() and always ended with db.endTransaction() in a finally block, so a
 * throwing statement ends the transaction without the success mark.
 */
public final class ForecastDaoImpl extends NotificationQueryDao {
    /**
     * Shared database handle; every method below opens its transactions or cursors on it.
     */
    public final RoomDatabase db;

    /**
     * Binds all five columns of an entry. Because the statement is INSERT OR IGNORE, a row whose
     * `_id` already exists is left unchanged instead of raising a conflict.
     */
    public final EntityInsertionAdapter insertionAdapter;
    /**
     * Matches a row by `_id` and rewrites all five columns from the entry.
     */
    public final EntityDeletionOrUpdateAdapter updateAdapter;

    public final SharedSQLiteStatement deleteAll;
    /**
     * Pruning statement whose single placeholder is a cutoff on `last_updated`.
     */
    public final SharedSQLiteStatement deleteOlderThan;

    public ForecastDaoImpl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object obj) {
                LocationEntry locationEntry = (LocationEntry) obj;
                String id = locationEntry.key;
                // Placeholder order follows the column list in createQuery: 1 `_id`, 2 `json`, 3
                // `latitude`, 4 `longitude`, 5 `last_updated`. A null field is stored as SQL NULL
                // rather than skipped.
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
                String json = locationEntry.json;
                if (json == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, json);
                }
                // Boxed numbers are unboxed only after the null check, so a missing coordinate or
                // timestamp never throws.
                Double latitude = locationEntry.latitude;
                if (latitude == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindDouble(3, latitude.doubleValue());
                }
                Double longitude = locationEntry.longitude;
                if (longitude == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindDouble(4, longitude.doubleValue());
                }
                Long lastUpdated = locationEntry.timestamp;
                if (lastUpdated == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, lastUpdated.longValue());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `forecast`(`_id`,`json`,`latitude`,`longitude`,`last_updated`) VALUES (?,?,?,?,?)";
            }
        };
        new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object obj) {
                String id = ((LocationEntry) obj).key;
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `forecast` WHERE `_id` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Object obj) {
                LocationEntry locationEntry = (LocationEntry) obj;
                String id = locationEntry.key;
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
                String json = locationEntry.json;
                if (json == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, json);
                }
                Double latitude = locationEntry.latitude;
                if (latitude == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindDouble(3, latitude.doubleValue());
                }
                Double longitude = locationEntry.longitude;
                if (longitude == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindDouble(4, longitude.doubleValue());
                }
                Long lastUpdated = locationEntry.timestamp;
                if (lastUpdated == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, lastUpdated.longValue());
                }
                // Placeholder 6 is the WHERE key and repeats the key bound to placeholder 1, so
                // `_id` is set to its current value and the primary key itself does not change
                // through this statement.
                String whereId = locationEntry.key;
                if (whereId == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, whereId);
                }
            }

            @Override
            public String createQuery() {
                // UPDATE OR ABORT makes a constraint violation fail the statement. The exception
                // then escapes update before setTransactionSuccessful, so the transaction ends
                // without being marked successful.
                return "UPDATE OR ABORT `forecast` SET `_id` = ?,`json` = ?,`latitude` = ?,`longitude` = ?,`last_updated` = ? WHERE `_id` = ?";
            }
        };
        this.deleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM forecast";
            }
        };
        this.deleteOlderThan = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The comparison is strict: with a cutoff of 1000, a row stamped 999 is removed
                // and a row stamped 1000 is kept. Rows with a NULL `last_updated` never match.
                return "DELETE FROM forecast WHERE last_updated < ?";
            }
        };
    }

    @Override
    public long insert(LocationEntry obj) {
        LocationEntry locationEntry = (LocationEntry) obj;
        this.db.beginTransaction();
        try {
            // Returns the new rowid, or -1 when the `_id` already existed and the insert was
            // ignored.
            long id = this.insertionAdapter.insertAndReturnId(locationEntry);
            this.db.setTransactionSuccessful();
            return id;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public boolean upsert(LocationEntry obj) {
        LocationEntry locationEntry = (LocationEntry) obj;
        // Puts one outer transaction around the inherited upsert, so any writes it makes through
        // this DAO's own transactional methods run nested inside it.
        this.db.beginTransaction();
        try {
            boolean result = super.upsert(locationEntry);
            this.db.setTransactionSuccessful();
            return result;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public int update(LocationEntry obj) {
        LocationEntry locationEntry = (LocationEntry) obj;
        this.db.beginTransaction();
        try {
            // handle returns the number of rows the UPDATE changed, which is 0 when no row has
            // this key.
            int rows = this.updateAdapter.handle(locationEntry) + 0;
            this.db.setTransactionSuccessful();
            return rows;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public int deleteOlderThan(long timestamp) {
        int rows;

        // The compiled statement is borrowed from the shared statement and must be handed back with
        // release(statement) in the finally block, even when execution throws.
        SupportSQLiteStatement statement = this.deleteOlderThan.acquire();
        // The statement is acquired before the transaction opens and released after it ends. If
        // execution throws, the exception propagates, so the return below is reached only after
        // success.
        this.db.beginTransaction();
        try {
            statement.bindLong(1, timestamp);
            // Returns how many rows were deleted, for example 0 when nothing is older than the
            // cutoff.
            rows = statement.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.deleteOlderThan.release(statement);
        }
        return rows;
    }

    @Override
    public LocationEntry findByKey(String id) {
        // Pooled query object sized for one argument; both the normal path and the catch path
        // below release it.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM forecast WHERE _id = ? LIMIT 1", 1);
        // A null key binds NULL, and `_id = NULL` is never true in SQL, so the lookup then returns
        // null.
        if (id == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, id);
        }
        // Unlike the writes, this read is not wrapped in a transaction.
        Cursor cursor = this.db.query(query);
        LocationEntry locationEntry;
        try {
            // Column indexes are resolved by name before any row is read, so a result missing any
            // of these columns throws here, and the catch block still cleans up.
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
            int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("json");
            int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("latitude");
            int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("longitude");
            int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("last_updated");
            if (cursor.moveToFirst()) {
                // `_id` and `json` are read as strings, and null stays null. The numeric columns
                // are checked with isNull first, because getDouble and getLong would turn NULL
                // into 0.
                locationEntry = new LocationEntry(cursor.getString(columnIndexOrThrow), cursor.getString(columnIndexOrThrow2), cursor.isNull(columnIndexOrThrow3) ? null : Double.valueOf(cursor.getDouble(columnIndexOrThrow3)), cursor.isNull(columnIndexOrThrow4) ? null : Double.valueOf(cursor.getDouble(columnIndexOrThrow4)), cursor.isNull(columnIndexOrThrow5) ? null : Long.valueOf(cursor.getLong(columnIndexOrThrow5)));
            } else {
                // When no row matches, the method returns null rather than throwing.
                locationEntry = null;
            }
            cursor.close();
            query.release();
            return locationEntry;
        } catch (Throwable th) {
            cursor.close();
            query.release();
            throw th;
        }
    }
}
