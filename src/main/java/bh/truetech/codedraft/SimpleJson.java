/*
 * Converts between JSON text and plain Java trees through org.json. parse reads exactly one value
 * with a JSONTokener and rejects any text after it, then fromJson walks the result recursively,
 * turning JSONObject into LinkedHashMap, JSONArray into ArrayList and JSONObject.NULL into null.
 * stringify runs the reverse walk in toJson and lets org.json print the built tree. A
 * JSONException in either direction is rethrown as IllegalArgumentException, so callers deal with
 * one exception type.
 */
package bh.truetech.codedraft;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON as plain Java trees: Map (keys in order) for objects, List for arrays, and
 * String, Number, Boolean or null for the rest. Text that is not JSON throws
 * IllegalArgumentException.
 */
public final class SimpleJson {

    /**
     * Only static helpers, so there are no instances.
     */
    private SimpleJson() {
    }

    public static Object parse(String json) {
        try {
            JSONTokener tokener = new JSONTokener(json);
            // nextValue consumes a single value; nextClean then skips whitespace and returns 0
            // only at the end of input, so "[] trailing" fails here while "[]  " passes.
            Object value = tokener.nextValue();
            if (tokener.nextClean() != 0) {
                throw new IllegalArgumentException("Unexpected text after the JSON value");
            }
            return fromJson(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String stringify(Object value) {
        Object json = toJson(value);
        // A top-level String would print without quotes through String.valueOf, so it is quoted
        // and escaped explicitly; for example "a" becomes "\"a\"". Objects, arrays, NULL, numbers
        // and booleans print through their own toString.
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            // The map keeps the order that keys() yields, and each value is converted before it is
            // stored, so nested objects and arrays become Maps and Lists all the way down.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Leaves such as String, Number and Boolean pass through unchanged; only the NULL sentinel
        // becomes a Java null.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf, so a null key becomes "null", and two keys
                    // that print the same leave only the last value put.
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Java null must become JSONObject.NULL, because org.json's put(key, null) removes the key
        // instead of writing null.
        return value == null ? JSONObject.NULL : value;
    }
}
