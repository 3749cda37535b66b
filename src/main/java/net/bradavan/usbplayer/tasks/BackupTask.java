/*
 * Backs up a local folder tree to a document-tree destination, running on a loader's background
 * thread. loadInBackground first walks the source with calcSize to get a file count and a byte
 * total. backupDCIM then finds or creates DCIM/<device name> under the destination, and
 * copyDocumentFiles mirrors the tree into it, skipping dot-named entries and files already backed
 * up. Progress, percentage and current-file text go to the handler as messages, and onStopLoading
 * sets the mIsBreak flag that the walk and the copy loop poll. The result string is empty on
 * success, or else a stop, skip or error marker.
 */
package net.bradavan.usbplayer.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.NameScramble;

public class BackupTask extends MyAsyncTaskLoader<String> {
    private long mSrcTotalCount;
    private long mSrcTotalSize;
    private long mProgressSize;
    private long mProgressCount;
    private Uri mDestUri;
    private byte[] mDecodedKey;
    private boolean mIsFileNameScramble;
    /**
     * Volatile because onStopLoading writes it from the loader's calling thread while the copy
     * loop reads it on the background thread; backupDCIM resets it to false after each walk.
     */
    private volatile boolean mIsBreak;
    /**
     * Starts true and turns false at the first file that is actually copied; it stays true if
     * every file was already on the destination.
     */
    private boolean mIsSkipAll;
    private String mSrcPath;
    public BackupTask(Context c, Handler h,
                      String srcPath, Uri destUri, byte[] decodedKey, boolean isFileNameScramble) {
        super(c, h);
        mSrcPath = srcPath;
        mDestUri = destUri;
        mDecodedKey = decodedKey;
        mIsFileNameScramble = isFileNameScramble;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        mIsBreak = true;
    }

    @Override
    public String loadInBackground() {
        mSrcTotalCount = 0;
        mSrcTotalSize = 0;
        // Set before the walk so that a run in which isExistBackup matches every file ends as
        // "skip_all".
        mIsSkipAll = true;
        long elapsedNanos = System.nanoTime();
        calcSize(DocumentFile.fromFile(new File(mSrcPath)));
        elapsedNanos = System.nanoTime() - elapsedNanos;
        Log.d("bench", "calcSize　" + elapsedNanos/1000000 + "(ms)");
        String result = "";
        // A count of zero means the source holds nothing but dot-named entries, or nothing at all;
        // this is reported as "no_data" without touching the destination.
        if(mSrcTotalCount>0) {
            mProgressSize = 0;
            mProgressCount = 0;
            progressSendSize();
            elapsedNanos = System.nanoTime();
            result = backupDCIM(mDestUri, mSrcPath);
            elapsedNanos = System.nanoTime() - elapsedNanos;
            Log.d("bench", "backupDCIM　" + elapsedNanos/1000000 + "(ms)");
            if (result=="" && mIsSkipAll) result = "skip_all";
        } else {
            result = "no_data";
        }
        return result;
    }
    private String backupDCIM(Uri destUri, String srcPath) {
        Uri srcUri = Uri.fromFile(new File(srcPath));

        // The destination layout is <dest>/DCIM/<device name>. Each level is looked up first and
        // created only when missing, so repeated backups reuse the same folder.
        Uri dcimUri = My.findFile(getContext(), destUri, "DCIM");
        if(dcimUri == null) {//nullなら新規フォルダ作成
            dcimUri = My.createDirectory(getContext(), destUri, "DCIM");
        }
        Uri destDirUri = null;
        if(dcimUri != null) {
            destDirUri = My.findFile(getContext(), dcimUri, My.getDeviceName(getContext()));
            if (destDirUri == null) {//destDirがnullなら新規フォルダ作成
                destDirUri = My.createDirectory(getContext(), dcimUri, My.getDeviceName(getContext()));
            }
        }
        // Reached when either folder could not be found or created; the suffix 1 sets this failure
        // apart from the numbered errors in copyDocumentFiles.
        if(destDirUri==null) {
            return getContext().getString(R.string.copy_error) + "1";
        }
        String result = copyDocumentFiles(srcUri, destDirUri);
        // copyDocumentFiles returns null for a complete walk, and that is turned into the empty
        // success string here.
        if(result == null) result = "";
        // Only a complete walk reaches My.writeBackupDate; a stop or an error leaves it out.
        if(result.equals("")) {
            My.writeBackupDate(getContext(), destDirUri);
        }
        mIsBreak = false;
        return result;
    }

