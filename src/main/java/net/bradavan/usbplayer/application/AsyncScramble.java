/*
 * Renames every file in a USB folder tree into or out of scrambled form on a background thread,
 * while showing a progress dialog whose maximum the caller supplies. Scrambled names carry a '.-'
 * prefix. Scrambling puts that prefix before the NameScramble.JiaMi result, and unscrambling
 * passes the rest of the name to NameScramble.JieMi. Each rename is followed by
 * My.renameCacheFile. The dialog's Stop button sets a cancel flag that the recursive walk checks
 * after each entry, and the final code (OK, CANCEL or ERROR) goes to the optional CallBackTask.
 */
package net.bradavan.usbplayer.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.util.ArrayList;

import net.bradavan.usbplayer.R;

public class AsyncScramble extends AsyncTask<Void, Integer, Integer> {
    public static int SCRAMBLE_OK = 0;
    public static int SCRAMBLE_CANCEL = SCRAMBLE_OK + 1;
    public static int SCRAMBLE_ERROR = SCRAMBLE_CANCEL + 1;

    // 错误码说明：
    // 0：成功
    // 1：停止
    // 2：出错

    private Activity mActivity;
    private ProgressDialog mDialog = null;

    private Uri mDriveRootUri;
    private Uri mTargetUri;
    private boolean mIsScramble;
    private byte[] mDecodedKey;
    /**
     * The dialog maximum comes from the caller and is not computed or checked here.
     */
    private int mMax;

    private boolean mIsCancel;
    /**
     * Counts successful renames across every level of recursion, since all scramble calls share
     * it; doInBackground resets it to zero.
     */
    private int mProgress;
    private CallBackTask mCallbacktask;

    public AsyncScramble(Activity activity, Uri driveRootUri, Uri targetUri, boolean isScramble, byte[] decodedKey, int max) {
        this.mActivity = activity;
        this.mDriveRootUri = driveRootUri;
        this.mTargetUri = targetUri;
        this.mIsScramble = isScramble;
        this.mDecodedKey = decodedKey;
        this.mMax = max;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        //设置dialog的属性
        mDialog = new ProgressDialog(mActivity);
        mDialog.setTitle(mActivity.getString(R.string.scramble_wait));
        if (mIsScramble)
            mDialog.setMessage(mActivity.getString(R.string.scramble_on_now));
        else
            mDialog.setMessage(mActivity.getString(R.string.scramble_off_now));

        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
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

        mDialog.setMax(mMax);
        mDialog.setProgress(0);
        mDialog.show();
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private int scramble(Context context, Uri currentUri, boolean isScramble, byte[] decodedKey) {
        ArrayList<Directory.Entry> entries;
        Directory.Entry entry;
        String newName;
        int result = SCRAMBLE_OK;
        entries = Directory.getDirectoryEntries(context, currentUri, mDecodedKey, false, false);
        // The loop stops at the first result that is not SCRAMBLE_OK, including one returned from
        // a subfolder, so an error or cancel also ends the walk of every enclosing folder.
        for (int i = 0; i < entries.size() && result == SCRAMBLE_OK; i++) {
            entry = entries.get(i);
            if (!entry.mIsDirectory) { //文件，重命名
                // Files already in the requested state are skipped and do not advance progress.
                // For example, scrambling leaves '.-x' alone but renames 'a.jpg' to '.-' followed
                // by its JiaMi result.
                if (entry.mEntryName.substring(0, 2).equals(".-")) { //文件已加密
                    if (!isScramble) {
                        newName = NameScramble.JieMi(entry.mEntryName.substring(2), decodedKey);
                        // A null from My.renameTo or a false from My.renameCacheFile ends the walk
                        // with SCRAMBLE_ERROR. Progress advances only when both calls succeed.
                        if (My.renameTo(context, currentUri, entry.mEntryName, newName) == null) {
                            result = SCRAMBLE_ERROR;
                        } else if (!My.renameCacheFile(context, mDriveRootUri, currentUri, entry.mEntryName, newName)) {
                            result = SCRAMBLE_ERROR;
                        } else {
                            mProgress++;
                            onProgressUpdate(mProgress);
                        }
                    }
                } else {
                    if (isScramble) {
                        newName = ".-" + NameScramble.JiaMi(entry.mEntryName, decodedKey);
                        if (My.renameTo(context, currentUri, entry.mEntryName, newName) == null) {
                            result = SCRAMBLE_ERROR;
                        } else if (!My.renameCacheFile(context, mDriveRootUri, currentUri, entry.mEntryName, newName)) {
                            result = SCRAMBLE_ERROR;
                        } else {
                            mProgress++;
                            onProgressUpdate(mProgress);
                        }
                    }
                }
            } else { //文件夹，递归
                Uri newUri = My.findFile(context, currentUri, entry.mEntryName);
                result = scramble(context, newUri, isScramble, decodedKey);
            }

            // Checked after every entry, so a cancel replaces even an error set for that same
            // entry.
            if (mIsCancel)
                result = SCRAMBLE_CANCEL;
        }
        return result;
    }

    protected Integer doInBackground(Void... params) {
        int errCode = SCRAMBLE_OK;
        mProgress = 0;
        mIsCancel = false;
        // Any exception during the walk is reported as SCRAMBLE_ERROR instead of escaping the
        // task.
        try {
            errCode = scramble(mActivity, mTargetUri, mIsScramble, mDecodedKey);
        } catch (Exception e) {
            errCode = SCRAMBLE_ERROR;
            e.printStackTrace();
        }
        return errCode;
    }

    protected void onProgressUpdate(Integer... values) {
        mDialog.setProgress(values[0]);
    }

    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mActivity = null;
        if (mCallbacktask != null) {
            mCallbacktask.CallBack(result.intValue());
        }
    }

    public void setOnCallBack(CallBackTask callbacktask) {
        this.mCallbacktask = callbacktask;
    }

    /**
     * Independent of the task itself. With isScramble true, target counts files whose names start
     * with '.-'; otherwise it counts the files that do not. total counts every file, and the
     * counts of subfolders are added in recursively.
     */
    public static FileCounter getFileCount(Context context, Uri currentUri, boolean isScramble, byte[] decodedKey) {
        FileCounter counter = new FileCounter();
        Directory.Entry entry;
        ArrayList<Directory.Entry> entries = Directory.getDirectoryEntries(context, currentUri, decodedKey, false, false);
        FileCounter subCount;
        for (int i = 0; i < entries.size(); i++) {
            entry = entries.get(i);

            if (!entry.mIsDirectory) { //是文件要统计
                if (entry.mEntryName.substring(0, 2).equals(".-")) {
                    if (isScramble) {
                        counter.target++;
                    }
                } else {
                    if (!isScramble) {
                        counter.target++;
                    }
                }
                counter.total++;
            } else { //文件夹，递归
                Uri newUri = My.findFile(context, currentUri, entry.mEntryName);
                subCount = getFileCount(context, newUri, isScramble, decodedKey);

                counter.target += subCount.target;
                counter.total += subCount.total;

            }
        }

        return counter;
    }

    public static class FileCounter {
        public int target;
        public int total;
    }

    /**
     * The default CallBack does nothing; override it to receive SCRAMBLE_OK, SCRAMBLE_CANCEL or
     * SCRAMBLE_ERROR as an int.
     */
    public static class CallBackTask {
        public void CallBack(int result) {
        }

    }
}
