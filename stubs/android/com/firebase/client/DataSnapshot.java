// Stand-in for the Firebase client's com.firebase.client.DataSnapshot (the old client's shape,
// with getName): a child's name and its value as read from the REST form of the data.
package com.firebase.client;

import java.util.Map;

public class DataSnapshot {

    private final String name;
    private final Object value;

    DataSnapshot(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public DataSnapshot child(String path) {
        Object child = value;
        for (String key : path.split("/")) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), child);
    }

    /** A Map, List, String, Long, Double or Boolean, or null when there is no value here. */
    public Object getValue() {
        return value;
    }
}
