/*
 * Copies one USB file, plus its thumbnail when it has one, into the app's private files directory
 * on a background thread. Before each copy it writes a matching id file under a parallel .usbid
 * tree. onPreExecute stores its pre-checks in mResult and, for large files, shows a progress
 * dialog with a Stop button. doInBackground copies only when mResult is empty, and onPostExecute
 * dismisses the dialog and hands the result string to the optional CallBackTask. The cancel flag
 * is the one piece of state shared by the dialog's UI thread and the copy loop, and a cancelled
 * import removes what it wrote.
 */
package net.bradavan.usbplayer.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.bradavan.usbplayer.R;

public class AsyncImport extends AsyncTask<Void, Integer, String> {
    private Activity mActivity;
    private ProgressDialog mDialog = null;
    private CfgManager mCfgManager;

    /**
     * mUsbDriveRootUri feeds Import.preProcess and the timestamp lookup. mUsbRootUri decides the
     * DCIM case and is the base for internal paths. mUsbCurrentUri is the folder searched for the
     * item and its thumbnail.
     */
    private Uri mUsbDriveRootUri;
    private Uri mUsbRootUri;
    private Uri mUsbCurrentUri;
    private FileListItem mFileListItem;

    /**
     * An empty string means no error. After onPreExecute it holds the pre-check message, and after
     * doInBackground it holds the copy outcome, which is also what the callback receives.
     */
    private String mResult;
    /**
     * Set from the dialog's cancel listener on the UI thread and polled by the copy loop.
     */
    private volatile boolean mIsCancel;


    /**
     * Optional: if setOnCallBack is never called it stays null and the result is dropped.
     */
    private CallBackTask mCallbacktask;

    public AsyncImport(Activity activity, CfgManager cfgManager, Uri usbDriveRootUri, Uri usbRootUri, Uri currentUri, FileListItem fileListItem) {
        this.mActivity = activity;
        this.mCfgManager = cfgManager;
        this.mUsbDriveRootUri = usbDriveRootUri;
        this.mUsbRootUri = usbRootUri;
        this.mUsbCurrentUri = currentUri;
        this.mFileListItem = fileListItem;
    }

