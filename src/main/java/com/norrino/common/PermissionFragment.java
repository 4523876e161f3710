package com.norrino.common;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.example.android.system.runtimepermissions.PermissionUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Headless fragment that requests runtime permissions and reports the outcome
 * to a {@link PermissionPlugin.IPermissionsRequestResult} callback.
 */
public class PermissionFragment extends Fragment {
    private static final String TAG = "Permission";
    private final PermissionPlugin.IPermissionsRequestResult mCallback;
    private final String[] mIds;
    private final int mRequestCode;

    /**
     * Leaves the callback null. onCreate then removes the fragment without requesting anything,
     * for example when the framework recreates it through this constructor.
     */
    public PermissionFragment(){
        mIds = null;
        mRequestCode = 0;
        mCallback = null;
    }

    /**
     * Each instance serves exactly one request and removes itself once it has reported.
     */
    public PermissionFragment(String[] permissionsIds, int requestCode, PermissionPlugin.IPermissionsRequestResult callback) {
        mIds = permissionsIds;
        mRequestCode = requestCode;
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallback == null){
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        requestPermissions(
                mIds,
                mRequestCode);
    }
/**
     * Reports 0 if all permissions were granted, 1 if a rationale should be shown,
     * 2 otherwise, then removes this fragment.
     *
     * @param requestCode The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions The requested permissions.
     * @param results     The grant results for the corresponding permissions.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] results) {

        int result = 0;

        // The grant check decides success. The rationale check only chooses between 1 and 2 once
        // something was denied.
        if (PermissionUtil.verifyPermissions(results)) {
            result = 0;
        } else {
            if (PermissionUtil
                    .shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permissions)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                result = 1;
            } else {
                Log.i(TAG, "not shouldShowRequestPermissionRationale");
                result = 2;
            }
        }

        // Reports first, then detaches, so the callback fires once per fragment.
        mCallback.OnPermissionsResult(requestCode, result);
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
