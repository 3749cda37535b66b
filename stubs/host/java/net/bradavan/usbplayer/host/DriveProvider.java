// Stands in for the system's external-storage documents provider, serving one folder as the USB drive FFFF-ABAD.
package net.bradavan.usbplayer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Document ids are "FFFF-ABAD:" for the drive root and "FFFF-ABAD:path/inside" below it, as the
 * app's URI slicing expects. Answers query (documents and children), openFile, getType and the
 * create / rename / delete calls of DocumentsContract.
 */
public class DriveProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String UUID = "FFFF-ABAD";
    public static final String ROOT_ID = UUID + ":";

    private static final String[] DEFAULT_PROJECTION = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE };

    private File mRoot;

    /**
     * Registers the provider over folder and the mounted removable volume FFFF-ABAD.
     */
    public static DriveProvider mount(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        DriveProvider provider = Robolectric.buildContentProvider(DriveProvider.class).create(info).get();
        provider.mRoot = folder;

        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("public:" + UUID, folder, "USB drive",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true)
                        .setFsUuid(UUID)
                        .build());
        return provider;
    }

    /** The tree Uri of the drive root, as the system's tree picker returns it. */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    /** Persists read/write permission on the drive's tree, as CfgManager.checkActivityResult does. */
    public static void persist(Context context) {
        context.getContentResolver().takePersistableUriPermission(treeUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Attaches a USB device with the given ids (serial may be null); the caller decides the
     * product id. Each call adds another device.
     */
    public static UsbDevice attachUsbDevice(int vendorId, int productId, final String serial) {
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        String name = String.format("/dev/bus/usb/001/%03d", usbManager.getDeviceList().size() + 2);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0,
                "Maker", "Drive", "1.0", new UsbConfiguration[0], serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileFor(String documentId) {
        return new File(mRoot, documentId.substring(ROOT_ID.length()));
    }

    private static String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static Uri documentUri(Uri base, String documentId) {
        if (DocumentsContract.isTreeUri(base)) {
            return DocumentsContract.buildDocumentUriUsingTree(base, documentId);
        }
        return DocumentsContract.buildDocumentUri(AUTHORITY, documentId);
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(lastDot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    private void addRow(MatrixCursor cursor, String[] projection, String documentId, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            switch (column) {
                case Document.COLUMN_DOCUMENT_ID:
                    row.add(documentId);
                    break;
                case Document.COLUMN_MIME_TYPE:
                    row.add(mimeType(file));
                    break;
                case Document.COLUMN_DISPLAY_NAME:
                    row.add(file.getName());
                    break;
                case Document.COLUMN_LAST_MODIFIED:
                    row.add(file.lastModified());
                    break;
                case Document.COLUMN_FLAGS:
                    // Write, delete and rename are offered on every row here, and create on every
                    // folder, whatever the file's write access; the system's external-storage
                    // provider offers them only for files it can write.
                    int flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | Document.FLAG_SUPPORTS_RENAME;
                    if (file.isDirectory()) {
                        flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
                    }
                    row.add(flags);
                    break;
                case Document.COLUMN_SIZE:
                    row.add(file.isDirectory() ? 0 : file.length());
                    break;
                default:
                    row.add(null);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = fileFor(documentId);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(cursor, projection, childId(documentId, child.getName()), child);
                }
            }
        } else if (file.exists()) {
            // A missing document gives an empty cursor here, whereas the system provider throws
            // FileNotFoundException for it.
            addRow(cursor, projection, documentId, file);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileFor(DocumentsContract.getDocumentId(uri));
        return file.exists() ? mimeType(file) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = fileFor(documentId);
        if (!file.exists()) {
            // The system provider opens only documents that exist.
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri", Uri.class);
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = fileFor(documentId);
        Bundle out = new Bundle();
        try {
            switch (method) {
                case "android:createDocument": {
                    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                    File created = new File(file, name);
                    // If the name already exists, createNewFile or mkdir returns false and the
                    // call fails here, while the system provider creates the document under a new
                    // unique name instead.
                    boolean done = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? created.mkdir() : created.createNewFile();
                    if (!done) {
                        throw new IllegalStateException("Failed to create " + created);
                    }
                    out.putParcelable("uri", documentUri(uri, childId(documentId, name)));
                    break;
                }
                case "android:renameDocument": {
                    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                    File renamed = new File(file.getParentFile(), name);
                    if (!file.renameTo(renamed)) {
                        throw new IllegalStateException("Failed to rename " + file + " to " + renamed);
                    }
                    int slash = documentId.lastIndexOf('/');
                    String parentId = slash >= 0 ? documentId.substring(0, slash) : ROOT_ID;
                    out.putParcelable("uri", documentUri(uri, childId(parentId, name)));
                    break;
                }
                case "android:deleteDocument":
                    if (!delete(file)) {
                        throw new IllegalStateException("Failed to delete " + file);
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("Method not supported " + method);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
