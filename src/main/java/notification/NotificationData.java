package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.call.LogLevel;

/**
 * This class hold and manage the Notification data {@code HashMap<String, Object>}<br>
 * and provide methods to get the values as per the data type.
 */
public final class NotificationData implements Serializable {

    /**
     * Holds only the keys inside "notificationMessage". Nested objects become HashMaps, and arrays
     * become ArrayLists of HashMaps.
     */
    private final HashMap<String, Object> data;

    /**
     * Throws JSONException if json has no "notificationMessage" object. Keys outside it are not
     * kept.
     */
    public NotificationData(JSONObject json) throws JSONException {
        LogManager.log(LogLevel.TRACE, "NotificationData", "Notification data will be creating for JSON:" + json);

        JSONObject notificationMessage = json.getJSONObject("notificationMessage");
        this.data = new HashMap<>();
        parseInto(notificationMessage, data);
    }

    /**
     * Recursively copies JSON into plain collections. For example, {"a":{"b":1},"c":[{"d":2}]}
     * becomes a -> {b=1} and c -> [{d=2}].
     */
    private void parseInto(JSONObject sourceObject, HashMap<String, Object> targetMap) throws JSONException {
        Iterator<String> iterator = sourceObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object valueObject = sourceObject.get(key);

            if (valueObject instanceof JSONObject) {
                HashMap<String, Object> nestedMap = new HashMap();
                parseInto((JSONObject) valueObject, nestedMap);
                targetMap.put(key, nestedMap);
            } else if (valueObject instanceof JSONArray) {
                JSONArray array = (JSONArray) valueObject;
                ArrayList<Object> nestedList = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    HashMap<String, Object> item = new HashMap<>();
                    // Every array element must be an object. A string or number element makes
                    // getJSONObject throw JSONException, which fails the whole parse.
                    parseInto(array.getJSONObject(i), item);
                    nestedList.add(item);
                }
                targetMap.put(key, nestedList);
            } else {
                // Scalars are stored as org.json returns them, so a JSON null is stored as
                // JSONObject.NULL rather than null.
                targetMap.put(key, valueObject);
            }
        }
    }

    /**
     * Checks that the data contains the given key.
     *
     * @param key Key name. Should not be null.
     * @return <code>true</code> if data contains the key; <code>false</code> otherwise.
     */
    public boolean hasKey(String key) {
        if (this.data.containsKey(key)) {
            return true;
        } else {
            LogManager.log(LogLevel.TRACE, "NotificationData", "existsData false for key : " + key);
            return false;
        }
    }

    /**
     * Returns the value of required type by given key.
     *
     * @param key Key name. Should not be null.
     * @return Object that corresponds to given key. Returns <code>null</code> if no object
     * found by the given key.
     */
    public Object getValue(String key) {
        return this.data.get(key);
    }

    /**
     * Returns the value of int type by given key.
     *
     * @param key Corresponds to the Value. Should not be null.
     * @return int corresponds to given key. Returns <code>null</code> if object is not found by given key.
     */
    public Integer getInt(String key) {
        Object value = this.getValue(key);
        if (value != null) {
            // A non-Integer value is parsed from its string form. A Long 42 or the string "42"
            // gives 42, while "4.2" throws NumberFormatException.
            if (value instanceof Integer) {
                return ((Number) value).intValue();
            } else {
                return Integer.parseInt(value.toString());
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the String value of required key by given key.
     *
     * @param key Key name. Should not be null.
     * @return String corresponds to given key. Returns <code>null</code> if object not found by given key.
     * @see #getValue(String)
     */
    public String getString(String key) {
        // Throws ClassCastException if the value is not a String, for example a number.
        return (String) this.getValue(key);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof NotificationData) {
            // Two instances are equal when their parsed maps are equal, including nested maps and
            // lists.
            return this.data.equals(((NotificationData) object).data);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }

    public Object getNested(String mainKey, String subKey) {
        // mainKey must hold a nested object. A list or scalar there throws ClassCastException, and
        // a missing mainKey gives null.
        HashMap<String, Object>nested = (HashMap<String, Object>) this.data.get(mainKey);
        if (nested != null) {
            return nested.get(subKey);

        }
        return null;
    }

    public String getNestedString(String mainKey, String subKey) {
        return (String) this.getNested(mainKey, subKey);
    }

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

}
