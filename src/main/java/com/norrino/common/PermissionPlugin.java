/*
 * Checks and requests runtime permissions against UnityPlayer.currentActivity. A request is handed
 * to a PermissionFragment added to that activity, which reports back through
 * IPermissionsRequestResult with 0 (granted), 1 (rationale) or 2 (denied, go to settings). Below
 * API 23 the callback receives 0 at once.
 */
package com.norrino.common;

import android.app.FragmentManager;
import android.os.Build;
import android.util.Log;

import com.example.android.system.runtimepermissions.PermissionUtil;
import com.unity3d.player.UnityPlayer;

public class PermissionPlugin {
    public final static String TAG = "Permission";

    public PermissionPlugin(){
    }

    public boolean hasPermissions(String[] permissionsIds) {
        return PermissionUtil.checkPermissions(UnityPlayer.currentActivity, permissionsIds);
    }

    public void requestPermissions(String[] permissionsIds, int requestCode, IPermissionsRequestResult callback){

        // An empty permission list or a null callback returns silently, so the caller gets no
        // result at all in those cases.
        if (permissionsIds.length < 1)
            return;

        if (callback == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.i(TAG, "SDK < 23");
            callback.OnPermissionsResult(requestCode, 0);
            return;
        }

        try {
            FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
            PermissionFragment permissionFragment = new PermissionFragment(permissionsIds, requestCode, callback);
            // Container id 0 adds the fragment without placing it in any view. Any exception while
            // adding it is reported to the callback as 2.
            fragmentManager.beginTransaction().add(0, permissionFragment).commit();
        }
        catch (Exception e)
        {
            Log.i(TAG, String.format("unable to request permission: %s", e.getMessage()));
            callback.OnPermissionsResult(requestCode, 2);
        }
    }

    interface IPermissionsRequestResult {
        void OnPermissionsResult(int requestCode, int result); // result: 0 - no error, 1 - show rationale, 2 - show settings
    }
}
