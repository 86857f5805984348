/*
 * Declares how objects are encoded to strings and decoded back, either as a single object or as a
 * list read through an array type.
 */
package ru.dalvilix.safephotolite.util.converters;

import java.util.List;

public interface Converter {
    public <T> T decode(String s, Class<T> tClass);

    public <T> List<T> decodeCollection(String s, Class<T[]> tClass);

    public String encode(Object o);
}
