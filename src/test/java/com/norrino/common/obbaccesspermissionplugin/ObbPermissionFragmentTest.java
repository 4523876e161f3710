/*
 * Tests the storage-permission flow of ObbPermissionFragment. It explains the need in an alert and
 * requests READ_EXTERNAL_STORAGE when the alert's positive button is clicked. On a denial it
 * offers a second alert that opens the app's settings page. Each step idles the main looper
 * because dialogs and activity starts are posted there, and click presses a dialog's positive
 * button and returns the permission request it started, if any.
 */
package com.norrino.common.obbaccesspermissionplugin;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.norrino.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObbPermissionFragmentTest {
    private Activity activity;
    private ObbPermissionFragment fragment;

    @Before
    public void startGame() throws Exception {
        activity = UnityHost.start();
        fragment = ObbPermissionFragment.getInstance();
        // Runs whatever getInstance posted to the main looper before the first check.
        idle();
    }

    @Test
    public void aGrantAnswersTrueAndDismissesTheDialog() {
        assertFalse(fragment.checkPermissionsAndShowAlert());
        idle();
        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(allow.isShowing());
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Once storage is granted, the check answers true and the open alert is dismissed rather
        // than replaced, which assertSame confirms.
        assertTrue(fragment.checkPermissionsAndShowAlert());
        idle();
        assertFalse(allow.isShowing());
        assertSame(allow, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedAsksThenSendsToSettings() {
        assertFalse(fragment.checkPermissionsAndShowAlert());
        idle();
        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fragment.alertIsShowing());
        assertEquals("Star Walk needs access to your storage to read its expansion files.",
                shadowOf(allow).getMessage().toString());

        ShadowActivity.IntentForResult request = click(allow);
        // The request carries the fragment's own request code and exactly one permission name.
        assertEquals(ObbPermissionFragment.RequestCode, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        UnityHost.answerPermissionRequest(activity, request.intent, READ_EXTERNAL_STORAGE,
                PackageManager.PERMISSION_DENIED);
        // A denial brings up a new dialog whose positive button reads Settings.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(settings);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The settings intent targets this app's package through a package: URI.
        assertEquals("package:com.norrino.StarWalk", details.getDataString());
    }

    private ShadowActivity.IntentForResult click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Null when the click started no activity for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
