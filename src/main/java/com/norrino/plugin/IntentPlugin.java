/*
 * Opens a map app from Unity's current activity with an empty "geo:" view intent. It first targets
 * one explicit map activity by package and class name, then falls back to whatever app handles
 * that intent, and logs an error only when neither can be started.
 */
package com.norrino.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class IntentPlugin
{
    public void LaunchMaps()
    {
        final Activity act = UnityPlayer.currentActivity;
        Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                                      Uri.parse("geo:"));
        mapIntent.setClassName("com.google.android.apps.maps",
                               "com.google.android.maps.MapsActivity");
        try
        {
            act.startActivity(mapIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            // Reached when the explicit activity is not installed; this intent sets no class, so
            // the system picks any handler of "geo:" URIs.
            try
            {
                Intent unrestrictedIntent = new Intent(
                                                       Intent.ACTION_VIEW, Uri.parse("geo:"));
                act.startActivity(unrestrictedIntent);
            }
            catch (ActivityNotFoundException innerEx)
            {
                Log.e("LaunchMaps", "No map apps");
            }
        }
    }
}
