/*
 * Forwards the license library's two check results to Unity by sending a matching message, with an
 * empty argument, to the game object named _Zirconia.
 */
package com.samsung.srpol.zirconiaunity;

import com.samsung.zirconia.LicenseCheckListener;
import com.unity3d.player.UnityPlayer;

public class LicenseListener implements LicenseCheckListener {

    @Override
    public void licenseCheckedAsInvalid() {
        UnityPlayer.UnitySendMessage("_Zirconia", "LicenseCheckedAsInvalid", "");
    }

    @Override
    public void licenseCheckedAsValid() {
        UnityPlayer.UnitySendMessage("_Zirconia", "LicenseCheckedAsValid", "");
    }
}
