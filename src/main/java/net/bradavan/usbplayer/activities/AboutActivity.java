/*
 * Shows an about screen with the app name, a version string and a block of device details built
 * once in onCreate. getDeviceInfo joins system build fields with the text from getUsbDeviceInfo
 * and getStorageVolumeInfo, each of which returns an empty string when it finds nothing. Tapping
 * the version text five times opens AdminActivity; mClickCount holds the taps and is reset after
 * each launch and on each resume. The back button disables itself briefly and then finishes the
 * screen.
 */
package net.bradavan.usbplayer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.List;

import net.bradavan.usbplayer.R;

public class AboutActivity extends AppCompatActivity {

    /**
     * Starts this screen with CLEAR_TOP plus SINGLE_TOP: if an instance already exists in the
     * task, the screens above it are closed and that instance is reused rather than a second one
     * being stacked.
     */
    public static void intentTo(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
        context.startActivity(intent);
    }

    private void setEnabledButton(boolean enabled) {
        findViewById(R.id.imageButton_back).setEnabled(enabled);
    }
    /**
     * Disables the back button for 500 ms through a Handler on the current thread's looper, so a
     * second tap within half a second has no effect.
     */
    private void littleTimeDisabled()
    {
        setEnabledButton(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setEnabledButton(true);
            }},500);
    }
    /**
     * Taps on the version text so far; on reaching 5 it opens the admin screen and goes back to 0.
     */
    private int mClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String ver_str = getString(R.string.app_name) +
                " " + getString(R.string.version) + " 1.1.9";
        final TextView ver_text = findViewById(R.id.textView_version);
        ver_text.setText(ver_str);
        //戻るボタン
        findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();
                finish();
            }
        });
        //バージョン表示を5回タップで管理者画面へ
        ver_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickCount ++;
                // The counter is reset before launching, so coming back here needs another five
                // taps to open the admin screen again.
                if( mClickCount >= 5 ) {
                    mClickCount = 0;
                    AdminActivity.intentTo(AboutActivity.this);
                }
            }
        });
        TextView textView = findViewById(R.id.textView_device_info);
        textView.setText( getDeviceInfo() );
    }
    /**
     * For each attached USB device whose product ID equals one of two fixed values, appends its
     * serial number (only when the device reports one), vendor ID and product ID; other devices
     * add nothing. IDs are printed in decimal and as four-digit lowercase hex, e.g. 255 becomes
     * "255(0x00ff)".
     */
    private String getUsbDeviceInfo()
    {
        String info = "";
        //接続中のMTPデバイス（USBフラッシュメモリ）の情報を返す
        UsbManager manager = (UsbManager)getSystemService(USB_SERVICE);
        if( manager == null )
            return  info;
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if( deviceList == null || deviceList.isEmpty() )
            return info;
        for( UsbDevice usbDevice : deviceList.values() ) {
            String serialNum = usbDevice.getSerialNumber();
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            if( productId == 0x1000 || productId == 0x751 ) {
                if (serialNum != null)
                    info += "SerialNumber:" + serialNum + "\n";
                info += "Vendor ID:" + vendorId + "(0x" + String.format("%04x", vendorId) + ")\n";
                info += "Product ID:" + productId + "(0x" + String.format("%04x", productId) + ")\n";
            }
        }
        return info;
    }
    /**
     * Runs only on API 24 (N) and later; older versions get an empty string. Each storage volume
     * that has a UUID is listed as Target when the UUID equals one fixed string and as Not target
     * otherwise. Volumes without a UUID are skipped.
     */
    private String getStorageVolumeInfo()
    {
        String info = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                //接続中の外部ストレージのボリュームIDを返す
                @SuppressLint("WrongConstant")
                StorageManager storageManager = (StorageManager)getSystemService(STORAGE_SERVICE);
                if (storageManager != null) {
                    List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                    if (storageVolumes != null) {
                        for (int i = 0; i < storageVolumes.size(); ++i) {
                            StorageVolume info_temp = storageVolumes.get(i);
                            if (info_temp != null) {
                                String volIdStr = info_temp.getUuid();
                                if (volIdStr != null) {
                                    if (volIdStr.equals("FFFF-ABAD"))
                                        info += "Volume ID:" + volIdStr + "(Target)\n";
                                    else
                                        info += "Volume ID:" + volIdStr + "(Not target)\n";
                                }
                            }
                        }
                    }
                }
            } catch( Exception e ) {
                // A runtime failure during the query is printed, and the lines gathered before it
                // are still returned.
                e.printStackTrace();
            //実行時例外
            }
        }
        return info;
    }
    /**
     * Builds the multi-line text shown on screen. The device name comes from the secure setting
     * bluetooth_name, and only the label is written when that is null. Model, product,
     * manufacturer, release and API level follow, then the USB and volume sections in that order.
     */
    private String getDeviceInfo() {
        String info = "";
        String btInfo = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
        if (btInfo != null)
            info += "Device:" + btInfo + "\n";
        else
            info += "Device:" + "\n";
        info += "Model:" + Build.MODEL + "\n";
        info += "Product:" + Build.PRODUCT + "\n";
        info += "Manufacturer:" + Build.MANUFACTURER + "\n";
        info += "Android:" + Build.VERSION.RELEASE + "\n";
        info += "API:" + Build.VERSION.SDK_INT + "\n";
        info += getUsbDeviceInfo();
        info += getStorageVolumeInfo();
        return info;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a partial tap count so taps from an earlier visit don't carry over toward the
        // five needed.
        mClickCount = 0;
    }
}
