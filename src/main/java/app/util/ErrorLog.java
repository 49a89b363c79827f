package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ErrorLog {
    private ErrorLog() {
    }

    /**
     * Returns an ordered copy of the value when it is a Map whose keys are all non-null Strings,
     * otherwise null. Values are copied unchanged.
     */
    public static LinkedHashMap toLinkedMap(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        Map map = (Map) value;
        LinkedHashMap copy = new LinkedHashMap();
        for (Object entry : map.entrySet()) {
            Object key = ((Map.Entry) entry).getKey();
            if (!(key instanceof String)) {
                return null;
            }
            copy.put(key, ((Map.Entry) entry).getValue());
        }
        return copy;
    }
}
