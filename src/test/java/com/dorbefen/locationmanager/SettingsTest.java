/*
 * Checks Settings against a real SharedPreferences file. Each test stores a JSON config under the
 * key Settings reads, loads it, and checks the typed getters. Settings is static, so init runs
 * before every test to point it at this test's preferences.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences preferences;

    @Before
    public void init() {
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        Settings.init(preferences);
    }

    /** Stores the config where ConfigResponseListener writes it, and loads it. */
    private void load(String config) {
        // commit writes synchronously, so the load that follows reads this config.
        preferences.edit().putString(TSLog.StringCipher.decrypt(""), config).commit();
        Settings.load();
    }

    @Test
    public void configOverlaysTheDefaultsInEachSettingsType() {
        // distanceFilter 50 and stopTimeout 2 are converted to their defaults' Float and Long
        // types, params is stored as JSON text, and the unknown maxBatchSize is stored as an int.
        load("{\"distanceFilter\": 50, \"stopTimeout\": 2, \"autoSync\": false, \"params\": {\"user\": 7}, \"maxBatchSize\": 20}");
        assertEquals(50f, Settings.getDistanceFilter(), 0f);
        assertEquals(2L, Settings.getStopTimeout());
        assertFalse(Settings.getAutoSync());
        assertEquals(1000L, Settings.getLocationUpdateInterval());
        assertEquals("{\"user\":7}", Settings.values.getString("params"));
        assertEquals(20, Settings.values.getInt("maxBatchSize"));
        assertFalse(Settings.hasWarning());
    }

    @Test
    public void aValueThatDoesNotFitItsSettingOrAnUnreadableConfigIsAWarning() {
        load("{\"distanceFilter\": \"far\"}");
        assertTrue(Settings.hasWarning());
        // The mismatched value is dropped, which leaves the default of 10.
        assertEquals(10f, Settings.getDistanceFilter(), 0f);

        load("{\"distanceFilter\": 5");
        assertTrue(Settings.hasWarning());

        // A good load clears the warning left by the previous one.
        load("{}");
        assertFalse(Settings.hasWarning());
    }

    @Test
    public void theMotionStateOutlivesAReload() {
        load("{}");
        Settings.setIsMoving(true);
        Settings.load();
        assertTrue(Settings.getIsMoving());
    }

    @Test
    public void elasticityGrowsTheDistanceFilterByOneForEachFiveMetresASecond() {
        load("{\"distanceFilter\": 20}");
        assertEquals(20f, Settings.calculateDistanceFilter(0f), 0f);
        assertEquals(20f, Settings.calculateDistanceFilter(7f), 0f);
        assertEquals(40f, Settings.calculateDistanceFilter(10f), 0f);
        assertEquals(120f, Settings.calculateDistanceFilter(30f), 0f);
    }
}
