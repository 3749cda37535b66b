package net.bradavan.usbplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.fragments.FileListFragment;

/**
 * Holds FileListFragment. Request 1 lists the USB drive's DCIM folder, 2 its content folder and 3
 * the files imported into the phone.
 */
public class FileListActivity extends AppCompatActivity {
    private static final String EXTRA_REQUEST = "net.bradavan.usbplayer.EXTRA_REQUEST";
    private CfgManager mCfgManager = null;
    private FileListFragment mFileListFragment = null;

    public static void intentTo(Activity activity, int request) {
        Intent intent = new Intent(activity, FileListActivity.class);
        intent.putExtra(EXTRA_REQUEST, request);
        activity.startActivity(intent);
    }

    /**
     * Disables the settings button for 500 ms so a double tap cannot open the settings twice.
     */
    private void littleTimeDisabled()
    {
        findViewById(R.id.button_setting).setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.button_setting).setEnabled(true);
            }},500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not handed on: a fragment restored from it would be created before
        // setContentView, where its onCreate cannot find parent_imageButton, and it would have no
        // CfgManager. A new fragment is made below instead.
        super.onCreate(null);
        setContentView(R.layout.activity_file_list);
        int request = getIntent().getIntExtra(EXTRA_REQUEST, My.REQUEST_MENU_INTERNAL);
        mCfgManager = new CfgManager(this);
        // The USB modes need mUsbInformation (content folder, key and USB id) from the drive;
        // checkUsbId fills it, as in AdminActivity. The internal mode is filled by the fragment.
        if( request == My.REQUEST_MENU_USB_MY_PICTURE || request == My.REQUEST_MENU_USB_CONTENT ) {
            Uri usbUri = mCfgManager.getPersistedUsbRoot();
            if( usbUri != null )
                mCfgManager.checkUsbId(usbUri);
        }
        //設定ボタン
        findViewById(R.id.button_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();
                SettingActivity.intentTo(FileListActivity.this, My.REQUEST_MENU_SETTING);
            }
        });
        // The CfgManager is handed in before the commit, so it is set when the fragment starts
        // listing in onActivityCreated.
        mFileListFragment = FileListFragment.newInstance(request);
        mFileListFragment.setCfgManager(mCfgManager);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mFileListFragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SettingActivity sets no result code, so the list is rebuilt whenever it returns.
        if( requestCode == My.REQUEST_MENU_SETTING ) {
            mFileListFragment.modify();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment asks for the recording permission with this activity, so the answer comes
        // here; the tapped video is started again once it is granted.
        if( requestCode == My.REQUEST_START_VIDEO ) {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                mFileListFragment.startVideo();
            }
        }
    }
}
