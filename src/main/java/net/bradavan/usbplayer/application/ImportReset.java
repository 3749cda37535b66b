/*
 * Resets what was imported from the current USB drive. After a confirmation dialog and the USB
 * access check, it walks the app's internal files directory and deletes imported files whose
 * stored USB id matches the drive. It then removes the drive's .usbinformation file and, when this
 * device is registered on the drive, drops that registration. A result dialog follows, and the
 * caller's callback runs when that dialog is dismissed.
 */
package net.bradavan.usbplayer.application;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import net.bradavan.usbplayer.R;

public class ImportReset
{
    /**
     * Nothing is deleted unless the user picks Yes; No closes the dialog without calling the
     * callback.
     */
    public static void click(FragmentActivity activity, CfgManager cfgManager, int requestCode, final MyCallback callback)
    {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.menu_import_reset))
                .setMessage(activity.getString(R.string.import_reset_confirm))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        start(activity, cfgManager, requestCode, callback);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    public static void start(FragmentActivity activity, CfgManager cfgManager, int requestCode, final MyCallback callback)
    {
        My.checkUsbAccess(activity, cfgManager, requestCode, new MyCallback() {
            @Override
            public void call()
            {
                // Registration is checked before any deletion, so deleteImportInfo is called only
                // for a device listed on the drive.
                boolean importDone = InitialData.checkImportInfo(activity, cfgManager);
                String usbId = My.getUsbIdString(cfgManager.mUsbInformation.usbId);

                // Files deleted and registration handled gives import_reset_complete; files
                // deleted but registration not removed gives import_reset_err_id; a failure while
                // deleting files gives import_reset_error and leaves the registration alone.
                String message;
                if (deleteFileFromInternal(activity, usbId)) {
                    if (importDone) {
                        if (InitialData.deleteImportInfo(activity, cfgManager)) {
                            message = activity.getString(R.string.import_reset_complete);
                        } else {
                            message = activity.getString(R.string.import_reset_err_id);
                        }
                    } else {
                        message = activity.getString(R.string.import_reset_complete);
                    }
                } else {
                    message = activity.getString(R.string.import_reset_error);
                }

                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.menu_import_reset))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Running on dismiss rather than on OK means the callback also
                                // runs when the dialog is closed another way.
                                if (callback != null) callback.call();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Recursive worker: a non-thumbnail file is deleted with its thumbnail only when its internal
     * USB id file holds usbId, and files without an id file are kept. Directories are looked up by
     * name and descended into. The first failed deletion stops the loop and returns false, leaving
     * later entries unvisited.
     */
    private static boolean deleteFileFromInternalSub(Context context, Uri mUriTop, Uri uri, String usbId)
    {
        boolean ok = true;

        ArrayList<Directory.Entry> entryList = Directory.getDirectoryEntries(context, uri, null, false, false);

        for (int i = 0; i < entryList.size(); i++)
        {
            if (!ok) break;

            Directory.Entry childEntry = entryList.get(i);
            Uri childUri = null;

            if (!childEntry.mIsDirectory)
            {
                // Thumbnails are skipped here because they are deleted together with their main
                // file.
                if (! My.isThumbnail(childEntry.mDecodedName))
                {
                    Directory.Entry thumbnailEntry = Directory.getThumbnailFile(entryList, childEntry);
                    Uri idFileUri = Directory.getInternalUsbIdFileUri(context, uri, childEntry);
                    if (idFileUri != null)
                    {
                        String usbIdString = Directory.readUsbId(idFileUri);
                        if (usbIdString.equals(usbId)) {
                            ok = Import.deleteImportFile(context, mUriTop, uri, childEntry, thumbnailEntry);
                        }
                    }
                }
            }
            else
            {
                childUri = My.findFile(context, uri, childEntry.mEntryName);
            }

            if (ok && childUri != null)
            {
                ok = deleteFileFromInternalSub(context, mUriTop, childUri, usbId);
            }
        }
        return ok;
    }

    /**
     * The .usbinformation file is deleted only if every matching file went; if that file is absent
     * the result stays true. Empty directories are cleaned even after a failure.
     */
    private static boolean deleteFileFromInternal(Context context, String usbId)
    {
        Uri mUriTop = Uri.fromFile(context.getFilesDir());
        boolean ok = deleteFileFromInternalSub(context, mUriTop, mUriTop, usbId);

        if (ok)
        {
            Uri importInfoUri = null;
            Uri cfgUri = My.findFile(context, mUriTop, ".cfg");
            if (cfgUri != null) importInfoUri = My.findFile(context, cfgUri, usbId + ".usbinformation");
            if (importInfoUri != null) {
                String fullPath = importInfoUri.getPath();
                if (fullPath != null) {
                    File file = new File(fullPath);
                    ok = file.delete();
                }
            }
        }
        Import.cleanEmptyDirectory(context);
        return ok;
    }
}
