/*
 * Hands out one shared JSON converter that serializes only fields marked with Gson's Expose
 * annotation.
 */
package ru.dalvilix.safephotolite.util.converters;

public class ConverterRegistry {

    private static final JsonConverter jsonConverter = new JsonConverter(true);

    public static Converter getConverter() {
        return jsonConverter;
    }

}
