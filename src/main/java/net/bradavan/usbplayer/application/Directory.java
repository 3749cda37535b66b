/*
 * Lists the children of a folder reached either through the Storage Access Framework (content
 * scheme) or as a plain path (file scheme), and turns each child into an Entry with its raw name,
 * decoded display name, id, date, size and folder flag. Names of the form ".-<hex>..." are decoded
 * with a key. For content folders the key is the static mDecodedKey, which the listing methods set
 * just before they decode. For file folders the key is looked up per file, through a usb id record
 * mirrored under files/.usbid and a matching .usbinformation file under files/.cfg. Listings are
 * filtered by the comma-separated enabled_exts resource and, optionally, by whether a subfolder
 * holds any enabled file at any depth; counting, thumbnail pairing and image sorting all build on
 * that listing.
 */
package net.bradavan.usbplayer.application;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.bradavan.usbplayer.R;

public class Directory {
	/**
	 * Shared key read by getDecodedName. Each content-scheme call of getDirectoryEntries or
	 * isEnabledFolder overwrites it, so a decode uses whatever key the latest such call passed;
	 * null leaves names undecoded.
	 */
	public static byte[] mDecodedKey = null;

	/**
	 * A name is hidden when it starts with a dot, unless it starts with ".-" followed by a decimal
	 * digit, so ".nomedia" is hidden and ".-3ab.jpg" is shown. An exception from substring or
	 * charAt, as for "", "." or ".-", also counts as hidden.
	 */
	static private boolean isHiddenFile(String name) {
		try {
			if (name.substring(0, 1).equals("."))
				if (!name.substring(0, 2).equals(".-") || !Character.isDigit(name.charAt(2)))
					return true;
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the decodable part of a name, or "" when there is none. The name must be longer than
	 * four characters, start with ".-" and have a hex digit third; the ".-" is dropped, so
	 * ".-1abc.jpg" gives "1abc.jpg". A name whose extension is ".thumbnail" in any case, such as
	 * ".-1abc.THUMBNAIL", gives "" and is never decoded.
	 */
	static private String checkDecodeName(String name) {
		String checkName = "";
		try {
			if (name.length() > 4 && name.substring(0, 1).equals(".") && name.substring(0, 2).equals(".-")
					&& Character.digit(name.charAt(2), 16) >= 0) {
				checkName = name.substring(2);
				int pos = checkName.lastIndexOf(".");
				String ext = "";
				if (pos >= 0)
					ext = checkName.substring(pos).toLowerCase();
				if (ext.equals(".thumbnail"))
					checkName = "";
			}
		} catch (Exception e) {
			checkName = "";
		}
		return checkName;
	}

	/**
	 * Content-scheme decode: with no key set, or when checkDecodeName gives "", the raw name is
	 * returned; an exception from NameScramble.JieMi also falls back to the raw name.
	 */
	static private String getDecodedName(String name) {
		String decodedName = name;
		if (mDecodedKey != null) {
			try {
				String readyDecode = checkDecodeName(name);
				if (!readyDecode.equals(""))
					decodedName = NameScramble.JieMi(readyDecode, mDecodedKey);
			} catch (Exception e) {
				decodedName = name;
			}
		}
		return decodedName;
	}

	/**
	 * Internal-storage variant: the key comes from the per-file usb id record under usbIdDirUri,
	 * not from mDecodedKey.
	 */
	static private String getInternalDecodedName(Context context, Uri usbIdDirUri, String name) {
		// The usb id record has the same raw name as the entry; if the record, its id or the
		// matching key is missing, the raw name is kept.
		String decodedName = name;
		try {
			String readyDecode = checkDecodeName(name);
			if (!readyDecode.equals("")) {
				Uri imf = My.findFile(context, usbIdDirUri, name);
				if (imf != null) {
					byte[] decodedKey = getInternalDecodedKey(context, imf);
					if (decodedKey != null)
						decodedName = NameScramble.JieMi(readyDecode, decodedKey);
				}
			}
		} catch (Exception e) {
			decodedName = name;
		}
		return decodedName;
	}

	/**
	 * Reads the whole record at a file-scheme Uri as UTF-8 text, sizing the buffer from
	 * available() and doing one read. It returns "" when the file is missing or unreadable, so
	 * callers test for an empty id.
	 */
	static public String readUsbId(Uri uid) {
		String ret = "";
		FileInputStream fis = null;
		try {
			File file = new File(uid.getPath());
			fis = new FileInputStream(file);
			int fl = fis.available();
			byte[] buf = new byte[fl];
			fis.read(buf);
			ret = new String(buf, 0, fl, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Resolves a usb id record to a key: the id text names <files dir>/.cfg/<id>.usbinformation,
	 * which UsbInformation parses. Null is returned when the id is empty or that file cannot be
	 * read.
	 */
	static private byte[] getInternalDecodedKey(Context context, Uri imf) {
		byte[] ret = null;
		String uid = readUsbId(imf);
		if (!uid.equals("")) {
			Uri cfgDir = My.findFile(context, Uri.fromFile(context.getFilesDir()), ".cfg");
			Uri imfUri = My.findFile(context, cfgDir, uid + ".usbinformation");
			UsbInformation usbInformation = new UsbInformation();
			if (usbInformation.readUsbInfoFile(context, imfUri))
				ret = usbInformation.decodedKey;
		}
		return ret;
	}

	/**
	 * Same lookup as getInternalDecodedKey, but returns the whole parsed UsbInformation with
	 * lastModified set from the .usbinformation file's timestamp, or null on an empty id or a
	 * failed read.
	 */
	static public UsbInformation getInternalUsbInformation(Context context, Uri imf) {
		UsbInformation ret = null;
		String uid = readUsbId(imf);
		if (!uid.equals("")) {
			Uri cfgDir = My.findFile(context, Uri.fromFile(context.getFilesDir()), ".cfg");
			Uri imfUri = My.findFile(context, cfgDir, uid + ".usbinformation");
			UsbInformation usbInformation = new UsbInformation();
			if (usbInformation.readUsbInfoFile(context, imfUri)) {
				ret = usbInformation;
				usbInformation.lastModified = new File(imfUri.getPath()).lastModified();
			}
		}
		return ret;
	}

	/**
	 * Finds the usb id record for a file under the files directory by mirroring its folder path
	 * under files/.usbid. With files dir /x/files and directory /x/files/a/b, the record for
	 * "c.jpg" is looked up in /x/files/.usbid/a/b. The directory path must start with the files
	 * dir path for the substring to line up. Directories have no record and give null.
	 */
	static public Uri getInternalUsbIdFileUri(Context context, Uri directoryUri, Directory.Entry documentFile) {
		Uri usbIdFileUri = null;
		if (!documentFile.mIsDirectory) {
			// usbIdDirPath = files/.usbid/xxxxxxxx/aaaa
			String usbIdDirPath = context.getFilesDir().getPath() + "/.usbid";
			String dpath = directoryUri.getPath();
			String appendPath = dpath.substring(context.getFilesDir().getPath().length());
			usbIdDirPath += appendPath;
			usbIdFileUri = My.findFile(context, Uri.fromFile(new File(usbIdDirPath)), documentFile.mEntryName);
		}
		return usbIdFileUri;
	}

	static public Uri getSlideShowFileUri(Context context) {
		// <files dir>/.slideshowlist

		Uri slideShowFileUri = Uri.fromFile(context.getFilesDir());
		if (slideShowFileUri != null) {
			slideShowFileUri = My.withAppendPath(slideShowFileUri, ".slideshowlist");
		}
		return slideShowFileUri;
	}

	static public Uri getImageShowCacheFileUri(Context context) {
		// <cache dir>/imageshow.tmp

		Uri fileUri = Uri.fromFile(context.getCacheDir());
		fileUri = My.withAppendPath(fileUri, "imageshow.tmp");
		return fileUri;
	}

	/**
	 * Compares the text after the last dot, lowercased, with each entry of ss exactly, so entries
	 * must be lowercase and have no dot. "Clip.MP4" matches {"mp4"}; a name with no dot never
	 * matches.
	 */
	static public boolean checkExt(String name, String[] ss) {
		boolean checkFlag = false;
		int pos = name.lastIndexOf(".");
		if (pos != -1) {
			String ext = name.substring(pos + 1).toLowerCase();
			for (int i = 0; i < ss.length; i++) {
				if (ext.equals(ss[i])) {
					checkFlag = true;
					break;
				}
			}
		}
		return checkFlag;
	}

	/**
	 * One listed child. mEntryName is the name on storage and mDecodedName the display name, equal
	 * to mEntryName when nothing is decoded. mDocId is the provider document id for content
	 * folders and "" for file folders.
	 */
	static public class Entry {
		public String mEntryName, mDecodedName, mDocId;
		public boolean mIsDirectory;
		public long mLastModified, mSize;
	}

	/**
	 * With showAllType, every child is kept, hidden ones included. Otherwise hidden names are
	 * dropped, folders are kept only if enabled, and files only if their decoded name has an
	 * enabled extension. checkEnabledFolder turns on the recursive folder test; when it is false,
	 * every folder counts as enabled. Returns null when a content Uri has no document id, and an
	 * empty list for a failed query or another scheme.
	 */
	static public ArrayList<Entry> getDirectoryEntries(Context context, Uri directoryUri, byte[] decodedKey,
			boolean showAllType, boolean checkEnabledFolder) {
		ArrayList<Entry> documents = new ArrayList<Entry>();
		String[] enabledExts = context.getString(R.string.enabled_exts).split(",");
		String scheme = directoryUri.getScheme();
		if ("content".equals(scheme)) {
			// Set before the loop because getDecodedName reads this static, not the decodedKey
			// parameter.
			Directory.mDecodedKey = decodedKey;
			final ContentResolver resolver = context.getContentResolver();
			String directoryId = null;
			try {
				// A Uri that is not a document or tree Uri throws here, and the listing ends with
				// null instead of an empty list.
				directoryId = DocumentsContract.getDocumentId(directoryUri);
			} catch (Exception e) {
				return null;
			}
			final Uri documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(directoryUri, directoryId);
			final String[] columns = { DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
					DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE };
			Cursor c = null;
			try {
				c = resolver.query(documentUri, columns, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (c != null) {
				try {
					while (c.moveToNext()) {
						final String name = c.getString(0);
						if (showAllType || !isHiddenFile(name)) {
							final Entry document = new Entry();
							document.mEntryName = name;
							// Files are matched on the decoded name, so a scrambled ".-..." file
							// is kept when its decoded name ends in an enabled extension.
							document.mDecodedName = getDecodedName(name);
							document.mDocId = c.getString(1);
							document.mLastModified = c.getLong(2);
							document.mIsDirectory = DocumentsContract.Document.MIME_TYPE_DIR
									.equals(c.getString(3));
							document.mSize = c.getLong(4);

							boolean enabledFolder = true;
							if (document.mIsDirectory && checkEnabledFolder) {
								Uri sub = My.findFile(context, directoryUri, document.mEntryName);
								// If the subfolder cannot be found, enabledFolder stays true and
								// the folder is listed.
								if (sub != null)
									enabledFolder = isEnabledFolder(context, sub, decodedKey, enabledExts);
							}

							if (showAllType
									|| (document.mIsDirectory && enabledFolder)
									|| (!document.mIsDirectory && checkExt(document.mDecodedName, enabledExts)))
								documents.add(document);
						}
					}
				} finally {
					// Closed in finally, so the cursor is released even when a getter throws
					// mid-loop.
					closeQuietly(c);
				}
			}
		} else if ("file".equals(scheme)) {
			// usbIdDirPath = files/.usbid/xxxxxxxx/aaaa
			String usbIdDirPath = context.getFilesDir().getPath() + "/.usbid";
			String dpath = directoryUri.getPath();
			String appendPath = dpath.substring(context.getFilesDir().getPath().length());
			usbIdDirPath += appendPath;
			// Each file's key comes from its own record in this mirrored folder; files here never
			// use mDecodedKey.
			Uri usbIdDirUri = Uri.fromFile(new File(usbIdDirPath));

			File directory = new File(directoryUri.getPath());
			File[] files = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				final String name = files[i].getName();
				if (showAllType || !isHiddenFile(name)) {
					final Entry document = new Entry();
					document.mEntryName = name;
					document.mDecodedName = getInternalDecodedName(context, usbIdDirUri, name);
					// File entries have no provider id, so mDocId is set to "" instead of being
					// left null.
					document.mDocId = "";
					document.mLastModified = files[i].lastModified();
					document.mIsDirectory = files[i].isDirectory();
					document.mSize = files[i].length();

					boolean enabledFolder = true;
					if (document.mIsDirectory && checkEnabledFolder) {
						Uri sub = My.findFile(context, directoryUri, document.mEntryName);
						enabledFolder = isEnabledFolder(context, sub, decodedKey, enabledExts);
					}

					if (showAllType || (document.mIsDirectory && enabledFolder)
							|| (!document.mIsDirectory && checkExt(document.mDecodedName, enabledExts)))
						documents.add(document);
				}
			}
		}
		return documents;
	}

	/**
	 * Counts every child, hidden and disabled ones included, with no filtering or decoding.
	 * Returns 0 when the content Uri has no document id or the query fails.
	 */
	static public int getFileCount(Context context, Uri directoryUri) {
		int fcount = 0;
		String scheme = directoryUri.getScheme();
		if ("content".equals(scheme)) {
			final ContentResolver resolver = context.getContentResolver();
			String directoryId = null;
			try {
				directoryId = DocumentsContract.getDocumentId(directoryUri);
			} catch (Exception e) {
				return fcount;
			}
			final Uri documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(directoryUri, directoryId);
			final String[] columns = { DocumentsContract.Document.COLUMN_DOCUMENT_ID };
			Cursor c = null;
			try {
				c = resolver.query(documentUri, columns, null, null, null);
				while (c != null && c.moveToNext()) {
					fcount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(c);
			}
		} else if ("file".equals(scheme)) {
			File directory = new File(directoryUri.getPath());
			File[] files = directory.listFiles();
			fcount = files.length;
		}
		return fcount;
	}

	/**
	 * Each non-thumbnail file adds one. Each folder adds one, plus its own count when
	 * countSubDirectory is set. A folder holding a.jpg and sub/ with b.mp4, both enabled types,
	 * gives 2 without recursion and 3 with it. Any exception, a null listing included, stops
	 * counting and returns the total reached so far.
	 */
	static public int getEnabledFileCount(Context context, Uri directoryUri, byte[] decodedKey,
			boolean countSubDirectory, boolean checkEnabledFolder) {
		int c = 0;
		try {
			ArrayList<Directory.Entry> documents = getDirectoryEntries(context, directoryUri, decodedKey, false,
					checkEnabledFolder);
			for (int i = 0; i < documents.size(); i++) {
				Directory.Entry e = documents.get(i);
				if (!e.mIsDirectory) {
					if (!My.isThumbnail(e.mDecodedName))
						c++;
				} else {
					c++;
					if (countSubDirectory) {
						// Subfolders are addressed by appending the raw entry name, whereas
						// getDirectoryEntries finds them through My.findFile.
						Uri sub = My.withAppendPath(directoryUri, e.mEntryName);
						c += getEnabledFileCount(context, sub, decodedKey, countSubDirectory, checkEnabledFolder);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Depth-first search for any non-hidden file whose decoded name has an enabled extension.
	 * Empty folders, and folders holding only hidden names or other extensions, give false.
	 */
	static private boolean isEnabledFolder(Context context, Uri directoryUri, byte[] decodedKey, String[] enabledExts) {
		boolean enabledFolder = false;
		String scheme = directoryUri.getScheme();
		if ("content".equals(scheme)) {
			// Set for getDecodedName below, as in getDirectoryEntries.
			Directory.mDecodedKey = decodedKey;
			final ContentResolver resolver = context.getContentResolver();
			String directoryId = null;
			try {
				directoryId = DocumentsContract.getDocumentId(directoryUri);
			} catch (Exception e) {
				return false;
			}
			final Uri documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(directoryUri, directoryId);
			final String[] columns = { DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_MIME_TYPE };
			Cursor c = null;
			try {
				c = resolver.query(documentUri, columns, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (c != null) {
				try {
					// The !enabledFolder test ends the scan at the first match, including one
					// found inside a subfolder.
					while (c.moveToNext() && !enabledFolder) {
						final String name = c.getString(0);
						if (!isHiddenFile(name)) {
							String decodedName = getDecodedName(name);
							final boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR
									.equals(c.getString(1));
							if (isDirectory) {
								Uri sub = My.findFile(context, directoryUri, name);
								enabledFolder = isEnabledFolder(context, sub, decodedKey, enabledExts);
							} else {
								if (checkExt(decodedName, enabledExts))
									enabledFolder = true;
							}
						}
					}
				} finally {
					closeQuietly(c);
				}
			}
		} else if ("file".equals(scheme)) {
			// usbIdDirPath = files/.usbid/xxxxxxxx/aaaa
			String usbIdDirPath = context.getFilesDir().getPath() + "/.usbid";
			String dpath = directoryUri.getPath();
			String appendPath = dpath.substring(context.getFilesDir().getPath().length());
			usbIdDirPath += appendPath;
			Uri usbIdDirUri = Uri.fromFile(new File(usbIdDirPath));

			File directory = new File(directoryUri.getPath());
			File[] files = directory.listFiles();
			for (int i = 0; i < files.length && !enabledFolder; i++) {
				final String name = files[i].getName();
				if (!isHiddenFile(name)) {
					// Each name is decoded with its own per-file key, as in the file branch of
					// getDirectoryEntries.
					String decodedName = getInternalDecodedName(context, usbIdDirUri, name);
					final boolean isDirectory = files[i].isDirectory();
					if (isDirectory) {
						Uri sub = My.findFile(context, directoryUri, name);
						enabledFolder = isEnabledFolder(context, sub, decodedKey, enabledExts);
					} else {
						if (checkExt(decodedName, enabledExts))
							enabledFolder = true;
					}
				}
			}
		}
		return enabledFolder;
	}

	/**
	 * Runtime exceptions from close are rethrown; only checked exceptions are swallowed.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException rethrown) {
				throw rethrown;
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Pairs a movie or audio entry with the first entry in the list named "<decoded
	 * name>.thumbnail", ignoring case, so "Song.MP3" pairs with "song.mp3.thumbnail". Folders,
	 * other types and a missing match give null.
	 */
	static public Directory.Entry getThumbnailFile(ArrayList<Directory.Entry> documents, Directory.Entry document) {
		Directory.Entry thumbnailDocument = null;
		if (!document.mIsDirectory && (My.isMovie(document.mDecodedName) || My.isAudio(document.mDecodedName))) {
			String thumbnailName = document.mDecodedName.toLowerCase() + ".thumbnail";
			for (int i = 0; i < documents.size(); i++) {
				Directory.Entry thumbnailFile = documents.get(i);
				if (thumbnailFile.mDecodedName.toLowerCase().equals(thumbnailName)) {
					thumbnailDocument = thumbnailFile;
					break;
				}
			}
		}
		return thumbnailDocument;
	}

	/**
	 * The string is the whole percent-encoded Uri, so three forms are tested: a path ending in
	 * "/dcim", a tree id ending in encoded ":" then "dcim" such as "primary%3ADCIM", and encoded
	 * ":dcim/" anywhere, as for a Uri below that folder. Lowercasing first lets DCIM and dcim both
	 * match.
	 */
	static private boolean myIsUsbDcim(Uri dir) {
		// true when the URI points at (or into) a "dcim" folder
		boolean ret = false;
		String adir = dir.toString().toLowerCase();
		if (adir.substring(adir.length() - 5).equals("/dcim"))
			ret = true;
		String dir2 = (Uri.encode(":") + "dcim").toLowerCase();
		if (adir.substring(adir.length() - 7).equals(dir2))
			ret = true;
		dir2 = (Uri.encode(":") + "dcim" + Uri.encode("/")).toLowerCase();
		if (adir.contains(dir2))
			ret = true;
		return ret;
	}

	/**
	 * For content folders, entries are sorted descending by decoded name inside a DCIM folder and
	 * ascending elsewhere; for file folders, newest modification time comes first. The whole
	 * listing is sorted before folders and non-images are dropped, and the filter keeps that
	 * order. A null listing gives an empty list.
	 */
	static public ArrayList<Entry> getImageDocumentFiles(Context context, Uri directoryUri, byte[] decodedKey) {
		ArrayList<Directory.Entry> imageDocuments = new ArrayList<Directory.Entry>();
		ArrayList<Directory.Entry> documents = getDirectoryEntries(context, directoryUri, decodedKey, false, false);
		if (documents != null) {
			if ("content".equals(directoryUri.getScheme())) {
				if (myIsUsbDcim(directoryUri))
					Collections.sort(documents, new Comparator<Directory.Entry>() {
						public int compare(Entry o1, Entry o2) {
							return o2.mDecodedName.compareTo(o1.mDecodedName);
						}
					});
				else
					Collections.sort(documents, new Comparator<Directory.Entry>() {
						public int compare(Entry o1, Entry o2) {
							return o1.mDecodedName.compareTo(o2.mDecodedName);
						}
					});
			} else
				Collections.sort(documents, new Comparator<Directory.Entry>() {
					public int compare(Entry o1, Entry o2) {
						if (o1.mLastModified < o2.mLastModified)
							return 1;
						else if (o1.mLastModified > o2.mLastModified)
							return -1;
						else
							return 0;
					}
				});
			for (int i = 0; i < documents.size(); i++) {
				Directory.Entry document = documents.get(i);
				if (!document.mIsDirectory && My.isImage(document.mDecodedName))
					imageDocuments.add(document);
			}
		}
		return imageDocuments;
	}
}