    private void progressSendSize() {
        if(mHandler != null) {
            Bundle data = new Bundle();
            // Sends 100 under the progress key with what=2 before any file is copied.
            data.putInt("MyAsyncTaskLoader.PROGRESS", 100);
            Message msg = new Message();
            msg.setData(data);
            msg.what = 2;
            mHandler.sendMessage(msg);
        }
    }
    private void progressUp(long offset) {
        if(mHandler != null) {
            mProgressSize += offset;
            Bundle data = new Bundle();
            // Running bytes over the calcSize total, times 100 and truncated to an int: 50 MB done
            // of 200 MB sends 25. mProgressSize only grows while a handler is present.
            data.putInt("MyAsyncTaskLoader.PROGRESS", (int)(((double)mProgressSize / (double)mSrcTotalSize) * 100));
            Message msg = new Message();
            msg.setData(data);
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    private void setFileInfo(String info) {
        if(mHandler != null) {
            Bundle data = new Bundle();
            data.putString("MyAsyncTaskLoader.FILEINFO", info);
            Message msg = new Message();
            msg.setData(data);
            msg.what = 3;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Counts files and sums their sizes recursively, skipping entries whose names start with ".",
     * as the copy walk does; these totals drive the progress and the "[n/total]" display.
     */
    private void calcSize(DocumentFile file) {
        DocumentFile[] files = file.listFiles();
        for(int i=0; i<files.length; i++) {
            if(files[i].isDirectory()) {
                if(! files[i].getName().startsWith(".")) calcSize(files[i]);
            } else if(! files[i].getName().startsWith(".")) {
                mSrcTotalCount++;
                mSrcTotalSize += files[i].length();
            }
        }
    }

    /**
     * Scales by powers of 1000 with two decimals, rounded HALF_UP, in the default locale's number
     * format, and each unit starts above 100 of the next smaller one. For example, 500 bytes gives
     * 0.50KB, 1,234,567 gives 1.23MB and 250,000,000 gives 0.25GB, while 100 or less prints as
     * whole bytes, such as 100B.
     */
    private static String getSizeString(long size) {
        double dsize = (double) size;
        String ret;
        NumberFormat nf = NumberFormat.getNumberInstance();
        if(dsize>100000000) {
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            ret = nf.format(dsize / 1000000000) + "GB";
        } else if (dsize>100000) {
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            ret = nf.format(dsize / 1000000) + "MB";
        } else if (dsize>100) {
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            nf.setRoundingMode(RoundingMode.HALF_UP);
            ret = nf.format(dsize / 1000) + "KB";
        } else {
            ret = nf.format(size) + "B";
        }
        return ret;
    }
    private boolean isExistBackup(Uri destDirUri, File srcFile, String fileName, String scrambleFileName) {
        // バックアップファイルが存在するかチェック
        // 日付とサイズをチェックして一致したらtrue
        for(int i=0; i<2; i++) {
            Uri testDestUri;
            if (i == 0) {
                testDestUri = My.withAppendPath(destDirUri, fileName);
            } else {
                testDestUri = My.withAppendPath(destDirUri, scrambleFileName);
            }
            DocumentFile testDestFile = DocumentFile.fromSingleUri(getContext(), testDestUri);
            if (testDestFile.exists()) {
                // A copy counts as backed up when it is at least as new as the source and has the
                // same length, and its skipped bytes still advance progress. Otherwise the
                // mismatched copy is deleted so a fresh one can be written.
                if (testDestFile.lastModified() >= srcFile.lastModified() && testDestFile.length() == srcFile.length()) {
                    progressUp(srcFile.length());
                    return true;
                } else {
                    testDestFile.delete();
                }
            }
        }
        return false;
    }

    private String copyDocumentFiles(Uri docSrcUri, Uri docDestUri) {
        // Lists the source through java.io.File on the URI's path, so docSrcUri must be a file URI
        // whose path is a directory.
        File[] files = new File(docSrcUri.getPath()).listFiles();
        for(int i=0; i<files.length; i++) {
            // The stop flag is checked before each entry, so a stop between files returns "break"
            // without starting another copy.
            if(mIsBreak) return "break";
            if(!files[i].getName().startsWith(".")) {
                if (files[i].isDirectory()) {
                    Uri destDirUri = My.createDirectory(getContext(), docDestUri, files[i].getName());
                    if (destDirUri == null) return getContext().getString(R.string.copy_error) + "2";
                    // Any non-null result from a subdirectory ends this level too. "break" passes
                    // up unchanged, while an error gets ":3" appended at each level it passes, so
                    // a file error two folders below the root ends in "4:3:3".
                    String result = copyDocumentFiles(My.findFile(getContext(), docSrcUri, files[i].getName()), destDirUri);
                    if (result != null) {
                        if(result.equals("break")) {
                            return result;
                        } else {
                            return result + ":3";
                        }
                    }
                } else {
                    // Incremented before the backup check, so skipped files still count toward the
                    // n shown in "[n/total]".
                    mProgressCount++;
                    String originFileName = files[i].getName();
                    // The ".-" prefix makes the scrambled name start with a dot, the same marker
                    // that both walks skip on the source side.
                    String scrambledFileName = ".-" + NameScramble.JiaMi(originFileName, mDecodedKey);
                    if (!isExistBackup(docDestUri, files[i], originFileName, scrambledFileName)) {
                        setFileInfo("[ " + mProgressCount + "/" + mSrcTotalCount + " ] " + originFileName + " (" + getSizeString(files[i].length()) + ")");
                        mIsSkipAll = false;
                        String destFileName;
                        if (mIsFileNameScramble) {
                            // The file is written under a .partial name and renamed only after a
                            // full copy, so the final name, which is what isExistBackup checks,
                            // never belongs to an incomplete file.
                            destFileName = scrambledFileName + ".partial";
                        } else {
                            destFileName = originFileName + ".partial";
                        }
                        Uri docDestFileUri = My.createFile(getContext(), docDestUri, destFileName);

                        if (docDestFileUri == null) return getContext().getString(R.string.copy_error) + "3";

                        Uri docSrcFileUri = My.findFile(getContext(), docSrcUri, originFileName);
                        boolean result = copy(docSrcFileUri, docDestFileUri);
                        // On failure the partial file is removed; a stop reports "break" instead
                        // of error 4 so the caller can tell the two apart.
                        if (!result) {
                            if (My.isExists(getContext(), docDestFileUri)) {
                                My.deleteDocument(getContext(), docDestFileUri);
                            }
                            if (mIsBreak) return "break";
                            return getContext().getString(R.string.copy_error) + "4";
                        } else {
                            Uri destFileUri;
                            if (mIsFileNameScramble) {
                                destFileUri = My.renameTo(getContext(), docDestUri, destFileName, scrambledFileName);
                            } else {
                                destFileUri = My.renameTo(getContext(), docDestUri, destFileName, originFileName);
                            }
                            if (destFileUri == null) {
                                return getContext().getString(R.string.copy_error) + "5";
                            }
                            // Uses the same final name, chosen by the same scramble setting, as
                            // the rename just above.
                            if (mIsFileNameScramble) {
                                My.copyLastModifiedToUSB(getContext(), docSrcFileUri, mDestUri, docDestUri, scrambledFileName);
                            } else {
                                My.copyLastModifiedToUSB(getContext(), docSrcFileUri, mDestUri, docDestUri, originFileName);
                            }
                        }
                    }
                }
            }
        }
        // null means every entry at this level and below was either copied or skipped.
        return null;
    }
    /**
     * Copies in 2 MB chunks and reports progress per chunk. Success means the bytes written equal
     * the source file's length, so a stop returns false.
     */
    private boolean copy(Uri srcUri, Uri destUri) {
        InputStream fi = null;
        OutputStream fo = null;
        try {
            fi = getContext().getContentResolver().openInputStream(srcUri);
            // "wt" truncates any existing content at the destination before writing.
            fo = getContext().getContentResolver().openOutputStream(destUri, "wt");
            // Reads up to 2048*1024 bytes at a time, so a 5,242,880-byte file takes at least three
            // reads, each sending one progress message.
            byte[] buf = new byte[2048*1024];
            int size;
            long written = 0;
            // The expected size comes from the file at the URI's path, so srcUri must be a file
            // URI.
            long fileSize = new File(srcUri.getPath()).length();
            while((size = fi.read(buf)) >= 0) {
                fo.write(buf, 0, size);
                written += size;
                // On a stop, the loop exits after the chunk is written but before its progress is
                // sent. Unless that was the final chunk, written falls short of fileSize and the
                // method returns false.
                if(mIsBreak) break;
                progressUp(size);
            }
            return (fileSize == written);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(fi!=null) fi.close();
                if(fo!=null) fo.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        return false;
    }
}