    protected void onPreExecute() {
        super.onPreExecute();

        mIsCancel = false;
        String uriPath = mUsbRootUri.getPath();
        // The last five characters of the root path, uppercased, choose the mode. A root ending in
        // ':DCIM' or ':dcim' skips Import.preProcess and starts with an empty, passing result.
        String root = uriPath.substring(uriPath.length() - 5).toUpperCase();
        if (root.equals(":DCIM")) {
            mResult = "";
        } else {
            mResult = net.bradavan.usbplayer.application.Import.preProcess(mActivity, mCfgManager, mUsbDriveRootUri);
        }

        if (mResult.equals("")) { //错误检查成功，开始主处理
            long size = mFileListItem.mDocumentFile.mSize;
            // For example, a 150MB file has 153600 KB, which exceeds 102400 KB, so the dialog is
            // used. Files of any size are copied in doInBackground.
            if (size > 100 * 1024 * 1024) { // 大于100MB的文件，显示进度条
                //设置dialog的属性
                mDialog = new ProgressDialog(mActivity);
                mDialog.setTitle(mActivity.getString(R.string.scramble_wait));
                mDialog.setMessage(mActivity.getString(R.string.import_now));
                mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                // The Stop button only cancels the dialog, and the cancel listener below turns
                // that into mIsCancel. setCancelable(false) keeps the back key and outside touches
                // from cancelling, so Stop is the only way to set the flag.
                mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.stop), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

                mDialog.setCancelable(false);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mIsCancel = true;
                    }
                });

                // The maximum is expressed in KB so that it fits an int even for very large files.
                int max = (int) (size / 1024);
                mDialog.setMax(max);
                mDialog.setProgress(0);
                mDialog.show();
                // Keeps the screen on while the dialog is showing, so a long copy is not
                // interrupted by the display timing out.
                mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * 获取内部存储路径
     *
     * @param context   APP Context
     * @param usbUri    U盘根目录URI
     * @param targetUri 目标文件URI
     * @return 内部存储路径
     */
    private String getInternalPath(Context context, Uri usbUri, Uri targetUri) {
        String usbPath = usbUri.getPath();
        String internalPath = context.getFilesDir().getPath();
        String filePath = targetUri.getPath();
        String usbRoot = usbPath.substring(usbPath.length() - 5).toUpperCase(); // 后5位
        // DCIM imports keep only the file name and place it directly inside the dcim_import_folder
        // directory of the files directory.
        if (usbRoot.equals(":DCIM")) {
            String fileName = new File(filePath).getName();
            // When My.isNameScramble accepts the name, its first two characters are dropped and
            // the rest goes to NameScramble.JieMi with the USB's decoded key. The internal copy
            // then uses the name that call returns.
            if (My.isNameScramble(fileName)) {
                String escape_fileName = fileName.substring(2);
                fileName = NameScramble.JieMi(escape_fileName, mCfgManager.mUsbInformation.decodedKey);
            }
            fileName = internalPath + "/" + mActivity.getString(R.string.dcim_import_folder) + "/" + fileName;
            return fileName;
        } else {
            // Other roots keep the folder structure: the part of the file path after the root path
            // is appended to the files directory. For example, root path '/r' and file path
            // '/r/a/b.mp3' give filesDir + '/a/b.mp3'.
            String fileName = internalPath + filePath.substring(usbPath.length());
            return fileName;
        }
    }

    /**
     * 获取usbId文件存储于内部存储中的路径
     *
     * @param context   APP Context
     * @param usbUri    U盘根目录URI
     * @param targetUri 目标文件URI
     * @return usbId文件的内部存储路径
     */
    private String getUsbIdInternalPath(Context context, Uri usbUri, Uri targetUri) {
        // Builds the same path as getInternalPath, but inside a '.usbid' folder of the files
        // directory, so each imported file has an id file at a mirrored location. deleteInternal
        // depends on the two paths staying in step.
        String usb_id_dir = "/.usbid";
        String usbRootPath = usbUri.getPath();
        String filePath = targetUri.getPath();
        String internalPath = context.getFilesDir().getPath();
        String rootPath = usbRootPath.substring(usbRootPath.length() - 5).toUpperCase(); // 后5位
        if (rootPath.equals(":DCIM")) {
            String fileName = new File(filePath).getName();
            String id_fileName = null;
            if (My.isNameScramble(fileName)) {
                id_fileName = fileName.substring(2); //除去加密标志“.-”
                String decode_fileName = NameScramble.JieMi(id_fileName, mCfgManager.mUsbInformation.decodedKey);
                id_fileName = internalPath + usb_id_dir + "/" + mActivity.getString(R.string.dcim_import_folder) + "/" + decode_fileName;
            } else {
                id_fileName = internalPath + usb_id_dir + "/" + mActivity.getString(R.string.dcim_import_folder) + "/" + fileName;
            }
            return id_fileName;
        } else {
            String fileName = internalPath + usb_id_dir + filePath.substring(usbRootPath.length());
            return fileName;
        }
    }

    /**
     * 创建usbId文件
     *
     * @param context   APP Context
     * @param usbUri    U盘根目录URI
     * @param targetUri 目标文件URI
     * @param usbId     写入文件的usbId字符串
     * @return 成功：true，失败：false
     */
    private boolean makeUsbIdFile(Context context, Uri usbUri, Uri targetUri, String usbId) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            String idFileName = getUsbIdInternalPath(context, usbUri, targetUri);
            File idOutFile = new File(idFileName);
            File idParentPath = idOutFile.getParentFile();
            // The mkdirs result is not checked, so if folder creation fails it shows up as an
            // exception from FileOutputStream and a false return.
            if (idParentPath != null) { // 创建目录
                idParentPath.mkdirs();
            }
            fos = new FileOutputStream(new File(idFileName));
            // The bytes use the platform default charset, and an existing id file is overwritten.
            fos.write(usbId.getBytes());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将USB文件复制到内部存储中
     *
     * @param context      APP Context
     * @param usbUri       USB根目录Uri
     * @param targetUri    目标文件Uri
     * @param isShowUpdate 是否显示更新进度
     * @param backupName       源文件名
     * @return 成功：true，失败：false
     */
    private boolean copyToInternal(Context context, final Uri usbUri, Uri targetUri, String usbId, boolean isShowUpdate, String backupName) {
        boolean result = false;
        boolean isSave = true; //在复制文件前还必须创建usbIdFile文件
        FileOutputStream fos = null;
        InputStream is = null;

        // The id file must be written first; if writing it fails, nothing is copied and false is
        // returned without touching the target path.
        isSave = makeUsbIdFile(context, usbUri, targetUri, usbId);
        if (isSave) {
            String filePath = getInternalPath(context, usbUri, targetUri);
            try {
                File outFile = new File(filePath);
                File parentPath = outFile.getParentFile();
                if (parentPath != null) {
                    parentPath.mkdirs();
                }

                is = context.getContentResolver().openInputStream(targetUri);
                fos = new FileOutputStream(new File(filePath));
                int length = 0;
                int progress = 0;
                // Progress advances once per read, and each read returns at most 1024 bytes, so it
                // tracks KB copied against the dialog maximum set in onPreExecute.
                byte[] buf = new byte[1024];
                while ((length = is.read(buf)) >= 0) {
                    fos.write(buf, 0, length);
                    if (isShowUpdate)
                        onProgressUpdate(++progress);
                    // Cancellation is checked after each write and only stops the loop. result
                    // still becomes true, and importCopy then sees mIsCancel and deletes the
                    // partial file.
                    if (mIsCancel) {
                        break;
                    }
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                    // This timestamp step runs even after a failed or cancelled copy. If a backup
                    // name is given, My.getLastModifiedFromUSB is asked first; a 0 from it, or no
                    // name at all, falls back to My.copyLastModifiedFromUSB.
                    long modifiedTime = 0;
                    if (backupName != null) {
                        modifiedTime = My.getLastModifiedFromUSB(context, mUsbDriveRootUri, mUsbCurrentUri, backupName);
                    }
                    if (modifiedTime != 0) {
                        File localFile = new File(filePath);
                        localFile.setLastModified(modifiedTime);
                    } else {
                        My.copyLastModifiedFromUSB(context, targetUri, Uri.fromFile(new File(filePath)));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 删除内部存储文件
     */
    private boolean deleteInternal(Context context, Uri usbUri, Uri targetUri) {
        boolean result = false;

        String idFileName = getUsbIdInternalPath(context, usbUri, targetUri); //获取存储于内部存储中的路径
        File idInFile = new File(idFileName);
        // A missing id file counts as already removed. The data file is deleted only when removing
        // the id file succeeded, and a missing data file also leaves the result true.
        if (idInFile.exists())
            result = idInFile.delete();
        else
            result = true;

        if (result) {
            String filePath = getInternalPath(context, usbUri, targetUri); //获取存储于内部存储中的路径
            File inFile = new File(filePath);
            if (inFile.exists()) {
                result = inFile.delete();
            }
        }

        return result;
    }

    private String importCopy() {
        String errMsg = "";
        Uri usbUri = null;
        Uri thumbUri = null;

        // Both the item and its thumbnail are looked up by entry name in the current USB folder.
        // thumbUri stays null when the item has no thumbnail file.
        usbUri = My.findFile(mActivity, mUsbCurrentUri, mFileListItem.mDocumentFile.mEntryName);
        if (mFileListItem.mThumbnailFile != null) {
            thumbUri = My.findFile(mActivity, mUsbCurrentUri, mFileListItem.mThumbnailFile.mEntryName);
        }
        String usbId = My.getUsbIdString(mCfgManager.mUsbInformation.usbId); // 获取u盘usbId字符串
        boolean ret = false; //usbId写入是否成功

        // The main file is copied with progress updates and passes its entry name for the
        // timestamp lookup. The thumbnail is copied afterwards, without progress and with no
        // backup name, and only if the main copy succeeded.
        ret = copyToInternal(mActivity, mUsbRootUri, usbUri, usbId, true, mFileListItem.mDocumentFile.mEntryName);
        if (ret && thumbUri != null) {
            ret = copyToInternal(mActivity, mUsbRootUri, thumbUri, usbId, false, null);
        }

        // Cancellation takes priority over a copy error. The files written so far are deleted,
        // with the delete results ignored, and the stop message is returned.
        if (mIsCancel) {
            deleteInternal(mActivity, mUsbRootUri, usbUri); // 删除内部存储文件
            if (thumbUri != null)
                deleteInternal(mActivity, mUsbRootUri, thumbUri);
            errMsg = mActivity.getString(R.string.import_stop);
        } else if (!ret) {
            errMsg = mActivity.getString(R.string.import_error_copy);
        }
        return errMsg;
    }

    protected String doInBackground(Void... params) {
        // Copies only when onPreExecute's checks passed; otherwise it returns their error.
        if (mResult.equals(""))
            mResult = importCopy();
        return mResult;
    }

    /**
     * mDialog is null for files of 100MB or less, so progress updates are then ignored.
     */
    protected void onProgressUpdate(Integer... values) {
        if (mDialog != null)
            mDialog.setProgress(values[0]);
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Drops the activity reference once the task has finished. The callback then receives the
        // result string, which is empty on success.
        mActivity = null;
        if (mCallbacktask != null) {
            mCallbacktask.CallBack(result);
        }
    }

    public void setOnCallBack(CallBackTask callbacktask) {
        this.mCallbacktask = callbacktask;
    }

    /**
     * The default CallBack does nothing; callers subclass it and override CallBack to receive the
     * result string.
     */
    public static class CallBackTask {
        public void CallBack(String result) {
        }
    }
}
