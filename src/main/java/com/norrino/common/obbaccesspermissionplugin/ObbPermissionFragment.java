/*
 * A headless singleton fragment that keeps the user behind a dialog until READ_EXTERNAL_STORAGE is
 * granted. getInstance creates it and attaches it to the current activity.
 * checkPermissionsAndShowAlert starts the flow by setting shouldShowAlert and showing an
 * explanation whose OK button issues the system request. onRequestPermissionsResult and onResume
 * then re-check the permission. A grant dismisses the dialog. A denial shows either the OK dialog
 * again, when a rationale applies, or a dialog that opens the app's settings screen. Cancelling
 * either dialog finishes the activity.
 */
package com.norrino.common.obbaccesspermissionplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class ObbPermissionFragment extends Fragment {
    /**
     * The request code sent with the system request from the OK dialog. onRequestPermissionsResult
     * does not check it.
     */
    public static final int RequestCode = 333;
    /**
     * Set before a dialog is scheduled and cleared by that dialog's button or cancel handler.
     * Calls to the show methods made while it is set display nothing.
     */
    private boolean alertIsShowing = false;

    //singleton
    public void InitObbPermissionFragment() {
        // The fragment adds itself by tag with no container, so it receives lifecycle and
        // permission-result callbacks without showing any view. If no activity is current, the
        // fragment stays detached and mActivity stays null.
        mActivity = UnityPlayer.currentActivity;

        if (mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, "PermissionFragment").commit();
        } else {
            Log.e(TAG, "InitPermissionFragment failed. Context is null");
        }
    }

    static ObbPermissionFragment instance;

    /**
     * The instance is created and attached only on the first call. Later calls return it even if
     * the current activity has changed since then.
     */
    public static ObbPermissionFragment getInstance() {
        if (instance == null) {
            instance = new ObbPermissionFragment();
            instance.InitObbPermissionFragment();
        }
        return instance;
    }

    public boolean alertIsShowing() {
        return this.alertIsShowing;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");

        if (mActivity != null) {
            Log.i(TAG, "mActivity != null");

            // Each resume re-checks the permission, since the user may return from the settings
            // screen or the system prompt. A grant closes any open dialog. Otherwise a dialog is
            // shown again only if the flow was started through shouldShowAlert.
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //if permission granted
                if (alert != null) {
                    Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                    alert.dismiss();
                }
            } else {
                if (shouldShowAlert)
                {
                    Log.i(TAG, "no permissions shouldShowAlert");

                    if (shouldShowRequestPermissionRationale(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}))
                        ShowAlertAllow();
                    else
                        ShowAlertSettings();
                }
            }
        } else {
            Log.i(TAG, "mActivity == null");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

    public boolean checkPermissionsAndShowAlert() {
        boolean result = false;

        // When the permission is missing, this arms the flow and requests the OK dialog. It
        // returns true only when the permission is already granted, and in that case it closes any
        // leftover dialog.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            result = false;
            shouldShowAlert = true;
            Log.i(TAG, "shouldShowAlert == " + shouldShowAlert);
            if (shouldShowAlert)
                ShowAlertAllow();
        }
        else
        {
            result = true;

            if (alert != null)
            {
                Log.i(TAG, "Dismiss dialog. Permission granted.");
                alert.dismiss();
            }
        }

        return result;
    }

    /**
     * Captured once in InitObbPermissionFragment. It is null if no activity was current at that
     * time, and onResume checks for that case.
     */
    private Activity mActivity;
    /**
     * Tells onResume whether to prompt again while the permission is still missing.
     */
    private boolean shouldShowAlert = false;
    final public static String TAG = "ObbPermission";
    AlertDialog alert;

    /**
     * Shows a dialog whose button opens this app's details page in system settings. It is used
     * when the system no longer offers a rationale for the request.
     */
    void ShowAlertSettings() {
        try {
            Resources res = getResources();
            // The app name is looked up by resource name at runtime and formatted into the shared
            // message text.
            String appName = res.getString(res.getIdentifier("app_name", "string", mActivity.getPackageName()));
            final String message = String.format(res.getString(R.string.ObbAccessPermissionMessage), appName);
            String buttonTitle = res.getString(R.string.ObbAccessPermissionSettingsButton);
            if (!alertIsShowing) {
                alertIsShowing = true;
                // Resources are resolved on the calling thread, but the dialog is built and shown
                // on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)

                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        // The message, button and cancel listener are set only from API 17 upward.
                        // Below that, the builder is shown as created.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            builder.setMessage(message)
                                    .setCancelable(true)
                                    .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            alertIsShowing = false;

                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.parse("package:" + mActivity.getPackageName());
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            Log.i(TAG, "Cancel dialog.");

                                            if (alert != null) {
                                                alert.dismiss();
                                            }

                                            // Backing out of the dialog closes the whole activity
                                            // instead of letting it continue without the
                                            // permission.
                                            mActivity.finish();

                                            alertIsShowing = false;
                                        }
                                    });
                        }
                        // The dialog is kept in alert so that a later grant, found on resume, in
                        // checkPermissionsAndShowAlert or in the result callback, can dismiss it.
                        alert = builder.create();
                        alert.show();
                        Log.i(TAG, "Show dialog with settings.");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace()+" "+e.getMessage());
        }
    }

    /**
     * Shows the explanation with an OK button that asks the system for the permission. It serves
     * both as the first prompt and as the retry prompt after a denial that still allows a
     * rationale.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void ShowAlertAllow() {
        try {
            Resources res = getResources();
            String appName = res.getString(res.getIdentifier("app_name", "string", mActivity.getPackageName()));
            final String message = String.format(res.getString(R.string.ObbAccessPermissionMessage), appName);
            String buttonTitle = res.getString(android.R.string.ok);


            if (!alertIsShowing) {
                alertIsShowing = true;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            builder.setMessage(message)
                                    .setCancelable(true)
                                    .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.i(TAG, "shouldShowAlert = false");
                                            // Cleared before the request so that the resume
                                            // following the system prompt does not show this
                                            // explanation again. A denial re-arms it in
                                            // onRequestPermissionsResult.
                                            shouldShowAlert = false;
                                            alertIsShowing = false;
                                            // Goes through the static instance, which is this
                                            // fragment when it was created by getInstance, so the
                                            // result returns to onRequestPermissionsResult.
                                            instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RequestCode);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            Log.i(TAG, "Cancel dialog.");

                                            if (alert != null) {
                                                alert.dismiss();
                                            }

                                            mActivity.finish();
                                            alertIsShowing = false;
                                        }
                                    });
                        }
                        alert = builder.create();
                        alert.show();
                        Log.i(TAG, "Show dialog with ok.");
                    }
                });

            }
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace()+" "+e.getMessage());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        Log.e(TAG, "onRequestPermissionsResult"+requestCode);

        // An empty results array, which the system delivers when a request is interrupted, counts
        // as not granted. Otherwise every entry must be PERMISSION_GRANTED: {GRANTED, DENIED}
        // gives false.
        boolean allGranted = results.length >= 1;

        for(int val: results) {
            allGranted = allGranted && val == PackageManager.PERMISSION_GRANTED;
        }


        if (allGranted)
        {
            Log.i(TAG, "Permission granted.");

            if (alert != null) {
                Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                alert.dismiss();
            }
        }
        else
        {
            shouldShowAlert = true;
            Log.i(TAG, "Permission NOT granted.");

            // If the system would still explain the request, the OK dialog can ask again.
            // Otherwise the system prompt may no longer appear, so the dialog points to the
            // settings screen.
            if (shouldShowRequestPermissionRationale(mActivity, permissions))
            {
                Log.i(TAG, "shouldShowRequestPermissionRationale");

                ShowAlertAllow();
            }
            else
            {
                Log.i(TAG, "not shouldShowRequestPermissionRationale");
                ShowAlertSettings();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /**
     * An overload that takes an activity and an array. It returns true as soon as any listed
     * permission would get a rationale, and false for an empty list.
     */
    public boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        boolean result = false;
        if (permissions.length < 1)
            return false;

        for(String val: permissions) {
            result = result || ActivityCompat.shouldShowRequestPermissionRationale(activity, val);
            if (result)
                return result;
        }
        return result;
    }
}
