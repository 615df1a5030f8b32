/*
 * Holds a flat key/value message in which every value is a string. Typed put methods store values,
 * and lenient get methods fall back to 0, false or a default when a key is missing or unparsable.
 * Messages travel as text: serialize writes key=value pairs each ended by ';', and parseSerialized
 * reads them back into the same map, merging with entries already present. Separators are public
 * fields and are not escaped, so keys and values must not contain them.
 */
package com.solrinex.tucsy;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CommandMessage {

    Map<String, String> values = new HashMap<>();

    public String pairSeparator = ";";
    public String keyValueSeparator = "=";

    public void putDouble(String key, double v) {
        values.put(key, Double.toString(v));
    }

    double getDouble(String key) {
        try {
            return Double.parseDouble(values.get(key));
        } catch (Throwable t) {
            return 0;
        }
    }

    public void putString(String key, String v) {
        if (v == null) {
            values.put(key, "");
            return;
        }
        values.put(key, v);
    }

    public void putBoolean(String key, boolean v) {
        values.put(key, v ? "TRUE" : "FALSE");
    }

    /**
     * Matches "TRUE" in any case. A missing key throws inside and yields false.
     */
    boolean getBoolean(String key) {
        try {
            return values.get(key).equalsIgnoreCase("TRUE");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The default applies only to an absent key; a present but unrecognised value gives false.
     */
    boolean getBoolean(String key, boolean defValue) {
        if (!values.containsKey(key)) {
            return defValue;
        }
        return getBoolean(key);
    }

    public void putInt(String key, int v) {
        values.put(key, Integer.toString(v));
    }

    /**
     * For a missing key, parseInt(null) throws and getFloat returns 0, so the result is 0.
     */
    int getInt(String key) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (Throwable t) {
        }
        // fallback: 45.0 = 45
        return (int) getFloat(key);
    }

    int getInt(String key, int defValue) {
        if (!values.containsKey(key)) {
            return defValue;
        }
        return getInt(key);
    }

    public void putLong(String key, long v) {
        values.put(key, Long.toString(v));
    }

    long getLong(String key) {
        try {
            return Long.parseLong(values.get(key));
        } catch (Throwable t) {}
        // fallback: 45.0 = 45
        return (long) getFloat(key);
    }

    long getLong(String key, long defValue) {
        if (!values.containsKey(key)) {
            return defValue;
        }
        return getLong(key);
    }

    public void putFloat(String key, float v) {
        values.put(key, Float.toString(v));
    }

    float getFloat(String key) {
        try {
            return Float.parseFloat(values.get(key));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Unlike the other two-argument getters, this one also returns the default for a present but
     * unparsable value such as "abc".
     */
    float getFloat(String key, float defValue) {
        try {
            return Float.parseFloat(values.get(key));
        } catch (Throwable t) {
            return defValue;
        }
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public String getString(String key) {
        if (!values.containsKey(key)) {
            return "";
        }
        return values.get(key);
    }

    public String getString(String key, String defValue) {
        if (!values.containsKey(key)) {
            return defValue;
        }
        return values.get(key);
    }

    /**
     * Each preference is stored as its toString text, so a boolean true becomes "true", which
     * getBoolean still accepts.
     */
    static CommandMessage fromPreferences(Context context) {
        CommandMessage ret = new CommandMessage();
        Map<String, ?> allPrefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (String key: allPrefs.keySet()) {
            ret.putString(key, allPrefs.get(key).toString());
        }
        return ret;
    }

    String serialize() {
        StringBuilder ret = new StringBuilder();
        // Follows HashMap iteration order, so pair order is not fixed. Each pair ends with the
        // separator, for example a=1;b=2;.
        for (Map.Entry<String, String> kv : values.entrySet()) {
            ret.append(kv.getKey())
               .append(keyValueSeparator)
               .append(kv.getValue()).append(pairSeparator);
        }
        return ret.toString();
    }

    boolean parseSerialized(String data) {
        if (data == null) {
            return false;
        }
        // StringTokenizer treats each character of pairSeparator as a delimiter and drops empty
        // tokens.
        StringTokenizer tokenizer = new StringTokenizer(data, pairSeparator);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int endOfKey = token.indexOf(keyValueSeparator);
            // The key ends at the first '=', so "a=b=c" stores key a with value b=c. Tokens with
            // no '=', or starting with it, are skipped.
            if (endOfKey > 0) {
                String key = token.substring(0, endOfKey);
                String value = token.substring(endOfKey + 1);
                values.put(key, value);
            }
        }
        // Returns true for any non-null input, even when no pair was found.
        return true;
    }

    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        for (Map.Entry<String, String> kv : values.entrySet()) {
            ret.append(kv.getKey())
                    .append(keyValueSeparator)
                    .append(kv.getValue()).append(pairSeparator);
        }
        return ret.toString();
    }

    /**
     * Same layout as serialize(), but with separators chosen by the caller; the separator fields
     * are not used here.
     */
    public String serialize(String kvSep, String pairSep) {
        StringBuilder ret = new StringBuilder();
        for (Map.Entry<String, String> kv : values.entrySet()) {
            ret.append(kv.getKey())
                    .append(kvSep)
                    .append(kv.getValue()).append(pairSep);
        }
        return ret.toString();
    }
}
