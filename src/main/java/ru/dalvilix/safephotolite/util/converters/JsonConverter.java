package ru.dalvilix.safephotolite.util.converters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * Object to Json convertor.
 */
public class JsonConverter implements Converter {

    private Gson gson;

    private JsonConverter() {
        gson = new Gson();
    }

    public JsonConverter(boolean exposeOnly) {
        if (exposeOnly) {
            final GsonBuilder builder = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation();
            gson = builder.create();
        } else {
            gson = new Gson();
        }
    }

    /**
     * Decode Json-string to Java-object.
     *
     * @param s      Json string.
     * @param tClass Type to get object.
     * @param <T>    Used Java object class.
     * @return Decoded Java-object.
     */
    @Override
    public <T> T decode(String s, Class<T> tClass) {
        final T result;
        // A null string yields null without reaching Gson.
        if (s == null) {
            result = null;
        } else {
            result = gson.fromJson(s, tClass);
        }
        return result;
    }

    @Override
    public <T> List<T> decodeCollection(String s, Class<T[]> tClass) {
        final List<T> result;
        if (s == null) {
            result = null;
        } else {
            T[] entities = gson.fromJson(s, tClass);
            // The list is fixed-size and backed by the decoded array. Calling add or remove on it
            // throws UnsupportedOperationException.
            result = Arrays.asList(entities);
        }
        return result;
    }

    /**
     * Encode Java object to json string.
     *
     * @param obj source Java object.
     * @return Json string object.
     */
    @Override
    public String encode(Object obj) {
        final String result;
        // null maps to null, not to the JSON text "null".
        if (obj == null) {
            result = null;
        } else {
            result = gson.toJson(obj);
        }
        return result;
    }
}
