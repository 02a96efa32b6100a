/*
 * Abstract access to LocationEntry records, extending EntityUpserter with a timestamp-based delete
 * and a lookup by string key.
 */
package app.alarm;

import app.forecast.model.LocationEntry;

public abstract class NotificationQueryDao extends EntityUpserter<LocationEntry> {
    public abstract int deleteOlderThan(long timestamp);

    public abstract LocationEntry findByKey(String key);
}
