/*
 * Holds one row of the file list: the listed entry, its paired thumbnail entry if any, USB, DCIM
 * and imported flags, and display text, with the strings empty and the thumbnail bitmap null at
 * construction.
 */
package net.bradavan.usbplayer.application;

import android.graphics.Bitmap;

public class FileListItem {
	public Directory.Entry mDocumentFile;
	public Directory.Entry mThumbnailFile;
	public boolean mIsUsb;
	public boolean mIsUsbDcim;
	public boolean mImported;
	public String mFname;
	public String mInfo;
	public boolean mThumbnailCheck;
	public Bitmap mThumbnailBitmap;

	public FileListItem(Directory.Entry documentFile, Directory.Entry thumbnailFile, boolean _isUsb, boolean _isUsbDcim, boolean _imported) {
		mDocumentFile = documentFile;
		mThumbnailFile = thumbnailFile;
		mFname = "";
		mInfo = "";
		mThumbnailCheck = false;
		mThumbnailBitmap= null;
		mIsUsb = _isUsb;
		mIsUsbDcim = _isUsbDcim;
		mImported = _imported;
	}
}
