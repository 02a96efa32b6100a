package app.alarm;

import app.forecast.model.LocationEntry;

/**
 * Lookup queries for LocationEntry rows, on top of the inherited upsert support.
 */
public abstract class NotificationQueryDao extends EntityUpserter<LocationEntry> {
    public abstract int countTriggersFor(long id);

    public abstract LocationEntry findByKey(String key);
}
