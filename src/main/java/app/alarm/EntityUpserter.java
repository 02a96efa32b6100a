package app.alarm;

public abstract class EntityUpserter<T> {
    public abstract long insert(T t);

    public abstract int update(T t);

    // Inserts the entity and falls back to an update when the insert was ignored (-1).
    public boolean upsert(T e) {
        final long id = insert(e);
        if (id == -1) {
            final int rowsUpdated = update(e);
            return rowsUpdated > 0;
        } else {
            return true;
        }
    }

}
