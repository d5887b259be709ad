/*
 * Contract for the store of locations awaiting sync. In ServiceTest a successful sync of a record
 * reaches destroy, and a failed one reaches unlock.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

/**
 * Store of the locations pending sync to the server.
 */
public interface LocationDatabase {
    void open();
    boolean check();
    List<LocationRecord> all();
    List<LocationRecord> allWithLocking();
    boolean unlock(LocationRecord record);
    boolean unlock(List data);
    boolean unlockAll();
    boolean persist(JSONObject json, int max);
    void prune(int daysToPersist);
    boolean destroy(LocationRecord record);
    void destroy(List data);
    boolean clear();
    int count();
    void close();
}
