// Stand-in for Samsung's Zirconia licence library, which is not served. There is no licence
// server here: every check the game asks for is refused.
package com.samsung.zirconia;

import android.content.Context;

public class Zirconia {
    private LicenseCheckListener listener;

    public Zirconia(Context context) {
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        this.listener = listener;
    }

    public void checkLicense() {
        if (listener != null)
            listener.licenseCheckedAsInvalid();
    }
}
