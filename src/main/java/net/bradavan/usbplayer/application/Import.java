/*
 * Prepares a USB medium for import and deletes imported files again. preProcess checks the
 * medium's initial data against the configured device id (vid, pid and serial) and records the
 * import against the import limit. It then writes the data back and copies the USB information to
 * internal storage, returning "" on success or a localized error. deleteImportFile removes a
 * stored file together with its usb id record, its thumbnail and that thumbnail's record, and its
 * cached thumbnail, then prunes empty folders under files/.cache and files/.usbid.
 */
package net.bradavan.usbplayer.application;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import net.bradavan.usbplayer.R;

public class Import {
	/**
	 * Each step runs only when the earlier ones succeeded, and the first failure's message is
	 * returned. A false from checkAndAddImportList is reported as the import limit, with its own
	 * message when importMax is 0.
	 */
	static public String preProcess(Context context, CfgManager cfgManager, Uri uidParent) {
		String ret = "";
		InitialData initialData = InitialData.read(context, uidParent);
		if (initialData == null)
			ret = context.getString(R.string.import_error_not_use);
		else {
			if (initialData.usbId.vid != cfgManager.mUsbInformation.usbId.vid ||
					initialData.usbId.pid != cfgManager.mUsbInformation.usbId.pid ||
					!initialData.usbId.serial.equals(cfgManager.mUsbInformation.usbId.serial))
				ret = context.getString(R.string.import_error_invalid);
			else {
				if (!InitialData.checkAndAddImportList(context, initialData, cfgManager.mUsbInformation)) {
					if (cfgManager.mUsbInformation.importMax == 0)
						ret = context.getString(R.string.import_max_0);
					else
						ret = String.format(context.getString(R.string.import_max_over), cfgManager.mUsbInformation.importMax);
				} else {
					if (!InitialData.write(context, uidParent, initialData, cfgManager.getUsbContentUri(uidParent)))
						ret = context.getString(R.string.import_error_writeid);

					// The copy is skipped when writing the data back failed, so ret keeps the
					// write error.
					if (ret.equals(""))
						if (!cfgManager.copyUsbInfoToInternal(uidParent))
							ret = context.getString(R.string.import_error_copy);
				}
			}
		}
		return ret;
	}

	/**
	 * Recurses into subfolders first, then tries to delete dir itself. File.delete fails on a
	 * non-empty folder, so only folders left empty bottom-up are removed, files are never deleted,
	 * and dir goes too once empty.
	 */
	static private void deleteEmptyDirectories(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteEmptyDirectories(f);
			}
			dir.delete();
		}
	}

	static private void cleanCacheDirectory(Context context) {
		String cacheDirPath = context.getFilesDir().getPath() + "/.cache";
		File dir = new File(cacheDirPath);
		deleteEmptyDirectories(dir);
	}

	static private void cleanUsbIdDirectory(Context context) {
		String usbIdDirPath = context.getFilesDir().getPath() + "/.usbid";
		File dir = new File(usbIdDirPath);
		deleteEmptyDirectories(dir);
	}

	/**
	 * Prunes empty folders across the whole files directory, including the files directory itself
	 * if it holds nothing.
	 */
	static public void cleanEmptyDirectory(Context context) {
		String cacheDirPath = context.getFilesDir().getPath();
		File dir = new File(cacheDirPath);
		deleteEmptyDirectories(dir);
	}

	/**
	 * Returns false when the main file cannot be deleted, and then nothing else is removed.
	 * Otherwise every related delete is still attempted, and any single failure makes the result
	 * false.
	 */
	static public boolean deleteImportFile(Context context, Uri rootUri, Uri dirUri,
			 Directory.Entry targetFile, Directory.Entry thumbnailFile) {
		boolean ret = true;
		Uri target = My.findFile(context, dirUri, targetFile.mEntryName);
		if (new File(target.getPath()).delete()) {
			Uri usbIdFileUri = Directory.getInternalUsbIdFileUri(context, dirUri, targetFile);
			if (usbIdFileUri != null && My.isExists(context, usbIdFileUri))
				if (!new File(usbIdFileUri.getPath()).delete())
					ret = false;

			if (thumbnailFile != null) {
				Uri thumbnail = My.findFile(context, dirUri, thumbnailFile.mEntryName);
				if (thumbnail != null)
					if (!new File(thumbnail.getPath()).delete())
						ret = false;
				usbIdFileUri = Directory.getInternalUsbIdFileUri(context, dirUri, thumbnailFile);
				if (usbIdFileUri != null && My.isExists(context, usbIdFileUri))
					if (!new File(usbIdFileUri.getPath()).delete())
						ret = false;
			}
			// The cached thumbnail is located from the root, the folder and the raw entry name.
			Uri cacheFile = My.getThumbnailCacheFileUri(context, rootUri, dirUri,
					targetFile.mEntryName, false);
			if (cacheFile != null && My.isExists(context, cacheFile)) {
				if (!new File(cacheFile.getPath()).delete())
					ret = false;
			}
			// Pruning runs after all deletes, so folders they left empty are removed.
			cleanCacheDirectory(context);
			cleanUsbIdDirectory(context);
		} else
			ret = false;
		return ret;
	}
}
