/*
 * Main menu screen that routes each button to storage browsing, DCIM backup, slideshow, settings
 * or the user guide, and first locks all buttons for half a second on every click. At creation it
 * takes USB information from the info file on the persisted USB root, kept only for pid 4096 or
 * 1873, or else from the last saved copy. It then asks for a password, or requests USB access when
 * neither source gives information. While resumed, a Timer refreshes the disk size labels every
 * 500 ms through the main-thread Handler, which also enables or disables the USB buttons and drops
 * password confirmation when the USB is gone. Permission and activity results rerun the action
 * that asked for access.
 */
package net.bradavan.usbplayer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.BackupDcim;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.MyCallback;
import net.bradavan.usbplayer.application.Password;
import net.bradavan.usbplayer.application.SlideShow;
import net.bradavan.usbplayer.application.UsbInformation;

public class MainMenuActivity extends AppCompatActivity {

    private CfgManager mCfgManager;

    // ディスク情報更新タイマー
    private Timer mTimer;
    /**
     * Set true in onPause before the timer is cancelled; runnables already posted to mHandler
     * check it, so a tick that fired just before the pause does not touch the views afterwards.
     */
    private boolean mTimerCancel;
    private ShowDiskInfoTimerTask mTimerTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread, where views may be changed.
     */
    private Handler mHandler = new Handler();
    /**
     * run() executes on the Timer's own thread, so it only posts the refresh to mHandler instead
     * of touching views directly.
     */
    class ShowDiskInfoTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(!mTimerCancel) {
                        showDiskInfo();
                    }
                }
            });
        }
    }

    // クリック直後は少しの間ボタンを無効にする
    private boolean mLittleTimeDisabled = false;

    /**
     * Unlike setEnabledUsbButton, this also covers internal storage, setting, guide and eject, and
     * it ignores the click lock and mInternalSlideShow.
     */
    private void setEnabledAll(boolean enabled){
        findViewById(R.id.button_menu_storage_usb_my_picture).setEnabled(enabled);
        findViewById(R.id.button_menu_storage_usb_content).setEnabled(enabled);

        findViewById(R.id.button_menu_storage_internal).setEnabled(enabled);

        findViewById(R.id.button_menu_backup_dcim).setEnabled(enabled);

        findViewById(R.id.button_menu_slideshow).setEnabled(enabled);

        findViewById(R.id.button_menu_setting).setEnabled(enabled);

        findViewById(R.id.button_menu_guide).setEnabled(enabled);
        findViewById(R.id.imageButton_guide).setEnabled(enabled);
        findViewById(R.id.imageButton_usb_eject).setEnabled(enabled);
    }

    /**
     * True while the saved slideshow URI has the file scheme; the slideshow button then stays
     * enabled whatever the USB state, because setEnabledUsbButton leaves it alone.
     */
    private boolean mInternalSlideShow = false;

    /**
     * Does nothing during the half-second click lock, so a timer tick cannot re-enable buttons
     * that littleTimeDisabled has just disabled.
     */
    private void setEnabledUsbButton(boolean enabled){
        if(!mLittleTimeDisabled) {
            findViewById(R.id.button_menu_storage_usb_my_picture).setEnabled(enabled);
            findViewById(R.id.button_menu_storage_usb_content).setEnabled(enabled);

            findViewById(R.id.button_menu_backup_dcim).setEnabled(enabled);

            if (!mInternalSlideShow) {
                findViewById(R.id.button_menu_slideshow).setEnabled(enabled);
            }
        }
    }

    /**
     * Disables every button and sets the lock flag, then after 500 ms re-enables them all and
     * clears the flag. A disabled button receives no clicks, so a second tap within that window
     * cannot start the same action twice, and only one re-enable runnable is pending at a time.
     */
    private void littleTimeDisabled(){
        mLittleTimeDisabled = true;
        setEnabledAll(false);

        Handler hdl = new Handler();
        hdl.postDelayed(new Runnable() {
            public void run() {
                setEnabledAll(true);
                mLittleTimeDisabled = false;
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Confirmation is reset on each creation, before the password prompt further down.
        Password.setUnconfirmed(this);

        mCfgManager = new CfgManager(this);

        setContentView(R.layout.activity_main_menu);

        // Every listener below calls littleTimeDisabled before its action, so the lock is in place
        // even when the action opens a dialog or another screen.
        findViewById(R.id.button_menu_storage_usb_my_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                clickStorageUsbMyPicture();
            }
        });

        findViewById(R.id.button_menu_storage_usb_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                clickStorageUsbContent();
            }
        });

        findViewById(R.id.button_menu_storage_internal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                clickStorageInternal();
            }
        });

        findViewById(R.id.button_menu_backup_dcim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                clickBackupDCIM();
            }
        });

        findViewById(R.id.button_menu_slideshow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                clickSlideShow();
            }
        });

        findViewById(R.id.button_menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                clickSetting();
            }
        });

        findViewById(R.id.button_menu_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                My.showUserGuide(MainMenuActivity.this, mCfgManager);
            }
        });

        findViewById(R.id.imageButton_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                My.showUserGuide(MainMenuActivity.this, mCfgManager);
            }
        });

        findViewById(R.id.imageButton_usb_eject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                // The eject button only opens the system storage settings screen; nothing is
                // unmounted here.
                Intent intent=new Intent();
                intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                startActivity(intent);
            }
        });

        Button buttonBackup = findViewById(R.id.button_menu_backup_dcim);
        // The backup label gets a second line with the device name, e.g. the label text, a
        // newline, then the name from My.getDeviceName.
        String text = getString(R.string.menu_backup_dcim) + "\n";
        text += My.getDeviceName(this);
        buttonBackup.setText(text);

        // Information from the drive's own file wins when a root is persisted, the file reads and
        // its pid matches; for example pid 1873 keeps it and marks it for saving after the
        // password step, while any other pid or a failed read falls back to
        // readLatestUsbInformation.
        Uri usbRoot = mCfgManager.getPersistedUsbRoot();
        UsbInformation usbInfo = null;
        boolean existLatestUsbInformation = false;
        if(null != usbRoot){
            usbInfo = new UsbInformation();
            if(usbInfo.readUsbInfoFile(this, mCfgManager.getUsbInfoUri(usbRoot))){
                if((usbInfo.usbId.pid == 4096) || (usbInfo.usbId.pid == 1873)){
                    existLatestUsbInformation = true;
                }else{
                    usbInfo = null;
                }
            }else{
                usbInfo = null;
            }
        }
        if(null == usbInfo) {
            usbInfo = mCfgManager.readLatestUsbInformation();
        }
        if(null != usbInfo) {
            // Final copies are needed because anonymous classes capture only effectively final
            // locals, and usbInfo and existLatestUsbInformation are reassigned above.
            final UsbInformation finalInfo = usbInfo;
            final boolean finalNeedSaveLatestUsbInformation = existLatestUsbInformation;
            final Uri finalUsbRoot = usbRoot;
            // The first callback ends the app and removes its task; the second saves the latest
            // USB information for this root, but only when it came from the drive's file rather
            // than from the saved copy.
            My.inputPassword(this, finalInfo,
                    new MyCallback() {
                        public void call() {
                            finishAndRemoveTask();
                        }
                    },
                    new MyCallback() {
                        public void call() {
                            if(finalNeedSaveLatestUsbInformation){
                                mCfgManager.saveLatestUsbInformation(finalUsbRoot);
                            }
                        }
                    }
            );
        }else{
            // With no USB information from either source, USB access is requested under request
            // code REQUEST_NEED_USB_DISK, and a refusal closes the app.
            needUsbDisk();
        }
    }

    /**
     * The success callback is empty because granted access just leaves the menu showing; when
     * access is first requested, onActivityResult calls this method again for
     * REQUEST_NEED_USB_DISK.
     */
    private void needUsbDisk(){
        My.checkUsbAccess(this, mCfgManager, My.REQUEST_NEED_USB_DISK,
                new MyCallback() {
                    @Override
                    public void call() {
                    }
                },
                new MyCallback() {
                    @Override
                    public void call() {
                        finishAndRemoveTask();
                    }
                }
        );
    }

    /**
     * Returns true as soon as a USB root is persisted, whether or not isExistUsb below finds the
     * drive present.
     */
    private boolean showDiskInfo() {
        boolean usbExist;

        Uri uri = mCfgManager.getPersistedUsbRoot();
        My.DiskInfo usbDiskInfo = null;
        if(null != uri){
            usbDiskInfo = new My.DiskInfo();
            My.getDiskInfo(getBaseContext(), uri, usbDiskInfo);
        }

        Button buttonUsbMp = findViewById(R.id.button_menu_storage_usb_my_picture);
        String text = getString(R.string.menu_storage_usb_my_picture);
        if(null == usbDiskInfo){
            // With no persisted root the sizes show as "-" and the USB buttons are still left to
            // the isExistUsb check below.
            text += "\n" + getString(R.string.totalSpace) + ": -";
            text += "\n" + getString(R.string.freeSpace) + ": -";
            usbExist = false;
        }else{
            text += "\n" + getString(R.string.totalSpace) + ":" + My.getSizeString(usbDiskInfo.mTotalBytes);
            text += "\n" + getString(R.string.freeSpace) + ":" + My.getSizeString(usbDiskInfo.mFreeBytes);
            usbExist = true;
        }
        buttonUsbMp.setText(text);

        Button buttonInternal = findViewById(R.id.button_menu_storage_internal);
        // Internal storage is measured through a file URI of the app's files directory, so it
        // always has a value, unlike the USB side.
        Uri internal = Uri.fromFile(getFilesDir());
        My.DiskInfo internalDiskInfo = new My.DiskInfo();
        My.getDiskInfo(getBaseContext(), internal, internalDiskInfo);
        text = getString(R.string.menu_storage_internal);
        text += "\n" + getString(R.string.totalSpace) + ":" + My.getSizeString(internalDiskInfo.mTotalBytes);
        text += "\n" + getString(R.string.freeSpace) + ":" + My.getSizeString(internalDiskInfo.mFreeBytes);
        buttonInternal.setText(text);

        // Losing the USB disables its buttons and, if the password was confirmed, clears that
        // confirmation, so it is needed again.
        if(mCfgManager.isExistUsb(this)) {
            setEnabledUsbButton(true);
        }else{
            setEnabledUsbButton(false);
            if(Password.isConfirmed(this)){
                Password.setUnconfirmed(this);
            }
        }

        return usbExist;
    }

    @Override
    public void onResume(){
        super.onResume();

        // A missing setting or a non-file URI leaves mInternalSlideShow false, since "file".equals
        // returns false for a null scheme.
        SharedPreferences pref = getSharedPreferences("MenuSlideShowSetting", MODE_PRIVATE);
        String uriString = pref.getString("currentUriString", "");
        String scheme = Uri.parse(uriString).getScheme();
        if("file".equals(scheme)) {
            mInternalSlideShow = true;
            // Enabled directly because setEnabledUsbButton skips this button in internal mode and
            // would otherwise never turn it on.
            findViewById(R.id.button_menu_slideshow).setEnabled(true);
        }else{
            mInternalSlideShow = false;
        }

        // Refreshes once right away, so the labels are current before the first timer tick.
        showDiskInfo();

        // ディスク情報更新タイマー設定
        mTimerCancel = false; // 初期化
        // A fresh Timer is made on each resume because onPause cancels the old one, and a
        // cancelled Timer cannot schedule again; the task first runs after 500 ms, then every 500
        // ms.
        mTimer = new Timer();
        mTimerTask = new ShowDiskInfoTimerTask();
        mTimer.schedule(mTimerTask, 500, 500);
    }

    @Override
    public void onPause(){
        super.onPause();

        // タイマー解除
        mTimerCancel = true;
        // cancel() stops future runs only; mTimerCancel covers any refresh already queued on
        // mHandler.
        mTimer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when at least one result exists and the first is
        // PERMISSION_GRANTED; an empty array, as when the request is interrupted, is treated as
        // denied.
        boolean result = false;

        if(grantResults.length > 0){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }

        if(result){
            // アクセス権取得できた場合
            switch(requestCode){
                // Only the DCIM backup asks for a permission here, so any other code shows an
                // error.
                case My.REQUEST_MENU_BACKUP_DCIM:
                    // The backup resumes with the same request code that asked for the permission.
                    BackupDcim.start(MainMenuActivity.this, My.REQUEST_MENU_BACKUP_DCIM, 0);
                    break;
                default:
                    AlertDialog ad = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage("Unexpected value: " + requestCode)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    ad.show();
            }
        }else{
            // アクセス権取得できなかった場合
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.need_storage_permission))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.presence_busy)
                    .create();
            ad.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Only these five request codes are passed to checkActivityResult; a false result or any
        // other code returns without rerunning anything.
        switch(requestCode){
            case My.REQUEST_MENU_BACKUP_DCIM:
            case My.REQUEST_MENU_SLIDESHOW:
            case My.REQUEST_NEED_USB_DISK:
            case My.REQUEST_MENU_USB_MY_PICTURE:
            case My.REQUEST_MENU_USB_CONTENT:
                if(!mCfgManager.checkActivityResult(requestCode, resultCode, resultIntent)){
                    return;
                }

                break;
            default:
                // 何もしない
                return;
        }

        // After access is granted, the action that asked for it runs again: the startup USB check,
        // the USB folders, the backup or the slideshow.
        switch(requestCode) {
            case My.REQUEST_NEED_USB_DISK:
                needUsbDisk();
                break;
            case My.REQUEST_MENU_USB_MY_PICTURE:
                clickStorageUsbMyPicture();
                break;
            case My.REQUEST_MENU_USB_CONTENT:
                clickStorageUsbContent();
                break;
            case My.REQUEST_MENU_BACKUP_DCIM:
                BackupDcim.start(MainMenuActivity.this, My.REQUEST_MENU_BACKUP_DCIM, 0);
                break;
            case My.REQUEST_MENU_SLIDESHOW:
                clickSlideShow();
                break;
        }
    }

    /**
     * When access already exists the callback opens the file list at once; otherwise the request
     * comes back through onActivityResult under REQUEST_MENU_USB_MY_PICTURE, which calls this
     * method again.
     */
    private void clickStorageUsbMyPicture() {
        My.checkUsbAccess(this, mCfgManager, My.REQUEST_MENU_USB_MY_PICTURE,
                new MyCallback() {
                    @Override
                    public void call() {
                        // MY_PICTURE階層
                        FileListActivity.intentTo(MainMenuActivity.this, My.REQUEST_MENU_USB_MY_PICTURE);
                    }
                }
        );
    }

    /**
     * Same flow as clickStorageUsbMyPicture, with REQUEST_MENU_USB_CONTENT as the request code
     * that onActivityResult uses to call back here.
     */
    private void clickStorageUsbContent() {
        My.checkUsbAccess(this, mCfgManager, My.REQUEST_MENU_USB_CONTENT,
                new MyCallback() {
                    @Override
                    public void call() {
                        // CONTENT階層
                        FileListActivity.intentTo(MainMenuActivity.this, My.REQUEST_MENU_USB_CONTENT);
                    }
                }
        );
    }

    private void clickStorageInternal() {
        // Internal storage needs no USB access, so only My.checkInternal gates it and a false
        // result leaves the menu as it is.
        if(!My.checkInternal(this)){
            return;
        }

        FileListActivity.intentTo(this, My.REQUEST_MENU_INTERNAL);
    }

    /**
     * The request code passed here is the one onRequestPermissionsResult and onActivityResult
     * match to restart the backup.
     */
    private void clickBackupDCIM() {
        BackupDcim.click(this, My.REQUEST_MENU_BACKUP_DCIM, 0);
    }

    /**
     * REQUEST_MENU_SLIDESHOW lets onActivityResult call this method again after access is granted.
     */
    private void clickSlideShow() {
        SlideShow.click(this, mCfgManager, My.REQUEST_MENU_SLIDESHOW);
    }

    private void clickSetting(){
        SettingActivity.intentTo(this);
    }

}
