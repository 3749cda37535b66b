/*
 * Starts the image slideshow, either from a local folder kept in settings or from the USB drive
 * after the access check.
 */
package net.bradavan.usbplayer.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.imageshow.ImageSlideShowActivity;

public class SlideShow
{
    /**
     * A saved folder with a file scheme means a local copy is used: the image list cache is built
     * from internal DCIM, and the slideshow starts if the result is -1 or more. Any other saved
     * value, including a missing one, or a result below -1, falls through to the USB path.
     */
    public static void click(Context context, CfgManager cfgManager, int requestCode)
    {
        boolean backupFolderUse = false;
        SharedPreferences settings = context.getSharedPreferences("MenuSlideShowSetting", Context.MODE_PRIVATE);
        String folderUri = settings.getString("currentUriString", "");
        Uri sourceUri = Uri.parse(folderUri);
        String scheme = sourceUri.getScheme();
        if ("file".equals(scheme))
        {
            backupFolderUse = true;
        }

        if (backupFolderUse)
        {
            String sourceFilesCachePath = Directory.getImageShowCacheFileUri(context).getPath();
            int ret = ImageSlideShowActivity.createImageListCacheFileForInternalDCIM(context, sourceFilesCachePath);
            if (ret >= -1)
            {
                ImageSlideShowActivity.intentTo(context, sourceFilesCachePath, ret, "", "");
                return;
            }
        }

        My.checkUsbAccess(context, cfgManager, requestCode, new MyCallback() {
            @Override
            public void call() {

                Uri rootUri = cfgManager.getPersistedUsbRoot();
                String sourceFilesCachePath = Directory.getImageShowCacheFileUri(context).getPath();
                byte[] key = cfgManager.mUsbInformation.decodedKey;
                String contentFolder = cfgManager.mUsbInformation.contentFolder;
                // The list is built from the persisted USB root using the drive's decoded key and
                // content folder; a result below -1 shows the file-not-found dialog instead of
                // starting the slideshow.
                int ret = ImageSlideShowActivity.createImageListCacheFile(context, sourceFilesCachePath, rootUri, key, contentFolder);
                if (ret < -1)
                {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.file_not_found))
                            .setMessage(context.getString(R.string.need_picture_backup))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
                else
                {
                    ImageSlideShowActivity.intentTo(context, sourceFilesCachePath, ret, "", "");
                }
            }
        });
    }
}
