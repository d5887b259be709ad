/*
 * Plain holder that parses a location's stored JSON text once, at construction.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored location: its row id, uuid and JSON.
 */
public class LocationRecord {
    public Integer id;
    public String uuid;
    public JSONObject json;
    public boolean deleted = false;

    /**
     * The database argument is not kept. JSON that does not parse is printed as a stack trace and
     * leaves json null, so readers of json must allow for null.
     */
    public LocationRecord(LocationDatabase database, Integer id, String uuid, String json) {
        this.id = id;
        this.uuid = uuid;
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
