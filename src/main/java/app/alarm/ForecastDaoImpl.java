package app.alarm;

import android.database.Cursor;

import app.forecast.model.LocationEntry;
import g.r.b;
import g.r.c;
import g.r.e_2;
import g.r.g_2;
import g.r.h_2;
import g.s.a.f_2;

/**
 * Data access for the `forecast` table. Every write runs inside its own transaction opened with
 * db.b(), marked successful with db.j() and always ended with db.d() in a finally block, so a
 * throwing statement ends the transaction without the success mark.
 */
public final class ForecastDaoImpl extends NotificationQueryDao {
    public final e_2 db;

    public final c insertionAdapter;
    public final b updateAdapter;

    public final h_2 deleteAll;
    public final h_2 deleteOlderThan;

    public ForecastDaoImpl(e_2 database) {
        this.db = database;
        // Binds entity fields to the five placeholders in column order: _id, json, latitude,
        // longitude, last_updated. A null field is bound as SQL NULL rather than skipped, so
        // positions never shift.
        this.insertionAdapter = new c(database) {
            @Override
            public void a(f_2 statement, Object obj) {
                LocationEntry locationEntry = (LocationEntry) obj;
                String id = locationEntry.id;
                if (id == null) {
                    statement.a(1);
                } else {
                    statement.a(1, id);
                }
                String json = locationEntry.json;
                if (json == null) {
                    statement.a(2);
                } else {
                    statement.a(2, json);
                }
                Double latitude = locationEntry.latitude;
                if (latitude == null) {
                    statement.a(3);
                } else {
                    statement.a(3, latitude.doubleValue());
                }
                Double longitude = locationEntry.longitude;
                if (longitude == null) {
                    statement.a(4);
                } else {
                    statement.a(4, longitude.doubleValue());
                }
                Long lastUpdated = locationEntry.lastUpdated;
                if (lastUpdated == null) {
                    statement.a(5);
                } else {
                    statement.a(5, lastUpdated.longValue());
                }
            }

            @Override
            public String c() {
                // OR IGNORE makes a conflicting row leave the table unchanged; the insert then
                // returns -1, which is the signal EntityUpserter.upsert uses to fall back to an
                // update.
                return "INSERT OR IGNORE INTO `forecast`(`_id`,`json`,`latitude`,`longitude`,`last_updated`) VALUES (?,?,?,?,?)";
            }
        };
        // This delete-by-id adapter is built but not kept in any field, so nothing in this class
        // can call it.
        new b(database) {
            @Override
            public void a(f_2 statement, Object obj) {
                String id = ((LocationEntry) obj).id;
                if (id == null) {
                    statement.a(1);
                } else {
                    statement.a(1, id);
                }
            }

            @Override
            public String c() {
                return "DELETE FROM `forecast` WHERE `_id` = ?";
            }
        };
        this.updateAdapter = new b(database) {
            @Override
            public void a(f_2 statement, Object obj) {
                LocationEntry locationEntry = (LocationEntry) obj;
                String id = locationEntry.id;
                if (id == null) {
                    statement.a(1);
                } else {
                    statement.a(1, id);
                }
                String json = locationEntry.json;
                if (json == null) {
                    statement.a(2);
                } else {
                    statement.a(2, json);
                }
                Double latitude = locationEntry.latitude;
                if (latitude == null) {
                    statement.a(3);
                } else {
                    statement.a(3, latitude.doubleValue());
                }
                Double longitude = locationEntry.longitude;
                if (longitude == null) {
                    statement.a(4);
                } else {
                    statement.a(4, longitude.doubleValue());
                }
                Long lastUpdated = locationEntry.lastUpdated;
                if (lastUpdated == null) {
                    statement.a(5);
                } else {
                    statement.a(5, lastUpdated.longValue());
                }
                // Position 6 is the WHERE key, bound again from the id already bound at position
                // 1.
                String whereId = locationEntry.id;
                if (whereId == null) {
                    statement.a(6);
                } else {
                    statement.a(6, whereId);
                }
            }

            @Override
            public String c() {
                // Six placeholders: the first five set every column, including _id, and the sixth
                // matches the current _id. Both come from the same entity field, so the row keeps
                // its key.
                return "UPDATE OR ABORT `forecast` SET `_id` = ?,`json` = ?,`latitude` = ?,`longitude` = ?,`last_updated` = ? WHERE `_id` = ?";
            }
        };
        this.deleteAll = new h_2(database) {
            @Override
            public String c() {
                return "DELETE FROM forecast";
            }
        };
        this.deleteOlderThan = new h_2(database) {
            @Override
            public String c() {
                return "DELETE FROM forecast WHERE last_updated < ?";
            }
        };
    }

