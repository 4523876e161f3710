/*
 * Starts the host and asks the activity to check its licence. The Zirconia class here always
 * reports invalid, so the first message UnityPlayer logs under the Unity tag must be the invalid
 * callback with an empty payload.
 */
package com.samsung.srpol.zirconiaunity;

import static org.junit.Assert.assertEquals;

import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZirconiaActivityTest {

    @Test
    public void theLicenceCheckReachesTheGameAsInvalid() throws Exception {
        UnityHost.start();
        ZirconiaActivity.getInstance().checkLicense();
        assertEquals("UnitySendMessage _Zirconia LicenseCheckedAsInvalid ", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
