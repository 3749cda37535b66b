package net.bradavan.usbplayer.application;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.bradavan.usbplayer.R;

/**
 * Stateless holder: every member is static, so callers use it as My.method(...) without an
 * instance; persistent state lives in CfgManager, Password and the "MainSetting" preferences.
 */
public class My {
    /**
     * Codes 1 to 15, each with its own value, passed around as the mode of a USB action or as
     * request codes. Within this class only REQUEST_MENU_USB_MY_PICTURE changes behaviour, adding
     * the DCIM check in usbConfigUpdate.
     */
    public static final int REQUEST_MENU_USB_MY_PICTURE = 1;
    public static final int REQUEST_MENU_USB_CONTENT = 2;
    public static final int REQUEST_MENU_INTERNAL = 3;
    public static final int REQUEST_MENU_BACKUP_DCIM = 4;
    public static final int REQUEST_MENU_SLIDESHOW = 5;
    public static final int REQUEST_MENU_SETTING = 6;
    public static final int REQUEST_MENU_IMPORT_RESET = 7;
    public static final int BACKUP_DCIM_FROM_FILELIST = 8;
    public static final int MENU_STORAGE_SETTINGS = 9;
    public static final int REQUEST_MENU_USB_CHECK = 10;
    public static final int REQUEST_MENU_CHANGE_PASSWORD = 11;
    public static final int REQUEST_NEED_USB_DISK = 12;
    public static final int REQUEST_START_VIDEO = 13;
    public static final int REQUEST_MENU_HOME = 14;
    public static final int REQUEST_MENU_GUIDE = 15;