    @Override
    public long insert(Object obj) {
        LocationEntry locationEntry = (LocationEntry) obj;
        this.db.b();
        try {
            long id = this.insertionAdapter.a(locationEntry);
            this.db.j();
            return id;
        } finally {
            this.db.d();
        }
    }

    @Override
    public boolean upsert(Object obj) {
        // The inherited upsert calls insert and update, each of which opens its own transaction;
        // wrapping it here makes both steps part of one outer transaction.
        LocationEntry locationEntry = (LocationEntry) obj;
        this.db.b();
        try {
            boolean result = super.upsert(locationEntry);
            this.db.j();
            return result;
        } finally {
            this.db.d();
        }
    }

    @Override
    public int update(Object obj) {
        LocationEntry locationEntry = (LocationEntry) obj;
        this.db.b();
        try {
            // Returns the number of rows changed; 0 means no row had this id.
            int rows = this.updateAdapter.a(locationEntry) + 0;
            this.db.j();
            return rows;
        } finally {
            this.db.d();
        }
    }

    @Override
    public int deleteOlderThan(long timestamp) {
        int rows;

        // The compiled statement is borrowed from the shared h_2 and must be handed back with
        // a(statement) in the finally block, even when execution throws.
        f_2 statement = this.deleteOlderThan.a();
        this.db.b();
        try {
            // Rows whose last_updated is strictly less than the timestamp are removed; a row equal
            // to it is kept. A NULL last_updated never compares as less, so such rows stay.
            statement.a(1, timestamp);
            rows = ((g.s.a.g.e_2) statement).b();
            this.db.j();
        } finally {
            this.db.d();
            this.deleteOlderThan.a(statement);
        }
        return rows;
    }

    @Override
    public LocationEntry findById(String id) {
        // A null id binds as NULL, and `_id = NULL` matches nothing, so a null id always yields
        // null.
        g_2 query = g_2.a("SELECT * FROM forecast WHERE _id = ? LIMIT 1", 1);
        if (id == null) {
            query.a(1);
        } else {
            query.a(1, id);
        }
        Cursor cursor = this.db.a(query);
        LocationEntry locationEntry;
        try {
            // Column indexes are looked up by name, so the SELECT * column order does not matter;
            // a missing column throws instead of reading the wrong one.
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
            int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("json");
            int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("latitude");
            int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("longitude");
            int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("last_updated");
            if (cursor.moveToFirst()) {
                // json and _id are read with getString, which yields null for NULL; numeric
                // columns are checked with isNull first, because getDouble/getLong would turn NULL
                // into 0.
                locationEntry = new LocationEntry(cursor.getString(columnIndexOrThrow), cursor.getString(columnIndexOrThrow2), cursor.isNull(columnIndexOrThrow3) ? null : Double.valueOf(cursor.getDouble(columnIndexOrThrow3)), cursor.isNull(columnIndexOrThrow4) ? null : Double.valueOf(cursor.getDouble(columnIndexOrThrow4)), cursor.isNull(columnIndexOrThrow5) ? null : Long.valueOf(cursor.getLong(columnIndexOrThrow5)));
            } else {
                locationEntry = null;
            }
            // Both the cursor and the query are released on the success and failure paths alike.
            cursor.close();
            query.b();
            return locationEntry;
        } catch (Throwable th) {
            cursor.close();
            query.b();
            throw th;
        }
    }
}
