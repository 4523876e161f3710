/*
 * Tests PermissionPlugin against the activity from UnityHost. hasPermissions follows the app's
 * grants, and requestPermissions answers through a callback with the request code and a result
 * code. requestAndAnswer drives one request through to the user's answer and returns the single
 * result.
 */
package com.norrino.common;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norrino.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private static final String[] IDS = {RECORD_AUDIO};
    /**
     * Collects the results handed to the callbacks. It is cleared before each request so that
     * exactly one answer is read per round.
     */
    private final List<Integer> answers = new ArrayList<>();
    /**
     * Made when JUnit builds the test instance, which happens before startGame sets up the
     * activity.
     */
    private final PermissionPlugin plugin = new PermissionPlugin();
    private Activity activity;

    @Before
    public void startGame() throws Exception {
        activity = UnityHost.start();
    }

    @Test
    public void hasPermissionsFollowsTheGrants() {
        assertFalse(plugin.hasPermissions(IDS));
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertTrue(plugin.hasPermissions(IDS));
    }

    @Test
    public void requestPermissionsAnswersGrantedRationaleOrSettings() {
        // Result codes: 0 for a grant, 1 for a denial where a rationale should be shown, and 2 for
        // a denial with no rationale, which sends the user to settings.
        assertEquals(0, requestAndAnswer(PackageManager.PERMISSION_GRANTED));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        assertEquals(1, requestAndAnswer(PackageManager.PERMISSION_DENIED));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        assertEquals(2, requestAndAnswer(PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void noIdsOrNoCallbackGetNoAnswer() {
        // An empty list of ids and a null callback each lead to no answer and to no permission
        // activity being started.
        plugin.requestPermissions(new String[0], 5, (requestCode, result) -> answers.add(result));
        plugin.requestPermissions(IDS, 5, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private int requestAndAnswer(int grant) {
        answers.clear();
        plugin.requestPermissions(IDS, 5, (requestCode, result) -> {
            assertEquals(5, requestCode);
            answers.add(result);
        });
        // Runs the posted request so that the permission activity is started and can be taken from
        // the queue.
        shadowOf(Looper.getMainLooper()).idle();
        UnityHost.answerPermissionRequest(activity, shadowOf(activity).getNextStartedActivityForResult().intent,
                RECORD_AUDIO, grant);
        // Exactly one answer is expected per request; a second would mean the callback fired
        // twice.
        assertEquals(1, answers.size());
        return answers.get(0);
    }
}
