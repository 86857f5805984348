/*
 * Declares a lookup of a typed Dao by class, plus an untyped lookup for an extended dao.
 */
package ru.dalvilix.safephotolite.util.dao;

public interface DaoFactory {
    public <T> Dao<T> getDao(Class<T> typeClass);

    public Object getExtendedDao(Class tableClass);
}
