package ru.dalvilix.safephotolite.util.dao;

import java.util.Collection;
import java.util.List;

/**
 * Type data access object.
 */
public interface Dao<Type> {

    /**
     * Get by identification field.
     *
     * @param id identification.
     * @return Type object.
     */
    public Type find(long id);
    /**
     * Returns the first row whose column equals value, or null.
     */
    public Type find(String column, Object value);
    /**
     * columns[i] is matched against values[i], and every condition must hold.
     */
    public List<Type> list(String[] columns,
                           Object[] values);
    /**
     * Shorthand for a single-column condition.
     */
    public List<Type> list(String column,
                           Object value);

    /**
     * Select all values.
     *
     * @return Type-list.
     */
    public List<Type> list();

    /**
     * Save Type object to stable storage.
     *
     * @param item Type object to save.
     * @return Identification value for new object, else updated records count.
     */
    public long save(Type item);

    /**
     * Save Type objects to stable storage.
     *
     * @param items typed array.
     * @return Result of saving each object.
     */
    public long[] save(Type... items);

    /**
     * Remove by identification value.
     *
     * @param id identification value.
     * @return Deleted records count.
     */
    public long remove(long id);

    /**
     * Remove Type object from stable storage.
     *
     * @param item typed object.
     * @return Deleted records count.
     */
    public long remove(Type item);

    /**
     * Remove Type objects from stable store.
     *
     * @param items typed array.
     * @return Deleted records count.
     */
    public long[] remove(Type... items);

    /**
     * Remove typed list objects from stable store.
     *
     * @param items Typed list.
     * @return Deleted records count.
     */
    public long[] remove(Collection<Type> items);

    /**
     * Remove all typed objects from stable source.
     */
    public void removeAll();

    /**
     * Refresh dao cache.
     */
    public void resetCache();
}
