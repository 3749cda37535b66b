/*
 * Starts a DCIM backup once the user confirms. It runs the storage permission and USB access
 * checks first, then opens BackupDcimActivity with the persisted USB root and the decoded key.
 */
package net.bradavan.usbplayer.application;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.activities.BackupDcimActivity;

public class BackupDcim {


    public static void click(FragmentActivity activity, int preRequestCode, int afterRequestCode) {
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.backup_confirm))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        start(activity, preRequestCode, afterRequestCode);
                    }
                })
                .setNegativeButton(android.R.string.no, null).create().show();
    }

    public static void start(FragmentActivity activity, int preRequestCode, int afterRequestCode) {
        CfgManager cfgManager = new CfgManager(activity);
        // Returns early when My.checkReadExternalStoragePermission returns false. preRequestCode
        // goes to this check and to My.checkUsbAccess, while afterRequestCode goes only to the
        // launched activity.
        if (!My.checkReadExternalStoragePermission(activity, preRequestCode)) {
            return;
        }

        My.checkUsbAccess(activity, cfgManager, preRequestCode, new MyCallback() {
            @Override
            public void call() {
                Uri driveRootUri = cfgManager.getPersistedUsbRoot();
                // Nothing is opened when no USB root has been persisted.
                if (driveRootUri != null) {
                    BackupDcimActivity.intentTo(activity, driveRootUri, cfgManager.mUsbInformation.decodedKey, afterRequestCode);
                }
            }
        });
    }
}
