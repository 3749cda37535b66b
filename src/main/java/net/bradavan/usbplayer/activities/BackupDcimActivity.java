/*
 * Runs a BackupTask loader with the DCIM folder path, the USB Uri, the key and a scramble setting,
 * and shows its progress. onCreate reads the Uri and key from the intent and resolves the DCIM
 * path. initLoader then either creates the task through mCallback.onCreateLoader or returns the
 * existing one, and this screen's handler is attached to it. The task reports through
 * ProgressHandler messages. When loading ends, the result string is turned into a message in a
 * dialog, and dismissing that dialog finishes the screen.
 */
package net.bradavan.usbplayer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.tasks.BackupTask;

public class BackupDcimActivity extends AppCompatActivity {
    /**
     * Intent extra keys written by intentTo and read back in onCreate.
     */
    public static final String EXTRA_USB_URI = "net.bradavan.usbplayer.EXTRA_USB_URI";
    public static final String EXTRA_DECODED_KEY = "net.bradavan.usbplayer.EXTRA_DECODED_KEY";
    private Uri mUsbUri = null;
    private byte[] mDecodedKey = null;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private TextView mFileInfoText;
    private BackupTask mBackupTask = null;
    private static final int LOADER_ID = 1;
    private String mBackupTaskResult = null;
    private String mDcimPath = null;
    /**
     * Static, so it is shared by every instance of this screen. onCreate sets it false, onDestroy
     * sets it true, and ProgressHandler drops all messages while it is true.
     */
    private static boolean mIsDestroy = false;

    /**
     * A reqCode of 0 starts the screen without expecting a result; any other value starts it for a
     * result with that code.
     */
    public static void intentTo(FragmentActivity activity, Uri usbUri, byte[] decodedKey, int reqCode)
    {
        Intent intent = new Intent(activity, BackupDcimActivity.class);
        intent.putExtra(EXTRA_USB_URI, usbUri);
        intent.putExtra(EXTRA_DECODED_KEY, decodedKey);
        if( reqCode == 0 )
            activity.startActivity(intent);
        else
            activity.startActivityForResult(intent, reqCode);
    }
    /* Handler */
    private static class ProgressHandler extends Handler {
        /**
         * Holds the screen only weakly, so this static handler does not by itself keep a finished
         * screen in memory.
         */
        private final WeakReference<BackupDcimActivity> mActivity;

        ProgressHandler(BackupDcimActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Messages without a data bundle are ignored. what 2 sets the bar maximum, what 1 sets the
         * percent text and the bar position, and what 3 sets the file info line. Ints are read
         * under MyAsyncTaskLoader.PROGRESS and the file text under MyAsyncTaskLoader.FILEINFO.
         * Example: what 2 carrying 40 sets max 40, then what 1 carrying 10 shows "10%" and moves
         * the bar to 10.
         */
        @Override
        public void handleMessage(Message message) {
            if( mIsDestroy )
                return;
            if( message.getData() == null )
                return;
            if( message.what == 2 ) {
                int value = message.getData().getInt("MyAsyncTaskLoader.PROGRESS");
                mActivity.get().mProgressBar.setMax(value);
            } else if( message.what == 1 ) {
                int value = message.getData().getInt("MyAsyncTaskLoader.PROGRESS");
                // Formats with the default locale, so the digits follow the device's language
                // settings.
                Formatter f = new Formatter(new StringBuilder(), Locale.getDefault());
                mActivity.get().mProgressText.setText(f.format("%d%%", value).toString());
                mActivity.get().mProgressBar.setProgress(value);
            } else if( message.what == 3 ) {
                String fileInfo = message.getData().getString("MyAsyncTaskLoader.FILEINFO");
                mActivity.get().mFileInfoText.setText(fileInfo);
            }
        }
    }
    private final ProgressHandler mHandler = new ProgressHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        // Keeps the display on while the backup runs; onLoadFinished clears the flag before
        // showing the result dialog.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgressBar = findViewById(R.id.circlePogress);
        mProgressText = findViewById(R.id.textProgress);//パーセント値用
        mFileInfoText = findViewById(R.id.textView_fileinfo);//ファイル情報用
        Intent intent = getIntent();
        mUsbUri = intent.getParcelableExtra(EXTRA_USB_URI);
        mDecodedKey = intent.getByteArrayExtra(EXTRA_DECODED_KEY);
        //DCIMフォルダ
        File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        mDcimPath = extDir.getAbsolutePath();
        // Reset here because the flag is static and a previous instance's onDestroy may have left
        // it true.
        mIsDestroy = false;
        //中止ボタン
        Button stopButton = findViewById(R.id.button_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button stopButton = findViewById(R.id.button_stop);
                stopButton.setEnabled(false);
                // Stop disables itself so it can't be sent twice. A "break" result from the task
                // is shown in onLoadFinished as the stopped message.
                mBackupTask.stopLoading();
            }
        });
        LoaderManager manager = LoaderManager.getInstance(this);
        // initLoader goes on with a backup still running from before a configuration change, and
        // its progress comes to this screen's handler; otherwise it starts a new task.
        mBackupTask = (BackupTask) manager.initLoader(LOADER_ID, null, mCallback);
        mBackupTask.mHandler = mHandler;
    }
    @Override
    protected void onDestroy() {
        // Set before the superclass teardown, so progress messages arriving from then on no longer
        // touch this screen's views.
        mIsDestroy = true;
        super.onDestroy();
    }

    /* Loader */
    private final LoaderManager.LoaderCallbacks<String> mCallback = new LoaderManager.LoaderCallbacks<String>() {
        // Called only when no loader with LOADER_ID exists yet. The filename-scramble option is
        // read from the MainSetting preferences and defaults to true when it was never saved.
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            //ファイル名スクランブル設定（既定値はtrue）
            final SharedPreferences sharedPreferences = getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
            boolean isScramble = sharedPreferences.getBoolean("checkBox_backup_filename_scramble", true);
            mBackupTask = new BackupTask(BackupDcimActivity.this, mHandler, mDcimPath, mUsbUri, mDecodedKey, isScramble);
            return mBackupTask;
        }
        @Override
        public void onLoadFinished(Loader<String> loader, String result) {
            // The loader is destroyed first, so its result is not delivered again if the screen is
            // recreated, and a later initLoader would build a fresh task.
            LoaderManager.getInstance(BackupDcimActivity.this).destroyLoader(loader.getId());
            mBackupTaskResult = result;
            String msg;
            // The fixed results break, no_data and skip_all map to their own strings, and an empty
            // string means completion. Any other string is shown unchanged.
            if( mBackupTaskResult.equals("break") )
                msg = getString(R.string.backup_result_stop);
            else if( mBackupTaskResult.equals("no_data") )
                msg = getString(R.string.backup_result_no_data);
            else if( mBackupTaskResult.equals("skip_all") )
                msg = getString(R.string.backup_result_skip_all);
            else {
                msg = mBackupTaskResult;
                if( mBackupTaskResult.equals("") )
                    msg = getString(R.string.backup_result_complete);
            }
            // setFlags with value 0 and mask KEEP_SCREEN_ON clears only that flag and leaves the
            // others alone.
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            new AlertDialog.Builder(BackupDcimActivity.this)
                    .setTitle(R.string.menu_backup_dcim)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
        // Nothing is released here; the task field is replaced whenever a new loader is created.
        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    };
}
