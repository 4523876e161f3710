/*
 * Tests IntentPlugin.LaunchMaps against three package setups: first nothing handles geo URIs, then
 * a generic viewer does, then the maps component named below does as well. With checkActivities
 * on, Robolectric resolves started intents against the registered activities.
 */
package com.norrino.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class IntentPluginTest {

    @Test
    public void launchMapsPrefersGoogleMapsThenAnyGeoViewer() throws Exception {
        Activity activity = UnityHost.start();
        // With this on, an intent that no activity handles cannot start, so the null below shows
        // that LaunchMaps started nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        IntentPlugin plugin = new IntentPlugin();

        plugin.LaunchMaps();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName viewer = new ComponentName("org.example.atlas", "org.example.atlas.MapActivity");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        packages.addIntentFilterForActivity(viewer, geo);
        plugin.LaunchMaps();
        // With only a generic viewer registered, the intent is a plain geo: view with no
        // component, left for the system to resolve.
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertNull(plain.getComponent());
        assertEquals("geo:", plain.getDataString());

        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        packages.addActivityIfNotPresent(maps);
        packages.addIntentFilterForActivity(maps, geo);
        plugin.LaunchMaps();
        Intent google = shadowOf(activity).getNextStartedActivity();
        // Once that maps component also matches, it is named explicitly on the intent.
        assertEquals(maps, google.getComponent());
        assertEquals(Intent.ACTION_VIEW, google.getAction());
    }
}
