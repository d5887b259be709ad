/*
 * Tests SqliteLocationStore and LocationRecord under Robolectric, each test on a freshly opened
 * store. The first test checks the store's check and persist results and expects each query to
 * throw. The second test checks how LocationRecord parses its JSON text.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private SqliteLocationStore store;

    @Before
    public void open() {
        // Clears the helper's static instance field, so the store cannot pick up a helper left
        // over from an earlier test's application.
        ReflectionHelpers.setStaticField(LocationDatabaseHelper.class, "instance", null);
        store = new SqliteLocationStore(RuntimeEnvironment.getApplication());
        store.open();
    }

    @Test
    public void aHealthyStoreChecksNotBrokenAndItsHiddenSqlKeepsEveryRowOut() throws Exception {
        assertFalse(store.check());
        JSONObject location = new JSONObject().put("uuid", "u1");
        assertFalse(store.persist(location, -1));
        // Each query runs as a Runnable and its result is discarded. Reaching fail means the query
        // returned instead of throwing.
        for (Runnable query : new Runnable[]{store::all, store::allWithLocking, store::count}) {
            try {
                query.run();
                fail("a query with hidden SQL ran");
            } catch (SQLiteException | IllegalStateException expected) {
                // An empty table name is refused before it is compiled, other hidden SQL when it is.
            }
        }
        store.close();
    }

    @Test
    public void aRecordReadsItsJsonFromTheRowsText() {
        assertEquals(3, new LocationRecord(store, 1, "u1", "{\"odometer\": 3}").json.optInt("odometer"));
        // Text that is not JSON gives a record whose json is null rather than an exception.
        assertNull(new LocationRecord(store, 2, "u2", "not json").json);
    }
}
