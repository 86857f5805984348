/*
 * Defines how one part of a database schema is created and upgraded, and shares the name of the id
 * column.
 */
package ru.dalvilix.safephotolite.util.dao;

/**
 * Save database scheme.
 */
public interface Scheme<ProviderType> {

    public static final String COLUMN_ID = "id";

    public void createScheme(ProviderType database);

    public void updateScheme(ProviderType database, int oldVersion, int newVersion);
}