    /**
     * Takes the extension from the last dot and compares it case-insensitively. "IMG.JPG" matches,
     * but "a.jpg.thumbnail" yields ".thumbnail" and does not; a name without a dot is never an
     * image.
     */
    public static boolean isImage(String fname) {
        int lastDot = fname.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fname.substring(lastDot).toLowerCase();
            if (ext.equals(".jpg") || ext.equals(".png")
                    || ext.equals(".gif")) {
                return true;
            }
            // HEIC counts only on API 28 and later, where the ImageDecoder path of
            // myCreateThumbnailBitmap and getBitmap can be taken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ext.equals(".heic")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same last-dot, case-insensitive extension test as isImage, limited to ".gif".
     */
    public static boolean isGif(String fname) {
        int lastDot = fname.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fname.substring(lastDot).toLowerCase();
            if (ext.equals(".gif")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches ".heic" on any API level, unlike isImage; myCreateThumbnailBitmap uses it to choose
     * ImageDecoder on API 28.
     */
    public static boolean isHeic(String fname) {
        int lastDot = fname.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fname.substring(lastDot).toLowerCase();
            if (ext.equals(".heic")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Last-dot, case-insensitive test for ".pdf"; a name such as "doc.pdf.bak" does not match
     * because only the final extension counts.
     */
    public static boolean isPdf(String fname) {
        int lastDot = fname.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fname.substring(lastDot).toLowerCase();
            if (ext.equals(".pdf")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only ".mp3" counts as audio; other audio extensions return false.
     */
    public static boolean isAudio(String fname) {
        int lastDot = fname.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fname.substring(lastDot).toLowerCase();
            if (ext.equals(".mp3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only ".mp4" and ".mov" count as movies; any other video extension returns false.
     */
    public static boolean isMovie(String fname) {
        int lastDot = fname.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fname.substring(lastDot).toLowerCase();
            if (ext.equals(".mp4") || ext.equals(".mov")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches names whose final extension is ".usbinformation", in any letter case.
     */
    public static boolean isUsbInformation(String fname) {
        int lastDot = fname.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fname.substring(lastDot).toLowerCase();
            if (ext.equals(".usbinformation")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the ".thumbnail" suffix that getThumbnailCacheFileUri appends, which lets
     * getImageThumbnail read such cache files without unscrambling them.
     */
    public static boolean isThumbnail(String fname) {
        int lastDot = fname.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fname.substring(lastDot).toLowerCase();
            if (ext.equals(".thumbnail")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grabs the frame at the midpoint of the clip and center-crops it to 96x96. Every exception is
     * swallowed, so the result is null when the source cannot be opened, reports no duration or
     * yields no frame.
     */
    public static Bitmap getMovieThumbnail(Context context, Uri movieUri) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            int IMAGE_SIZE = 96;
            retriever.setDataSource(context, movieUri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time != null) {
                // The duration metadata is in milliseconds while getFrameAtTime expects
                // microseconds, hence the *1000; halving picks the middle. For example "10000" ms
                // becomes 10,000,000 µs and the frame at 5,000,000 µs. A non-numeric duration
                // throws and ends in null.
                long interval = Long.parseLong(time) * 1000 / 2;
                frame = retriever.getFrameAtTime(interval);
                if (frame != null) {
                    // extractThumbnail scales and center-crops to exactly 96x96, so the edges of
                    // non-square frames are cut off.
                    frame = ThumbnailUtils.extractThumbnail(frame, IMAGE_SIZE, IMAGE_SIZE);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // release runs in finally so the native retriever is freed on every path, including
            // after an exception.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return frame;
    }

    /**
     * Decodes the image at full resolution with no sampling. Only content and file schemes are
     * read; anything else returns null, as does a content URI that cannot be opened.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        String filePath = null;
        String contentScheme = uri.getScheme();
        AssetFileDescriptor fileDescriptor = null;
        if (ContentResolver.SCHEME_CONTENT.equals(contentScheme)) {
            try {
                fileDescriptor =
                        context.getContentResolver().openAssetFileDescriptor(uri, "r");
            } catch (IOException e) {
                /* Do nothing. path is already null */
            }
        } else if (ContentResolver.SCHEME_FILE.equals(contentScheme)) {
            filePath = uri.getPath();
        }

        Bitmap loadedBitmap = null;

        if (filePath != null) {
            loadedBitmap = BitmapFactory.decodeFile(filePath);
        }
        // At most one of filePath and fileDescriptor is set, because the scheme branches above are
        // exclusive.
        if (fileDescriptor != null) {
            loadedBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor());
        }
        // The descriptor is closed after decoding whether or not decoding produced a bitmap.
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException ignored) {
            }
        }

        return loadedBitmap;
    }

    /**
     * Builds a thumbnail by sampling during decode rather than scaling a full bitmap afterwards.
     * API 29 and later, and HEIC on API 28, go through ImageDecoder; everything else uses
     * BitmapFactory with a bounds-only pass that sizes the sample. Any failure yields null.
     */
    private static Bitmap myCreateThumbnailBitmap(Context context, Uri imgUri, String fname) {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && My.isHeic(fname))) {
            ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), imgUri);
            try {
                int IMAGE_SIZE = 96;
                bitmap = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(ImageDecoder decoder,
                                                ImageDecoder.ImageInfo info,
                                                ImageDecoder.Source source) {
                        // On API 28 the decoder halves only images at least 192 pixels in both
                        // directions. The result is scaled to fit 96x96 afterwards, so the final
                        // size does not depend on this sample.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                            int browseNailSize = IMAGE_SIZE * 2;
                            Size size = info.getSize();
                            int deltaWidth = size.getWidth() - browseNailSize;
                            int deltaHeight = size.getHeight() - browseNailSize;
                            if (deltaWidth >= 0 && deltaHeight >= 0) {
                                decoder.setTargetSampleSize(2);
                            } else {
                                decoder.setTargetSampleSize(1);
                            }
                        } else {
                            // カスタムサムネイル作成
                            Size size = info.getSize();
                            // The sample is one more than the number of whole 192-pixel steps in
                            // the larger side. For example, 4000x3000 gives max(20+1, 15+1) = 21,
                            // while a 150x150 image gives 1, meaning no reduction.
                            int scaleWidth = size.getWidth() / (IMAGE_SIZE * 2);
                            int scaleHeight = size.getHeight() / (IMAGE_SIZE * 2);
                            int sampleSize = Math.max(scaleWidth + 1, scaleHeight + 1);
                            decoder.setTargetSampleSize(sampleSize); // 1以下はダウンサイズされない
                        }
                    }
                });
            } catch (Exception e) {
                // A decode failure leaves bitmap null and the method returns null; this branch has
                // no BitmapFactory retry.
                e.printStackTrace();
            }
            // Only the API 28 branch needs this extra fit to 96x96, because its sample size is at
            // most 2.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                if (bitmap != null) {
                    bitmap = My.getResizeBitmap(bitmap, 96, 96);
                }
            }
        } else {
            String filePath = null;
            String contentScheme = imgUri.getScheme();
            AssetFileDescriptor fileDescriptor = null;
            if (ContentResolver.SCHEME_CONTENT.equals(contentScheme)) {
                try {
                    fileDescriptor = context.getContentResolver().openAssetFileDescriptor(imgUri, "r");
                } catch (IOException e) {
                    /* Do nothing. decodePath is already null */
                }
            } else if (ContentResolver.SCHEME_FILE.equals(contentScheme)) {
                filePath = imgUri.getPath();
            }

            // The file branch and the descriptor branch below run the same two-pass decode. The
            // first pass with inJustDecodeBounds returns no pixels and only fills outWidth and
            // outHeight.
            if ((filePath != null) && !filePath.equals("")) {
                BitmapFactory.Options options;
                int IMAGE_SIZE = 96;
                options = new BitmapFactory.Options();
                // 画像サイズ情報を取得する
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                int scaleWidth = options.outWidth / (IMAGE_SIZE * 2);
                int scaleHeight = options.outHeight / (IMAGE_SIZE * 2);
                // Same sizing rule as the ImageDecoder branch, but BitmapFactory rounds
                // inSampleSize down to a power of two. So 21 is applied as 16, and a 4000-pixel
                // side becomes 250.
                int sampleSize = Math.max(scaleWidth + 1, scaleHeight + 1);
                // Bitmap生成
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
            if (fileDescriptor != null) {
                BitmapFactory.Options options;
                int IMAGE_SIZE = 96;
                options = new BitmapFactory.Options();
                // 画像サイズ情報を取得する
                options.inJustDecodeBounds = true;
                // decodeFileDescriptor leaves the descriptor position unchanged, which is why the
                // same descriptor can be decoded a second time below.
                BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                int scaleWidth = options.outWidth / (IMAGE_SIZE * 2);
                int scaleHeight = options.outHeight / (IMAGE_SIZE * 2);
                int sampleSize = Math.max(scaleWidth + 1, scaleHeight + 1);
                // Bitmap生成
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
            }
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    public static Uri makeDecodedCacheFile(Context context, Uri fileUri, final byte[] keyData, String fname) {
        if (keyData == null) {
            return null;
        }
        boolean result;
        Uri cacheFileUri = My.withAppendPath(Uri.fromFile(context.getCacheDir()), fname);
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(fileUri);
            outputStream = new FileOutputStream(new File(cacheFileUri.getPath()));
            byte[] buffer = new byte[1024];
            int readSize;
            // cnt counts bytes across the whole stream, not per buffer, so the key stays aligned
            // across 1024-byte reads. With a 3-byte key, stream index 1024 uses key[1024 % 3] =
            // key[1].
            int cnt = 0;
            while ((readSize = inputStream.read(buffer)) >= 0) {
                for (int i = 0; i < readSize; i++) {
                    byte mask = keyData[cnt % keyData.length];
                    buffer[i] = (byte) (buffer[i] ^ mask);
                    cnt++;
                }
                // Only readSize bytes are written, because the last read usually fills just part
                // of the buffer.
                outputStream.write(buffer, 0, readSize);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Both streams are closed here on every path; a failed close is logged but cannot
            // change the result already decided.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (result) {
            return cacheFileUri;
        } else {
            return null;
        }
    }

    /**
     * Returns a small bitmap for an image, trying the JPEG's embedded EXIF thumbnail first and
     * otherwise sampling the full image through myCreateThumbnailBitmap. Names containing
     * ".scramble." are first unscrambled with keyData into the cache file "thumbnail.tmp", which
     * each such call overwrites. If unscrambling fails, the result is null.
     */
    public static Bitmap getImageThumbnail(Context context, Uri fileUri, String fname, final byte[] keyData) {
        // Cache files ending in ".thumbnail" are read as they are, even when their name contains
        // the marker.
        if (fname.toLowerCase().contains(".scramble.") && !My.isThumbnail(fname)) {
            fileUri = My.makeDecodedCacheFile(context, fileUri, keyData, "thumbnail.tmp");
        }
        if (fileUri == null) {
            return null;
        }
        String contentScheme = fileUri.getScheme();
        boolean isContentScheme = ContentResolver.SCHEME_CONTENT.equals(contentScheme);
        Bitmap bitmap = null;
        String fileUriStr = fileUri.toString();
        boolean match = false;
        // The extension is taken from the URI string, not from fname. After unscrambling, the URI
        // ends in "thumbnail.tmp", so scrambled images skip the EXIF step and go straight to
        // sampling.
        int lastDot = fileUriStr.lastIndexOf(".");
        if (lastDot >= 0) {
            String ext = fileUriStr.substring(lastDot).toLowerCase();
            if (ext.equals(".jpg")) {
                match = true;
            }
        }
        if (match) {
            // ExifInterface(InputStream) needs API 24, so content URIs on older releases skip
            // EXIF; file URIs use the path constructor on any release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isContentScheme) {
                ContentResolver resolver = context.getContentResolver();
                InputStream in = null;
                try {
                    in = resolver.openInputStream(fileUri);
                    if (in != null) {
                        ExifInterface exifInterface = new ExifInterface(in);
                        if (exifInterface.hasThumbnail()) {
                            byte[] data = exifInterface.getThumbnail();
                            // getThumbnail returns the embedded bytes. decodeByteArray gives null
                            // for data it cannot read, which sends control to the fallback below.
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (!isContentScheme) {
                String decodePath = fileUri.getPath();
                if (decodePath != null) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(decodePath);
                        if (exifInterface.hasThumbnail()) {
                            byte[] data = exifInterface.getThumbnail();
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Also reached for non-JPEG names, for JPEGs without an EXIF thumbnail, and when reading
        // EXIF threw. fname, not the possibly replaced URI, decides the HEIC path inside.
        if (bitmap == null) {
            bitmap = My.myCreateThumbnailBitmap(context, fileUri, fname);
        }
        return bitmap;
    }

    /**
     * Maps a folder URI under rootUri to its mirror folder under rootUri/.cache, creating nothing
     * below .cache. uri must start with rootUri's string form, because the root is cut off by
     * length. Content URIs keep folder names in an encoded document id, so they split on "%2F" and
     * decode each part; file URIs split on "/". Any other scheme returns null.
     */
    public static Uri getThumbnailCacheCurrentUri(Context context, Uri rootUri, Uri uri) {
        String rootScheme = rootUri.getScheme();
        String separator = null;
        boolean schemeContent = false;
        boolean schemeFile = false;
        if (ContentResolver.SCHEME_CONTENT.equals(rootScheme)) {
            schemeContent = true;
            separator = Uri.encode("/");
        } else if (ContentResolver.SCHEME_FILE.equals(rootScheme)) {
            schemeFile = true;
            separator = "/";
        }

        if (separator != null) {
            String rootPath = rootUri.toString();
            String currentPath = uri.toString().substring(rootPath.length());
            // Empty parts from a leading or doubled separator are skipped in the loop. For
            // example, "%2FMusic%2FLive" splits into "", "Music" and "Live" and yields
            // .cache/Music/Live.
            String[] paths = currentPath.split(separator);
            // Even this lookup creates the .cache folder when it is missing. If that fails,
            // targetUri stays null, nothing is appended and null is returned.
            Uri targetUri = null;
            // まずは .cacheフォルダにアクセスする
            targetUri = My.createFolder(context, rootUri, ".cache");
            for (int i = 0; i < paths.length; i++) {
                if ((targetUri != null) && !paths[i].equals("")) {
                    if (schemeContent) {
                        // URIエンコードされたフォルダ名はデコードしてから追加する
                        String decodedPath = Uri.decode(paths[i]);
                        targetUri = My.withAppendPath(targetUri, decodedPath);
                    } else if (schemeFile) {
                        targetUri = My.withAppendPath(targetUri, paths[i]);
                    }
                }
            }
            return targetUri;
        }
        return null;
    }

    /**
     * Produces the same mirror folder as getThumbnailCacheCurrentUri, step for step.
     * renameCacheFile uses it for the .lastmodified side files, so both kinds of side file share
     * one .cache tree.
     */
    public static Uri getLastModifiedCacheCurrentUri(Context context, Uri rootUri, Uri uri) {
        String rootScheme = rootUri.getScheme();
        String separator = null;
        boolean schemeContent = false;
        boolean schemeFile = false;
        if (ContentResolver.SCHEME_CONTENT.equals(rootScheme)) {
            schemeContent = true;
            separator = Uri.encode("/");
        } else if (ContentResolver.SCHEME_FILE.equals(rootScheme)) {
            schemeFile = true;
            separator = "/";
        }

        if (separator != null) {
            String rootPath = rootUri.toString();
            String currentPath = uri.toString().substring(rootPath.length());
            String[] paths = currentPath.split(separator);
            Uri targetUri = null;
            // まずは .cacheフォルダにアクセスする
            targetUri = My.createFolder(context, rootUri, ".cache");
            for (int i = 0; i < paths.length; i++) {
                if ((targetUri != null) && !paths[i].equals("")) {
                    if (schemeContent) {
                        // URIエンコードされたフォルダ名はデコードしてから追加する
                        String decodedPath = Uri.decode(paths[i]);
                        targetUri = My.withAppendPath(targetUri, decodedPath);
                    } else if (schemeFile) {
                        targetUri = My.withAppendPath(targetUri, paths[i]);
                    }
                }
            }
            return targetUri;
        }
        return null;
    }

    /**
     * Returns the URI of the side file fname + ".thumbnail" in the .cache mirror of folder uri.
     * With create true, each missing mirror folder and the file itself are made, and any failed
     * step turns the result into null. With create false the URI is only composed, so the file may
     * not exist, though .cache itself is still created.
     */
    public static Uri getThumbnailCacheFileUri(Context context, Uri rootUri, Uri uri, String fname, boolean create) {
        String rootScheme = rootUri.getScheme();
        String separator = null;
        boolean schemeContent = false;
        boolean schemeFile = false;
        if (ContentResolver.SCHEME_CONTENT.equals(rootScheme)) {
            schemeContent = true;
            separator = Uri.encode("/");
        } else if (ContentResolver.SCHEME_FILE.equals(rootScheme)) {
            schemeFile = true;
            separator = "/";
        }

        if (separator != null) {
            String rootPath = rootUri.toString();
            String currentPath = uri.toString().substring(rootPath.length());
            String[] paths = currentPath.split(separator);
            Uri targetUri = null;
            // まずは .cacheフォルダにアクセスする
            targetUri = My.createFolder(context, rootUri, ".cache");
            for (int i = 0; i < paths.length; i++) {
                if ((targetUri != null) && !paths[i].equals("")) {
                    if (create) {
                        if (schemeContent) {
                            String decodedPath = Uri.decode(paths[i]);
                            targetUri = My.createFolder(context, targetUri, decodedPath);
                        } else if (schemeFile) {
                            targetUri = My.createFolder(context, targetUri, paths[i]);
                        }
                    } else {// ディレクトリ指定の場合
                        if (schemeContent) {
                            // URIエンコードされたフォルダ名はデコードしてから追加する
                            String decodedPath = Uri.decode(paths[i]);
                            targetUri = My.withAppendPath(targetUri, decodedPath);
                        } else if (schemeFile) {
                            targetUri = My.withAppendPath(targetUri, paths[i]);
                        }
                    }
                }
            }
            if (targetUri != null) {
                if (create) {
                    // For file URIs createFile only composes the path, so the thumbnail file
                    // appears when saveBitmap writes it; for content URIs an empty document is
                    // made here.
                    targetUri = My.createFile(context, targetUri, fname + ".thumbnail");
                } else {// ディレクトリ指定の場合
                    targetUri = My.withAppendPath(targetUri, fname + ".thumbnail");
                }
            }
            return targetUri;
        }
        return null;
    }

    /**
     * Writes bitmap as JPEG at quality 100, either to a content document opened with mode "w" or
     * to a file path that FileOutputStream creates or truncates. Returns true once compress and
     * flush have run, and false for other schemes or on any exception.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, Uri uri) {
        boolean result = false;
        String scheme = uri.getScheme();
        boolean schemeContent = false;
        boolean schemeFile = false;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            schemeContent = true;
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            schemeFile = true;
        }
        if (schemeContent) {
            AssetFileDescriptor afd = null;
            FileOutputStream outStream = null;
            try {
                afd = context.getContentResolver().openAssetFileDescriptor(uri, "w");
                if (afd != null) {
                    FileDescriptor fd = afd.getFileDescriptor();
                    outStream = new FileOutputStream(fd);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.flush();
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (afd != null) {
                        afd.close();
                    }
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        } else if (schemeFile) {
            String filePath = uri.getPath();
            if (filePath != null) {
                File file = new File(filePath);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks existence without throwing: content URIs through DocumentFile.fromSingleUri and file
     * URIs through File.exists. Other schemes, and file URIs without a path, return false.
     */
    public static boolean isExists(Context context, Uri uri) {
        boolean result = false;
        String scheme = uri.getScheme();
        boolean schemeContent = false;
        boolean schemeFile = false;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            schemeContent = true;
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            schemeFile = true;
        }
        if (schemeContent) {
            DocumentFile doc = DocumentFile.fromSingleUri(context, uri);
            if ((doc != null) && doc.exists()) {
                result = true;
            }
        } else if (schemeFile) {
            String path = uri.getPath();
            if (path != null) {
                File fileObj = new File(path);
                if (fileObj.exists()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds a child URI by editing text rather than asking the provider, so the result is only
     * the expected id and nothing checks that it exists. If the content id ends in an encoded
     * colon ("%3A"), the name follows directly; otherwise an encoded slash goes first. So
     * ".../X%3A" plus "DCIM" gives ".../X%3ADCIM", and ".../X%3AMusic" plus "a b.mp3" gives
     * ".../X%3AMusic%2Fa%20b.mp3". Other schemes return null.
     */
    public static Uri withAppendPath(Uri uri, String pathString) {
        String scheme = uri.getScheme();
        boolean schemeContent = false;
        boolean schemeFile = false;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            schemeContent = true;
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            schemeFile = true;
        }
        if (schemeContent) {
            String uriString = uri.toString();
            // content://authority/tree/treeid:  の末尾は :（コロン）の場合があるので判定する
            String lastStr = uriString.substring(uriString.length()-3);
            if ( lastStr.equals(Uri.encode(":")) ) {
                uriString += Uri.encode(pathString);
            }else{
                uriString += Uri.encode("/" + pathString);
            }
            return Uri.parse(uriString);
        } else if (schemeFile) {
            // File URIs get the encoded name as one extra path segment.
            return Uri.withAppendedPath(uri, Uri.encode(pathString));
        }
        return null;
    }

    /**
     * Returns the composed child URI only when it exists, and null otherwise, including for an
     * unsupported scheme. Callers treat the null as "absent".
     */
    public static Uri findFile(Context context, Uri parentDirUri, String findPath) {
        Uri findUri = My.withAppendPath(parentDirUri, findPath);
        if ((findUri == null) || My.isExists(context, findUri)) {
            return findUri;
        }
        return null;
    }


    /**
     * Reads the MIME type from the provider's row for uri and reports a directory when it equals
     * MIME_TYPE_DIR. A missing target or a null cursor gives false; because the query goes through
     * the ContentResolver, uri is expected to be a document URI.
     */
    public static boolean isDirectory(Context context, Uri uri) {
        if (My.isExists(context, uri)) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                String mime_type = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                cursor.close();
                return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime_type);
            }
        }
        return false;
    }

    public static Uri createFile(Context context, Uri parentDirUri, String createName) {
        Uri outputUri = My.withAppendPath(parentDirUri, createName);
        if (!My.isExists(context, outputUri)) {
            try {
                String scheme = parentDirUri.getScheme();
                if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    outputUri = DocumentsContract.createDocument(context.getContentResolver(), parentDirUri, "*/*", createName);
                }
            } catch (Exception e) {
                outputUri = null;
            }
        }
        return outputUri;
    }

    /**
     * Encodes s as UTF-8 and writes it through openOutputStream using the caller's mode, such as
     * "w", "wt" or "wa". Returns false when opening or writing fails.
     */
    private static boolean writeString(Context context, Uri uri, String s, String mode) {
        boolean result = false;
        OutputStream outputStream = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            outputStream = contentResolver.openOutputStream(uri, mode);
            byte[] buf = s.getBytes(StandardCharsets.UTF_8);
            outputStream.write(buf);
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Creates or reuses parentUri/file_path and writes writeString with modeString. If writing
     * fails, the document is deleted so no half-written file is left. A null or empty name returns
     * false without touching storage.
     */
    public static boolean writeTextFile(Context context, Uri parentUri, String file_path, String writeString, String modeString) {
        boolean result = false;
        Uri newUri = null;
        if ((file_path != null) && !file_path.equals("")) {
            newUri = My.createFile(context, parentUri, file_path);
            if (newUri != null) {
                result = My.writeString(context, newUri, writeString, modeString);
                if (!result) {
                    if (My.isExists(context, newUri)) {
                        My.deleteDocument(context, newUri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same get-or-create logic as createDirectory, with one difference: an exception here is only
     * logged and the composed URI is still returned. A failed mkdir gives null. The cache-path
     * helpers use it to build the .cache mirror.
     */
    private static Uri createFolder(Context context, Uri parentDirUri, String createName) {
        Uri outputUri = My.withAppendPath(parentDirUri, createName);
        if (!My.isExists(context, outputUri)) {
            try {
                String scheme = parentDirUri.getScheme();
                boolean schemeContent = false;
                boolean schemeFile = false;
                if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    schemeContent = true;
                } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                    schemeFile = true;
                }
                if (schemeContent) {
                    outputUri = DocumentsContract.createDocument(context.getContentResolver(), parentDirUri, DocumentsContract.Document.MIME_TYPE_DIR, createName);
                } else if (schemeFile) {
                    File file = new File(outputUri.getPath());
                    // mkdir makes a single level, so the parent must already exist. The callers
                    // build the mirror one level at a time, which meets that need.
                    if (!file.mkdir()) {
                        outputUri = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outputUri;
    }

    /**
     * Renames oldName to newName inside parentUri and returns the renamed URI. Returns null when
     * newName already exists or when the rename did not take effect. Only content URIs are
     * renamed; for file URIs nothing changes and the result is null.
     */
    public static Uri renameTo(Context context, Uri parentUri, String oldName, String newName) {

        Uri newFile = My.findFile(context, parentUri, newName);
        if (newFile != null) {
            // 新しい名前のファイルが既存の場合は処理しない
            return null;
        }
        try {
            String scheme = parentUri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Uri oldFile = My.findFile(context, parentUri, oldName);
                DocumentsContract.renameDocument(context.getContentResolver(), oldFile, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success is judged by looking newName up again, because exceptions from renameDocument
        // above are only logged.
        return My.findFile(context, parentUri, newName);
    }

    /**
     * Keeps side files in step with a renamed entry: oldName.thumbnail and oldName.lastmodified in
     * the .cache mirror of parentUri become newName.*. A side file already at the new name is
     * deleted first. Missing side files are skipped and leave the result true; a failed delete or
     * rename makes it false.
     */
    public static boolean renameCacheFile(Context context, Uri rootUri, Uri parentUri, String oldName, String newName) {
        boolean result = true;
        // キャッシュフォルダのオプションファイルを移動する（.thumbnail / .lastmodified)
        // .thumbnail
        if (My.isExists(context, My.getThumbnailCacheFileUri(context, rootUri, parentUri, oldName, false))) {
            String oldCache = oldName + ".thumbnail";
            String newCache = newName + ".thumbnail";
            // 新しいキャッシュのファイル名（上位フォルダのRoot＋path)
            Uri parentUri_cacheNew = My.getThumbnailCacheCurrentUri(context, rootUri, parentUri);
            Uri cacheNewUri = My.findFile(context, parentUri_cacheNew, newCache);
            if (cacheNewUri != null) {
                // 新しいキャッシュファイルが存在したら削除
                result = My.deleteDocument(context, cacheNewUri);
            }
            if (result) {
                Uri out = My.renameTo(context, parentUri_cacheNew, oldCache, newCache);
                if (out == null) {
                    // 失敗時
                    result = false;
                }
            }
        }
        // .lastmodified
        if (My.isExists(context, My.getLastModifiedCacheFileUri(context, rootUri, parentUri, oldName, false))) {
            String oldCache = oldName + ".lastmodified";
            String newCache = newName + ".lastmodified";
            // 新しいキャッシュのファイル名（上位フォルダのRoot＋path)
            Uri parentUri_cacheNew = My.getLastModifiedCacheCurrentUri(context, rootUri, parentUri);
            Uri cacheNewUri = My.findFile(context, parentUri_cacheNew, newCache);
            if (cacheNewUri != null) {
                // 新しいキャッシュファイルが存在したら削除
                result = My.deleteDocument(context, cacheNewUri);
            }
            if (result) {
                Uri out = My.renameTo(context, parentUri_cacheNew, oldCache, newCache);
                if (out == null) {
                    // 失敗時
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Deletes a document through its provider. Any exception, including one for a URI the provider
     * does not handle, yields false.
     */
    public static boolean deleteDocument(Context context, Uri fileUri) {
        boolean isDelete;
        try {
            isDelete = DocumentsContract.deleteDocument(context.getContentResolver(), fileUri);
        } catch (Exception e) {
            isDelete = false;
        }
        return isDelete;
    }

    /**
     * Runs the steps that follow granted USB access. It updates the initial data and copies the
     * USB information to internal storage. For REQUEST_MENU_USB_MY_PICTURE it also requires a DCIM
     * folder with at least one file on the USB root. The first failing step shows its error dialog
     * and returns false; the callback runs only after all steps pass.
     */
    public static boolean usbConfigUpdate(Context context, CfgManager cfgManager, Uri parentUri, int mode, final MyCallback callback) {
        // イニシャル更新
        if (!InitialData.update(context, parentUri, cfgManager.getUsbContentUri(parentUri))) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.error_title))
                    .setMessage(context.getString(R.string.initial_update_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }
        // USB情報を内部ストレージにコピー
        if (!cfgManager.copyUsbInfoToInternal(parentUri)) {
            // コピーに失敗したらエラーアラート
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.error_title))
                    .setMessage(context.getString(R.string.usbinfo_copy_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }

        // Without a persisted USB root the DCIM check is skipped and the call still succeeds.
        if (mode == REQUEST_MENU_USB_MY_PICTURE) {
            Uri usbRoot = cfgManager.getPersistedUsbRoot();
            if (usbRoot != null) {
                Uri importUri = My.findFile(context, usbRoot, "DCIM");
                boolean backupCountOK = (importUri != null) && (Directory.getFileCount(context, importUri) > 0);
                if (!backupCountOK) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.file_not_found))
                            .setMessage(context.getString(R.string.need_picture_backup))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    return false;
                }
            }
        }
        if (callback != null) {
            callback.call();
        }
        return true;
    }

    /**
     * Shows the password dialog for USB access. When the input equals
     * mUsbInformation.userPassword, it stores or clears the saved password, marks the password
     * confirmed and continues with usbConfigUpdate, which runs callback. A wrong entry keeps the
     * dialog open and shows an error.
     */
    public static void inputPassword(final Context context, final CfgManager cfgManager, final Uri parentUri, final int mode, final MyCallback callback, final MyCallback callbackCancel) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.password_dialog, null);
        // When showSavePassword is 0 the save box is hidden and nothing is prefilled. Otherwise
        // the saved password is prefilled, and the box starts checked when a saved password
        // exists.
        if (cfgManager.mUsbInformation.showSavePassword == 0) {
            CheckBox cb = view.findViewById(R.id.checkBox_save);
            cb.setVisibility(View.INVISIBLE);
        } else {
            EditText editPass = view.findViewById(R.id.editText_password);
            String savePass = Password.getSaved(context);
            editPass.setText(savePass);
            if (!savePass.equals("")) {
                CheckBox cb = view.findViewById(R.id.checkBox_save);
                cb.setChecked(true);
            }
        }
        // The failure counter starts at zero each time the dialog opens, so the five-try limit
        // applies per dialog.
        Password.setCounter(context, 0);
        CheckBox cb = view.findViewById(R.id.checkBox_view);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editPass = view.findViewById(R.id.editText_password);
                CheckBox cb = view.findViewById(R.id.checkBox_view);
                if (cb.isChecked()) {
                    // Switches between visible and masked text while keeping TYPE_CLASS_TEXT in
                    // both states.
                    editPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // Null listeners here, replaced after show(), keep the dialog from closing on its own: a
        // button given its own OnClickListener no longer dismisses the dialog automatically.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        // getButton returns the buttons only after the dialog has been shown, which is why show()
        // comes before the listeners are attached.
        final AlertDialog dialog = builder.show();
        final Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = Password.getCounter(context);
                // After five failures (counts 0 to 4 used) further OK presses do nothing, and only
                // Cancel remains.
                if (count < 5) {
                    boolean result = false;
                    EditText editPass = view.findViewById(R.id.editText_password);
                    String password = editPass.getText().toString();
                    if (cfgManager.mUsbInformation.userPassword.equals(password)) {
                        result = true;
                    }
                    if (result) {
                        String pass;
                        CheckBox cb = view.findViewById(R.id.checkBox_save);
                        if (cb.isChecked()) {
                            pass = password;
                        } else {
                            pass = "";
                        }
                        // An unchecked box saves "", which clears any previously saved password.
                        Password.save(context, pass);

                        dialog.dismiss();
                        Password.setConfirmed(context);
                        My.usbConfigUpdate(context, cfgManager, parentUri, mode, callback);
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.login))
                                .setMessage(context.getString(R.string.password_error))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.presence_busy)
                                .create()
                                .show();
                        count++;
                        Password.setCounter(context, count);
                    }
                }

            }
        });
        // With a cancel callback the dialog cannot be closed by Back or an outside touch. Cancel
        // then calls callbackCancel and does not dismiss the dialog itself. Without a cancel
        // callback, Cancel simply dismisses.
        if (callbackCancel != null) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            final Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbackCancel.call();
                }
            });
        }

    }

    /**
     * Variant of the dialog above that checks against the given usbInformation and calls
     * callbackOk on success instead of usbConfigUpdate, so callbackOk must not be null. The
     * counter, save box and cancel handling work the same way.
     */
    public static void inputPassword(final Context context, final UsbInformation usbInformation, final MyCallback callbackCancel, final MyCallback callbackOk) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.password_dialog, null);
        if (usbInformation.showSavePassword == 0) {
            CheckBox cb = view.findViewById(R.id.checkBox_save);
            cb.setVisibility(View.INVISIBLE);
        } else {
            EditText editPass = view.findViewById(R.id.editText_password);
            String savePass = Password.getSaved(context);
            editPass.setText(savePass);
            if (!savePass.equals("")) {
                CheckBox cb = view.findViewById(R.id.checkBox_save);
                cb.setChecked(true);
            }
        }
        Password.setCounter(context, 0);
        CheckBox cb = view.findViewById(R.id.checkBox_view);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editPass = view.findViewById(R.id.editText_password);
                CheckBox cb = view.findViewById(R.id.checkBox_view);
                if (cb.isChecked()) {
                    editPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.show();
        final Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = Password.getCounter(context);
                if (count < 5) {
                    boolean result = false;
                    EditText editPass = view.findViewById(R.id.editText_password);
                    String password = editPass.getText().toString();
                    if (usbInformation.userPassword.equals(password)) {
                        result = true;
                    }
                    if (result) {
                        String pass;
                        CheckBox cb = view.findViewById(R.id.checkBox_save);
                        if (cb.isChecked()) {
                            pass = password;
                        } else {
                            pass = "";
                        }
                        Password.save(context, pass);

                        dialog.dismiss();
                        Password.setConfirmed(context);
                        callbackOk.call();
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.login))
                                .setMessage(context.getString(R.string.password_error))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.presence_busy)
                                .create()
                                .show();
                        count++;
                        Password.setCounter(context, count);
                    }
                }

            }
        });
        if (callbackCancel != null) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            final Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbackCancel.call();
                }
            });
        }

    }


    /**
     * Same as the five-argument form with no cancel callback, so a password dialog, if shown,
     * dismisses on Cancel.
     */
    public static boolean checkUsbAccess(final Context context, final CfgManager cfgManager, final int mode, final MyCallback callback) {
        return checkUsbAccess(context, cfgManager, mode, callback, null);
    }

    /**
     * Re-reads the USB information and returns true only when its userPassword equals the one held
     * in cfgManager.mUsbInformation. An unreadable record gives false, which leads to the password
     * prompt.
     */
    private static boolean isPasswordConfirmed(CfgManager cfgManager) {
        UsbInformation usbInformation = cfgManager.readLatestUsbInformation();
        boolean confirmed = false;
        if (usbInformation != null) {
            if (usbInformation.userPassword.equals(cfgManager.mUsbInformation.userPassword)) {
                confirmed = true;
            }
        }
        return confirmed;
    }

    /**
     * Recursively copies srcDirUri into toDirUri. Each file is streamed with fileCopy and given
     * its source modification time. Each folder is created or reused with createDirectory and then
     * walked. A folder that cannot be created is skipped with its contents, and a failed file copy
     * is not reported.
     */
    private static void copyGuideSub(Context context, Uri srcDirUri, Uri toDirUri) {
        ArrayList<Directory.Entry> srcEntries = Directory.getDirectoryEntries(context, srcDirUri, null, true, false);
        for (int i = 0; i < srcEntries.size(); i++) {
            Directory.Entry entry = srcEntries.get(i);
            if (!entry.mIsDirectory) {
                // ファイルのコピー処理
                Uri srcFile = My.withAppendPath(srcDirUri, entry.mEntryName);
                Uri toFile = My.withAppendPath(toDirUri, entry.mEntryName);
                My.fileCopy(context, srcFile, toFile);
                // 最終更新日時の取り込み
                File toFileObj = new File(toFile.getPath());
                toFileObj.setLastModified(entry.mLastModified);
            } else {
                // フォルダの再帰処理
                Uri newSrcDirUri = My.withAppendPath(srcDirUri, entry.mEntryName);
                Uri toNewDirUri = My.createDirectory(context, toDirUri, entry.mEntryName);
                if (toNewDirUri != null){
                    copyGuideSub(context, newSrcDirUri, toNewDirUri);
                }
            }
        }
    }

    /**
     * Copies the "Guide" folder from the USB content folder into the app files directory only
     * once. If a local Guide folder exists it is left as it is, so later changes on the USB are
     * not picked up. With no Guide on the USB, nothing happens.
     */
    private static void copyGuide(Context context, Uri usbRootUri, UsbInformation usbInformation) {
        Uri usbContentUri = My.withAppendPath(usbRootUri, usbInformation.contentFolder);
        Uri guideUsbUri = My.findFile(context, usbContentUri, "Guide");
        // 存在しない場合は処理しない
        if ( guideUsbUri != null ){
            // application のFilesディレクトリ
            Uri appFilesUri = Uri.fromFile(context.getFilesDir());
            Uri guideLocalUri = My.findFile(context, appFilesUri, "Guide");
            // 内部ストレージのGuideファイルが存在しない場合コピー（上書きはしない）
            if ( guideLocalUri == null ){
                // 内部ストレージにGuide用のフォルダを作成
                Uri guideToUri = My.createDirectory(context, appFilesUri, "Guide");
                if ( guideToUri != null ){
                    // ファイルコピー（再帰処理）
                    copyGuideSub(context, guideUsbUri, guideToUri);
                }
            }
        }
    }

    /**
     * Gate for USB actions, run in this order: connection, persisted root, USB ID, guide copy,
     * password, then usbConfigUpdate. Each failure shows a dialog and returns false. A false
     * return is not always a refusal: when the password dialog is opened, callback runs later from
     * that dialog.
     */
    public static boolean checkUsbAccess(final Context context, final CfgManager cfgManager, final int mode, final MyCallback callback, final MyCallback callbackCancel) {
        if (!cfgManager.usbConnectCheck()) {
            // USB未接続
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.usb_not_connect))
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }
        Uri usbRootUri = cfgManager.getPersistedUsbRoot();
        if (usbRootUri == null) {
            // With no root stored at all, cfgManager is asked to show its permission dialog, with
            // mode passed along. A stored root that cannot be used shows the missing-information
            // message instead.
            if (!cfgManager.isExistPersistedUsbRoot(context)) {
                cfgManager.getUsbRootPermissionAlertDialog(mode);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.no_usbinformation))
                        .setMessage("")
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
            return false;
        }
        // USB IDのチェック
        String errorMessage = cfgManager.checkUsbId(usbRootUri);
        if (errorMessage != null) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.usbinformation_error))
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }
        copyGuide(context, usbRootUri, cfgManager.mUsbInformation);
        // パスワード確認
        if (callback != null) {
            // The password is asked for only when a callback is given, the USB has a non-empty
            // password, and it is not yet confirmed; calls without a callback skip this step.
            if (!cfgManager.mUsbInformation.userPassword.equals("")) {
                if (!My.isPasswordConfirmed(cfgManager)) {
                    My.inputPassword(context, cfgManager, usbRootUri, mode, callback, callbackCancel);
                    return false;
                }
            }
        }
        return My.usbConfigUpdate(context, cfgManager, usbRootUri, mode, callback);
    }

    /**
     * Returns true when READ_EXTERNAL_STORAGE is already granted. Otherwise it starts the system
     * request and returns false; the answer arrives in the activity's onRequestPermissionsResult
     * with REQUEST_CODE.
     */
    public static boolean checkReadExternalStoragePermission(Activity activity, int REQUEST_CODE) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Reports whether the app files directory holds any entry. An empty directory shows the
     * import-from-USB hint and returns false; an unreadable one (null listing) returns false
     * without a dialog.
     */
    public static boolean checkInternal(Context context) {
        File[] applicationFiles = context.getFilesDir().listFiles();
        if (applicationFiles == null) {
            return false;
        }
        boolean result = false;
        if (applicationFiles.length == 0) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.file_not_found))
                    .setMessage(context.getString(R.string.import_from_usb))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        if (applicationFiles.length > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Integer sample size from the larger side's ratio, never below 1. For example, 4000x3000 with
     * 1000 gives max(4, 3) = 4, and 500x300 gives 0, raised to 1. Because the division rounds
     * down, the result can exceed outputSize: 2500 with 1000 gives 2 and a 1250-pixel side.
     */
    private static int getScale(int inputWidth, int inputHeight, int outputSize) {
        int scale = Math.max(inputWidth / outputSize, inputHeight / outputSize);
        if (scale < 1){
            return 1;
        }else{
            return scale;
        }
    }

    /**
     * Two-pass decode of a file path: first bounds only, then pixels with the sample from
     * getScale, which BitmapFactory rounds down to a power of two. Returns null when the file
     * cannot be decoded.
     */
    private static Bitmap getResizedBitmapFromFileScheme(String fileName, int outputSize){
        {
            // Bitmapのサイズをチェック
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            options.inJustDecodeBounds = false; // あとのbitmap取得に備えてfalseに戻しておく
            // 指定されたサイズを超えないBitmapを生成する
            options.inSampleSize = My.getScale(options.outWidth, options.outHeight, outputSize);
            return BitmapFactory.decodeFile(fileName, options);
        }
    }

    /**
     * Same two-pass decode through a read descriptor from the provider. The descriptor position is
     * left unchanged after the bounds pass, so it can be decoded again as it is, and it is closed
     * in finally. Failure gives null.
     */
    private static Bitmap getResizedBitmapFromContentScheme(Uri uri, Context context, int outputSize){
        Bitmap bitmap = null;
        AssetFileDescriptor fd = null;
        try {
            fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fd != null) {
                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                options.inJustDecodeBounds = false; // あとのbitmap取得に備えてfalseに戻しておく
                // 指定されたサイズを超えないBitmapを生成する
                options.inSampleSize = My.getScale(options.outWidth, options.outHeight, outputSize);
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Decodes fileName, a URI string, scaled down by getScale for outputSize. On API 28 and later
     * ImageDecoder is tried first. If it fails, or on older releases, the content or file fallback
     * runs; other schemes return null.
     */
    public static Bitmap getBitmap(String fileName, Context context, int outputSize) {
        Uri imgUri = Uri.parse(fileName);
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android P以降の場合
            ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), imgUri);
            try {
                bitmap = ImageDecoder.decodeBitmap(source,
                        new ImageDecoder.OnHeaderDecodedListener() {
                            @Override
                            public void onHeaderDecoded(ImageDecoder decoder,
                                                        ImageDecoder.ImageInfo info,
                                                        ImageDecoder.Source source) {
                                Size size = info.getSize();
                                decoder.setTargetSampleSize(My.getScale(size.getWidth(), size.getHeight(), outputSize));
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            String scheme = imgUri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                //contentスキームの場合
                bitmap = My.getResizedBitmapFromContentScheme(imgUri, context, outputSize);
            }else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                // fileスキームの場合
                String filePath = imgUri.getPath();
                bitmap = My.getResizedBitmapFromFileScheme(filePath, outputSize );
            }
        }
        return bitmap;
    }


    /**
     * Opens a read-only descriptor for a content or file URI string and hands it to the caller,
     * who must close it. Errors and other schemes give null.
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(Context context, String pathString) {
        Uri uri = Uri.parse(pathString);
        String scheme = uri.getScheme();
        ParcelFileDescriptor pfd = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            try {
                AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (afd != null) {
                    pfd = afd.getParcelFileDescriptor();
                }
            } catch (Exception ignored) {
            }
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            try {
                String path = uri.getPath();
                if (path != null) {
                    File target = new File(path);
                    pfd = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } catch (IOException ignored) {
            }
        }
        return pfd;
    }

    /**
     * Copies bitmap into a new RGB_565 bitmap of the same size, which uses two bytes per pixel
     * instead of ARGB_8888's four. Null in gives null out.
     */
    private static Bitmap convertRGB_565(Bitmap bitmap) {
        Bitmap out = null;
        if (bitmap != null) {
            out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            try {
                Canvas cv = new Canvas(out);
                Paint paint = new Paint();
                cv.drawRGB(255, 255, 255);  // 背景を白に塗りつぶし（透過部分が黒くならないように）
                cv.drawBitmap(bitmap, 0f, 0f, paint);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        return out;
    }

    /**
     * Renders one PDF page fitted inside the display with the page's aspect ratio kept, and
     * returns it as RGB_565. The smaller of the two ratios wins: a 1080x1920 display and a 612x792
     * page give 1.765 and 2.424, so 1.765 and a 1080x1397 bitmap. Any failure, such as a bad
     * pageIndex, returns null.
     */
    public static Bitmap getPdfBitmap(Activity activity, String fileName, int pageIndex) {
        ParcelFileDescriptor pfd = My.getParcelFileDescriptor(activity, fileName);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        @SuppressWarnings("deprecation")
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        Bitmap bitmap = null;
        if (pfd != null) {
            try {
                PdfRenderer pdfRenderer = new PdfRenderer(pfd);
                PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
                if (page != null) {
                    float wRate = (float) displayWidth / (float) page.getWidth();
                    float hRate = (float) displayHeight / (float) page.getHeight();
                    float rate = hRate;
                    if (hRate > wRate) {
                        rate = wRate;
                    }
                    int drawWidth = (int) ((float) page.getWidth() * rate);
                    int drawHeight = (int) ((float) page.getHeight() * rate);
                    bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // close the page
                    page.close();
                }
                pdfRenderer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                pfd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return My.convertRGB_565(bitmap);
    }

    /**
     * Scales bitmap to fit inside maxWidth x maxHeight with its aspect ratio kept, enlarging it
     * when it is smaller. For example, 400x300 into 96x96 gives rates 0.24 and 0.32, so 0.24 and
     * 96x72, while 48x24 grows to 96x48.
     */
    public static Bitmap getResizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float wRate = (float) maxWidth / (float) bitmapWidth;
        float hRate = (float) maxHeight / (float) bitmapHeight;
        float rate = hRate;
        if (hRate > wRate) {
            rate = wRate;
        }
        int resizeWidth = (int) ((double) bitmap.getWidth() * rate);
        int resizeHeight = (int) ((double) bitmap.getHeight() * rate);
        return Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);
    }

    /**
     * First-page thumbnail fitted into 96x96 and rounded to the nearest pixel. A 612x792 page
     * gives a rate of 96/792 ≈ 0.1212, and 612*0.1212 + 0.5 truncates to 74, so the bitmap is
     * 74x96. Returned as RGB_565, or null on failure.
     */
    public static Bitmap getPdfThumbnail(Context context, Uri uri) {
        final int THUMBNAIL_SIZE = 96;
        ParcelFileDescriptor pfd = My.getParcelFileDescriptor(context, uri.toString());
        Bitmap bitmap = null;
        if (pfd != null) {
            try {
                PdfRenderer pdfRenderer = new PdfRenderer(pfd);
                PdfRenderer.Page page = pdfRenderer.openPage(0);
                int pageWidth = page.getWidth();
                int pageHeight = page.getHeight();
                float wRate = (float) THUMBNAIL_SIZE / (float) pageWidth;
                float hRate = (float) THUMBNAIL_SIZE / (float) pageHeight;
                float rate = hRate;
                if (hRate > wRate) {
                    rate = wRate;
                }
                int drawWidth = (int) (((float) pageWidth * rate) + 0.5);
                int drawHeight = (int) (((float) pageHeight * rate) + 0.5);
                if (page != null) {
                    bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // close the page
                    page.close();
                }
                pdfRenderer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                pfd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return My.convertRGB_565(bitmap);
    }

    /**
     * Out-parameter filled by getDiskInfo; both values are in bytes.
     */
    public static class DiskInfo {
        public long mTotalBytes;
        public long mFreeBytes;
    }

    /**
     * Reads volume totals with fstatvfs on a descriptor for any file on that volume. Total is
     * block size times block count; free is block size times free blocks, which also counts blocks
     * reserved for the superuser. Returns false and leaves diskInfo unchanged when the descriptor
     * cannot be opened or the call fails.
     */
    public static boolean getDiskInfo(Context context, Uri uri, DiskInfo diskInfo) {
        ParcelFileDescriptor fd = null;
        boolean result = false;
        try {
            fd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (fd != null) {
                StructStatVfs stat = Os.fstatvfs(fd.getFileDescriptor());
                diskInfo.mTotalBytes = stat.f_bsize * stat.f_blocks;
                diskInfo.mFreeBytes = stat.f_bsize * stat.f_bfree;
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Formats with decimal (1000-based) units and two fraction digits, rounded half up. Each unit
     * starts at 100 of the unit below, so 150,000 bytes prints as 0.15MB and 250,000,000 as
     * 0.25GB. Sizes of 100 bytes or less print as whole bytes. Grouping and decimal marks follow
     * the default locale.
     */
    public static String getSizeString(long fileSize) {
        final int FORMAT_FRAC_NUM = 2;
        String out;
        NumberFormat nf = NumberFormat.getNumberInstance();
        if ((double) fileSize > 100000000.0f) {
            nf.setMinimumFractionDigits(FORMAT_FRAC_NUM);
            nf.setMaximumFractionDigits(FORMAT_FRAC_NUM);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            out = nf.format((double) fileSize / 1000000000.0f) + "GB";
        } else if ((double) fileSize > 100000f) {
            nf.setMinimumFractionDigits(FORMAT_FRAC_NUM);
            nf.setMaximumFractionDigits(FORMAT_FRAC_NUM);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            out = nf.format((double) fileSize / 1000000f) + "MB";
        } else if ((double) fileSize > 100f) {
            nf.setMinimumFractionDigits(FORMAT_FRAC_NUM);
            nf.setMaximumFractionDigits(FORMAT_FRAC_NUM);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            out = nf.format((double) fileSize / 1000f) + "KB";
        } else {
            out = nf.format(fileSize) + "B";
        }
        return out;
    }

    /**
     * Returns the existing child folder if present; otherwise creates it, as a directory-MIME
     * document under a content parent or with a single mkdir under a file parent. A failure in
     * either case returns null.
     */
    public static Uri createDirectory(Context context, Uri targetDirUri, String dirName){
        Uri outputUri = My.withAppendPath(targetDirUri, dirName);
        if ( !My.isExists(context, outputUri)){
            String scheme = targetDirUri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                try {
                    outputUri = DocumentsContract.createDocument(context.getContentResolver(), targetDirUri, DocumentsContract.Document.MIME_TYPE_DIR, dirName);
                }catch (Exception e) {
                    e.printStackTrace();
                    outputUri = null;
                }
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                File file = new File(outputUri.getPath());
                if (!file.mkdir()) {
                    outputUri = null;
                }
            }
        }
        return outputUri;
    }

    /**
     * Picks a mask by cycling cnt through a 36-entry table, so counts 0 and 36 read the same
     * entry. cnt must not be negative.
     */
    public static byte getEncryptMask(int cnt) {
        // 暗号化マスク値
        final int[] encryptMask = {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        return (byte) encryptMask[cnt % encryptMask.length];
    }

    /**
     * Strips the first ".scramble." and then the first ".stream." from a display name, matched
     * case-insensitively and keeping the dot that follows. For example, "song.scramble.mp3" has
     * the marker at 4, giving "song" + ".mp3". A marker at index 0 is left alone, because only pos
     * > 0 is handled.
     */
    public static String getViewFname(String fname) {
        // 識別子部分を取り除く（直後の"."は残す）
        String encodeString = ".scramble.";
        int pos = fname.toLowerCase().indexOf(encodeString);
        if (pos > 0) {
            fname = fname.substring(0, pos) + fname.substring(pos + encodeString.length() - 1);
        }
        encodeString = ".stream.";
        pos = fname.toLowerCase().indexOf(encodeString);
        if (pos > 0) {
            fname = fname.substring(0, pos) + fname.substring(pos + encodeString.length() - 1);
        }
        return fname;
    }

    /**
     * Builds "vvvv-pppp-serial" with the vendor and product ids as four-digit lowercase hex; vid
     * 0x12, pid 0x1000 and serial "AB" give "0012-1000-AB". Only product ids 0x1000 and 0x751
     * produce a string; any other id, or an empty serial, gives "".
     */
    public static String getUsbIdString(UsbId usbId){
        String out = "";
        if ( usbId.serial.equals("") ){
            // シリアル番号が空の場合
            return out;
        }
        if ( usbId.pid == 0x1000 || usbId.pid == 0x751 ){
            out = String.format("%04x",usbId.vid) + "-";  // ベンダーID
            out += String.format("%04x",usbId.pid) + "-"; // プロダクトID
            out += usbId.serial;
        }
        return out;
    }

    /**
     * Treats an entry as scrambled when its decoded name contains ".scramble." in any letter case,
     * or when decoding changed the name at all.
     */
    public static boolean isScramble(Directory.Entry entry){
        if ( entry.mDecodedName.toLowerCase().contains(".scramble.")) {
            return true;
        }
        if ( !entry.mDecodedName.equals(entry.mEntryName)){
            return true;
        }
        return false;
    }

    /**
     * Shows a summary of the USB limits and its import history. dateLimit 0 or 999 and importMax 0
     * or 99 map to fixed strings, and other values print as numbers. When the persisted root has
     * initial data, the number of import records follows, each listed as device name and last
     * date.
     */
    public static void showUsbCheckResult(Context context, CfgManager cfgManager){
        String checkResult = "";
        String dateResult;
        String result;
        if ( cfgManager.mUsbInformation.dateLimit == 0 ){
            dateResult = context.getString(R.string.date_limit_0);
        }else{
            if ( cfgManager.mUsbInformation.dateLimit == 999 ){
                dateResult = context.getString(R.string.no_limit);
            }else {
                dateResult = String.valueOf(cfgManager.mUsbInformation.dateLimit);
            }
        }
        if ( cfgManager.mUsbInformation.importMax == 0){
            result = context.getString(R.string.device_limit_0);
        }else {
            if (cfgManager.mUsbInformation.importMax == 99) {
                result = context.getString(R.string.no_limit);
            } else {
                result = String.valueOf(cfgManager.mUsbInformation.importMax);
            }
        }
        checkResult += context.getString(R.string.date_limit) + ":" + dateResult + "\n";
        checkResult += context.getString(R.string.device_limit) + ":" + result + "\n";

        // インポート済データを取得
        Uri usbRoot = cfgManager.getPersistedUsbRoot();
        if ( usbRoot != null ) {
            InitialData initialData = InitialData.read(context, usbRoot);
            if ((initialData != null) && (initialData.importInfoList != null)) {
                checkResult += context.getString(R.string.device_used) + ":" + initialData.importInfoList.size() + "\n";
                if ( initialData.importInfoList.size() > 0 ) {
                    checkResult += context.getString(R.string.device_used_title) + "\n";
                    for ( int i = 0; i < initialData.importInfoList.size(); i++) {
                        ImportInfo importInfo = initialData.importInfoList.get(i);
                        checkResult += importInfo.mDeviceName + "(" + importInfo.mLastDate + ")\n";
                    }
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.usb_check_ok)).
                setMessage(checkResult).
                setPositiveButton(android.R.string.ok, null).
                create().
                show();
    }

    /**
     * True for names that begin with ".-" followed by a digit, such as ".-3a". Shorter names throw
     * StringIndexOutOfBoundsException, which is caught and gives false.
     */
    public static boolean isNameScramble(String name){
        boolean result = false;
        try {
            String scrambleHead = name.substring(0,1);
            if ( scrambleHead.equals(".") ){
                String str = name.substring(0,2);
                if ( str.equals(".-") ){
                    char c = name.charAt(2);
                    if ( Character.isDigit(c) ){
                        result = true;
                    }
                }
            }
        }catch (Exception ignored){

        }
        return result;
    }

    /**
     * Avoids repeating the maker name. With manufacturer "maker", model "maker Z5" gives "Maker
     * Z5", and model "Z5" also gives "Maker Z5".
     */
    public static String getDeviceNameSub(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged; null or empty input
     * gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * On API 24 and later prefers the Bluetooth name from secure settings. When that is absent, or
     * on older releases, the build manufacturer and model are used.
     */
    public static String getDeviceName(Context context){
        String deviceName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceName = Settings.Secure.getString(context.getContentResolver(),"bluetooth_name");
        }
        if (deviceName == null){
            deviceName = My.getDeviceNameSub();
        }
        return deviceName;
    }

    /**
     * Creates or reuses ".backupdate" in parentUri and overwrites it ("wt") with the current date
     * as yyyy/MM/dd in the platform default charset. Returns false on any failure; readBackupDate
     * reads the value back.
     */
    public static boolean writeBackupDate(Context context, Uri parentUri){
        boolean result = false;
        OutputStream outputStream = null;
        try {
            Uri backupDateUri = My.createFile(context, parentUri, ".backupdate");
            if ( backupDateUri != null ){
                // 現在日付ファイルの取得
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                ContentResolver contentResolver = context.getContentResolver();
                outputStream = contentResolver.openOutputStream(backupDateUri, "wt");
                String nowDate = sdf.format(System.currentTimeMillis());
                outputStream.write(nowDate.getBytes());
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Returns the text of parentUri/.backupdate, or null when it is missing or unreadable. The
     * buffer is sized from available() and filled by a single read.
     */
    public static String readBackupDate(Context context, Uri parentUri){
        String readDate = null;
        InputStream inputStream = null;
        try {
            Uri dateUri = My.withAppendPath(parentUri, ".backupdate");
            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(dateUri);
            byte[] buf = new byte[inputStream.available()];
            inputStream.read(buf);
            readDate = new String(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readDate;
    }
    /**
     * Pixels are dp times display density, so 132 dp at density 2.0 gives 264 px.
     */
    private static float convertDp2Px(float dp, Context context){
        float scale = context.getResources().getDisplayMetrics().density;
        return dp*scale;
    }

    /**
     * File-list tile size from the "MainSetting" preferences, checked in the order small, medium,
     * large: 66, 99 or 132 dp. Large defaults to true, so with nothing saved the size is 132 dp;
     * with all three stored as false it is 0.
     */
    public static int get_filelist_view_size_px(Context context){
        int size = 0;
        SharedPreferences pref = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        if ( pref.getBoolean("radioButton_filelist_view_small", false) ){
            size = 66;
        }else if ( pref.getBoolean("radioButton_filelist_view_medium", false) ){
            size = 99;
        }else if ( pref.getBoolean("radioButton_filelist_view_large", true) ){
            size = 132;
        }
        return (int)convertDp2Px(size, context);
    }

    /**
     * Same preference order as get_filelist_view_size_px, returning 0, 1 or 2; with nothing saved
     * the result is 2.
     */
    public static int get_filelist_view_size_num(Context context){
        int num = 0; // Small
        SharedPreferences pref = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        if ( pref.getBoolean("radioButton_filelist_view_small", false) ){
            num = 0;
        }else if ( pref.getBoolean("radioButton_filelist_view_medium", false) ){
            num = 1;
        }else if ( pref.getBoolean("radioButton_filelist_view_large", true) ){
            num = 2;
        }
        return num;
    }
    /**
     * Folder-list tiles are fixed at 66 dp, the small file-list size, whatever the settings say.
     */
    public static int get_folderlist_view_size_px(Context context){
        int size = 66;
        return (int)convertDp2Px(size, context);
    }

    /**
     * Counterpart of getThumbnailCacheFileUri for the ".lastmodified" side file, with the same
     * create and lookup rules. .cache is created even when create is false.
     */
    public static Uri getLastModifiedCacheFileUri(Context context, Uri rootUri, Uri uri, String fname, boolean create) {
        String rootScheme = rootUri.getScheme();
        String separator = null;
        boolean schemeContent = false;
        boolean schemeFile = false;
        if (ContentResolver.SCHEME_CONTENT.equals(rootScheme)) {
            schemeContent = true;
            separator = Uri.encode("/");
        } else if (ContentResolver.SCHEME_FILE.equals(rootScheme)) {
            schemeFile = true;
            separator = "/";
        }

        if (separator != null) {
            String rootPath = rootUri.toString();
            String currentPath = uri.toString().substring(rootPath.length());
            String[] paths = currentPath.split(separator);
            Uri targetUri = null;
            // まずは .cacheフォルダにアクセスする
            targetUri = My.createFolder(context, rootUri, ".cache");
            for (int i = 0; i < paths.length; i++) {
                if ((targetUri != null) && !paths[i].equals("")) {
                    if (create) {
                        if (schemeContent) {
                            String decodedPath = Uri.decode(paths[i]);
                            targetUri = My.createFolder(context, targetUri, decodedPath);
                        } else if (schemeFile) {
                            targetUri = My.createFolder(context, targetUri, paths[i]);
                        }
                    } else {// ディレクトリ指定の場合
                        if (schemeContent) {
                            // URIエンコードされたフォルダ名はデコードしてから追加する
                            String decodedPath = Uri.decode(paths[i]);
                            targetUri = My.withAppendPath(targetUri, decodedPath);
                        } else if (schemeFile) {
                            targetUri = My.withAppendPath(targetUri, paths[i]);
                        }
                    }
                }
            }
            if (targetUri != null) {
                if (create) {
                    targetUri = My.createFile(context, targetUri, fname + ".lastmodified");
                } else {// ディレクトリ指定の場合
                    targetUri = My.withAppendPath(targetUri, fname + ".lastmodified");
                }
            }
            return targetUri;
        }
        return null;
    }

    /**
     * Copies the provider's last-modified time (milliseconds) of srcUri onto the local file at
     * toFileUri, which must be a file URI. Returns setLastModified's result, or false on any
     * exception, including a null cursor.
     */
    public static boolean copyLastModifiedFromUSB(Context context, Uri srcUri, Uri toFileUri) {
        boolean result = false;
        // 取り出し元の最終更新日時をコピー
        try {
            // ドキュメントプロバイダから読み出してから設定する
            ContentResolver contentResolver = context.getContentResolver();
            String[] columns = {DocumentsContract.Document.COLUMN_LAST_MODIFIED};
            Cursor cursor = contentResolver.query(srcUri, columns, null, null, null);
            cursor.moveToFirst();
            long lastModified = cursor.getLong(0);
            cursor.close();
            File tofile = new File(toFileUri.getPath());
            result = tofile.setLastModified(lastModified);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Records the local file's modification time on the USB as decimal milliseconds in the
     * .lastmodified side file of filename. Mirror folders are created as needed and any old value
     * is truncated. Returns false when the side file cannot be created or written;
     * getLastModifiedFromUSB reads the value back.
     */
    public static boolean copyLastModifiedToUSB(Context context, Uri localFileUri, Uri rootUri, Uri fromContentUri, String filename) {
        Uri lastModifiedUri = My.getLastModifiedCacheFileUri(context, rootUri, fromContentUri, filename, true);
        // 存在場合のみ処理する
        if (lastModifiedUri != null) {
            OutputStream outputStream = null;
            try {
                String date = String.valueOf(new File(localFileUri.getPath()).lastModified());
                ContentResolver contentResolver = context.getContentResolver();
                outputStream = contentResolver.openOutputStream(lastModifiedUri, "wt");
                outputStream.write(date.getBytes());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads the time stored by copyLastModifiedToUSB. 0 means unknown and is returned when the
     * side file is missing, unreadable or not a number. The size comes from available() and the
     * data from a single read call.
     */
    public static long getLastModifiedFromUSB(Context context, Uri usbRootUri, Uri currentPathUri, String contentName){
        long result = 0;
        Uri usbLastUri = getLastModifiedCacheFileUri(context,usbRootUri,currentPathUri,contentName, false);
        if ( usbLastUri == null ){
            return 0;
        }
        // 存在チェック
        if (!My.isExists(context, usbLastUri)){
            return 0;
        }
        InputStream inputStream = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(usbLastUri);
            byte[] buf = new byte[inputStream.available()];
            inputStream.read(buf);
            result = Long.parseLong(new String(buf));
        } catch (Exception ignored) {
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Streams sourceUri into destUri in 1 KB blocks, opening the destination with "wt" so older
     * content is truncated. Returns true only after the whole source has been copied; both streams
     * are closed in finally.
     */
    public static boolean fileCopy(Context context, Uri sourceUri, Uri destUri){
        boolean result = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            ContentResolver cr = context.getContentResolver();
            inputStream = cr.openInputStream(sourceUri);
            outputStream = cr.openOutputStream(destUri, "wt");
            byte[] buf = new byte[1024];
            int size;
            // read returns -1 only at the end of the stream, which ends the loop; a zero-length
            // read writes nothing and the loop continues.
            while ((size = inputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, size);
            }
            result = true;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Opens the guide page in whichever app handles ACTION_VIEW. The guideURL from the latest USB
     * information is used when it is set; otherwise the built-in default address is used.
     */
    public static void showUserGuide(Activity activity, CfgManager cfgManager){
        final String defaultURL = "http://www.guide-host.example/HELP.html";
        String url;
        UsbInformation usbInformation = cfgManager.readLatestUsbInformation();
        if ( usbInformation == null){
            url = defaultURL;
        }else{
            if ( usbInformation.guideURL.equals("")){
                url = defaultURL;
            }else{
                url = usbInformation.guideURL;
            }
        }
        Uri guideURL = Uri.parse(url);
        //暗黙的なインテント(アクションと引数)を設定し、アクティビティの呼び出しをします。
        activity.startActivity( new Intent(Intent.ACTION_VIEW, guideURL) );

    }

    /**
     * Returns the scale that fits width x height inside maxWidth x maxHeight without distortion,
     * which is the smaller ratio. For example, 4000x3000 into 1920x1080 gives 0.48 and 0.36, so
     * 0.36. Unlike getResizeBitmap, it only computes the factor.
     */
    public static float getResizeScale(int maxWidth, int maxHeight, int width, int height){
		float wRate = (float) maxWidth / (float) width;
		float hRate = (float) maxHeight / (float) height;
		return (hRate < wRate) ? hRate : wRate;
	}
}
