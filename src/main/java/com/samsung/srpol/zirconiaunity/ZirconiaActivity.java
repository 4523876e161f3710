/*
 * Exposes one lazily created Zirconia instance, built on Unity's current activity with a
 * LicenseListener attached so that check results reach Unity; onCreate adds nothing beyond the
 * base class.
 */
package com.samsung.srpol.zirconiaunity;

import android.app.Activity;
import android.os.Bundle;

import com.samsung.zirconia.Zirconia;
import com.unity3d.player.UnityPlayer;

public class ZirconiaActivity extends Activity {
    
    private static Zirconia _zirconia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static Zirconia getInstance() {
        if (_zirconia == null) {
            _zirconia = new Zirconia(UnityPlayer.currentActivity);
            _zirconia.setLicenseCheckListener(new LicenseListener());
        }

        return _zirconia;
    }

}
