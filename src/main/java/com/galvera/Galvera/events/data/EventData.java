/*
 * Holds one event's JSON object: addData creates it on first use and copies each top-level key in,
 * overwriting any existing key of the same name.
 */
package com.galvera.Galvera.events.data;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EventData {
    public JSONObject data;

    public void addData(JSONObject jsonobject) throws JSONException {
        if (data == null)
            data = new JSONObject();
        Iterator<String> keys = jsonobject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            data.put(key, jsonobject.get(key));
        }
    }
}
