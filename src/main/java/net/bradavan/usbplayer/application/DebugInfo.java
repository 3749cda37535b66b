/*
 * Builds plain-text diagnostic reports. Each public method returns one section that starts with a
 * bracketed header and ends with a blank line, and the caller joins the sections together. The USB
 * sections get the persisted USB root from a new CfgManager and go further only when checkUsbId
 * returns null; they then print values held in its mUsbInformation. File listings come from a
 * recursive helper that indents each entry by its depth. Device information combines Build fields,
 * secure settings, attached USB devices and storage volumes. resetInitialFileUsb is the one method
 * that calls InitialData.write. The class keeps no fields, so no state is shared between calls.
 */
package net.bradavan.usbplayer.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/////////////////////////////////////////////////////////////////////////////
//
// デバグ情報
//
/////////////////////////////////////////////////////////////////////////////
public class DebugInfo
{
    //------------------------------------------------------------------------------
    // ファイルリスト を取得(サブ)
    //------------------------------------------------------------------------------
    @SuppressLint("DefaultLocale")
    private static String getFileListSub(Context context, Uri parent, byte[] adminPassword, int level, boolean usbid)
    {
        // Collects one line per entry in this directory, with each subdirectory's own listing
        // placed directly after that subdirectory's line.
        String buf = "";
        String prefix = "";
        // Indents two spaces per level. For example, level 2 gives ll=4, and "%4s" applied to ""
        // yields four spaces. Level 0 skips the format call and leaves prefix empty.
        if(0<level){
            int ll = level * 2;
            prefix = String.format("%" + ll + "s", "");
        }

        //----- ファイル・ディレクトリ一覧を取得 -----
        ArrayList<Directory.Entry> list = Directory.getDirectoryEntries(context, parent, adminPassword, true, false);

        // Every entry becomes "prefix name,decodedName,details". For a file, details are its date
        // and size; for a directory, they are its item count.
        for(int i=0; i<list.size(); i++){
            Directory.Entry ent = list.get(i);
            String str;
            // Stays null for files and for directories that cannot be found, and a null child is
            // what stops the recursion below.
            Uri child = null;

            if(!ent.mIsDirectory){
                //----- ファイル -----
                long lastModified = ent.mLastModified;
                long size = ent.mSize;

                // Has no explicit locale, so the default one applies. format receives the long as
                // milliseconds since the epoch, for example "2020/01/31 13:05:00".
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String date = timestampFormat.format(lastModified);

                // usbid is true only inside a ".usbid" subtree. In that case each file's content
                // is read with Directory.readUsbId and appended as a third field.
                if(usbid){
                    String vids = Directory.readUsbId(My.findFile(context, parent, ent.mEntryName));

                    str = date + "," + My.getSizeString(size) + "," + vids;
                }
                else{
                    str = date + "," + My.getSizeString(size);
                }
            }
            else{
                //----- ディレクトリ -----
                child = My.findFile(context, parent, ent.mEntryName);
                // If the directory lookup fails, the line shows "- Item" and that directory is not
                // descended into.
                if(null!=child){
                    int count = Directory.getFileCount(context, child);
                    str = count + " Item";
                }
                else{
                    str = "- Item";
                }
            }

            //----- 出力 -----
            buf += prefix + ent.mEntryName + "," + ent.mDecodedName + "," + str + "\n";

            //----- ディレクトリ一覧を再帰的に取得 -----
            if(null!=child){
                // The case-insensitive match turns usbid on for this subtree. Deeper levels
                // inherit the flag through the else branch, so everything under ".usbid" is
                // printed in the usbid form.
                if(ent.mEntryName.toLowerCase().equals(".usbid")){
                    buf += DebugInfo.getFileListSub(context, child, adminPassword, level+1, true);
                }
                else{
                    buf += DebugInfo.getFileListSub(context, child, adminPassword, level+1, usbid);
                }
            }
        }
        // An empty or unreadable directory gives back an empty string, so the parent prints
        // nothing beneath its line.
        return buf;
    }

    //------------------------------------------------------------------------------
    // USB ファイルリスト を取得
    //------------------------------------------------------------------------------
    public static String getUsbFileList(Activity activity)
    {
        // Whatever happens, the section always has this header and a trailing blank line. Without
        // a persisted root, nothing else is added.
        String buf = "[USB file list]\n";

        CfgManager cfgMan = new CfgManager(activity);
        // Returns null when no root is persisted, in which case only the header is written.
        Uri root = cfgMan.getPersistedUsbRoot();

        if(null!=root){
            buf += "Root:" + root.toString() + "\n";

            //----- USB接続チェック -----
            if(null == cfgMan.checkUsbId(root)){
                // Runs only when checkUsbId returned null. The decoded key from mUsbInformation is
                // passed as the adminPassword argument, and the listing starts at level 0 with
                // usbid off.
                buf += DebugInfo.getFileListSub(activity, root, cfgMan.mUsbInformation.decodedKey, 0, false);
            }
        }
        buf += "\n";

        return buf;
    }

    //------------------------------------------------------------------------------
    // Internal ファイルリスト を取得
    //------------------------------------------------------------------------------
    public static String getInternalFileList(Activity activity)
    {
        String buf = "[Internal file list]\n";

        // The app's private files directory is used as the root, and the key is passed as null,
        // unlike the USB listing.
        Uri root = Uri.fromFile(activity.getFilesDir());
        buf += "Root:" + root.toString() + "\n";

        buf += DebugInfo.getFileListSub(activity, root, null, 0, false);

        buf += "\n";

        return buf;
    }

    //------------------------------------------------------------------------------
    // USB 環境設定を取得
    //------------------------------------------------------------------------------
    public static String getUsbInfoUsb(Activity activity)
    {
        // Prints the settings held in mUsbInformation, followed by the raw text of the information
        // file on the USB.
        String buf = "[USB information(usb)]\n";

        CfgManager cfgMan = new CfgManager(activity);
        Uri root = cfgMan.getPersistedUsbRoot();

        if(null!=root){
            //----- USB接続チェック -----
            if(null == cfgMan.checkUsbId(root)){
                // %04x prints lowercase hex padded to four digits. For example, vid 1155 becomes
                // "0483".
                buf += "VID:" + String.format("%04x", cfgMan.mUsbInformation.usbId.vid) + "\n";
                buf += "PID:" + String.format("%04x", cfgMan.mUsbInformation.usbId.pid) + "\n";
                buf += "SERIAL:" + cfgMan.mUsbInformation.usbId.serial + "\n";
                // The key bytes are turned into text with the platform's default charset.
                buf += "KEY:" + new String(cfgMan.mUsbInformation.decodedKey) + "\n";
                buf += "ADMIN PASSWORD:" + cfgMan.mUsbInformation.adminPassword + "\n";
                buf += "USER PASSWORD:" + cfgMan.mUsbInformation.userPassword + "\n";
                buf += "DATE LIMIT:" + String.format(Locale.getDefault(), "%d", cfgMan.mUsbInformation.dateLimit) + "\n";
                buf += "IMPORT MAX:" + String.format(Locale.getDefault(), "%d", cfgMan.mUsbInformation.importMax) + "\n";
                buf += "Show 'SAVE' Login password:" + cfgMan.mUsbInformation.showSavePassword + "\n";

                //----- 原本データ -----
                buf += "\n-- original data --\n";
                // The original-data header is written even when getUsbInfoUri returns null; in
                // that case no text follows it.
                Uri info = cfgMan.getUsbInfoUri(root);
                if(null!=info){
                    buf += UsbInformation.getText(activity, info);
                }
            }
        }
        buf += "\n";
        return buf;
    }

    //------------------------------------------------------------------------------
    // 内部 環境設定を取得
    //------------------------------------------------------------------------------
    public static String getUsbInfoInternal(Activity activity)
    {
        // Lists every information file kept under the internal ".cfg" directory, not only the one
        // for the USB currently attached.
        String buf = "[USB information(internal)]\n";

        //----- .cfg/usbinfo_*** を取得 -----
        Uri root = Uri.fromFile(activity.getFilesDir());
        if(null!=root){
            Uri cfgDir = My.findFile(activity, root, ".cfg");
            if(null!=cfgDir){
                // Nothing is added after the header when ".cfg" is missing or holds no entries.
                ArrayList<Directory.Entry> list = Directory.getDirectoryEntries(activity, cfgDir, null, true, false);

                for(int i=0; i<list.size(); i++){
                    Directory.Entry ent = list.get(i);

                    if(ent.mIsDirectory){
                        continue;
                    }
                    // Names for which My.isUsbInformation returns false are skipped.
                    if(!My.isUsbInformation(ent.mEntryName)){
                        continue;
                    }

                    Uri info = My.findFile(activity, cfgDir, ent.mEntryName);

                    UsbInformation usbInfo = new UsbInformation();
                    // A file that readUsbInfoFile rejects is left out entirely, without even its
                    // <name> header.
                    boolean isOk = usbInfo.readUsbInfoFile(activity, info);
                    if(isOk){
                        buf += "<" + ent.mEntryName + ">\n";
                        buf += "VID:" + String.format("%04x", usbInfo.usbId.vid) + "\n";
                        buf += "PID:" + String.format("%04x", usbInfo.usbId.pid) + "\n";
                        buf += "SERIAL:" + usbInfo.usbId.serial + "\n";
                        buf += "KEY:" + new String(usbInfo.decodedKey) + "\n";
                        buf += "ADMIN PASSWORD:" + usbInfo.adminPassword + "\n";
                        buf += "USER PASSWORD:" + usbInfo.userPassword + "\n";
                        buf += "DATE LIMIT:" + String.format(Locale.getDefault(), "%d", usbInfo.dateLimit) + "\n";
                        buf += "IMPORT MAX:" + String.format(Locale.getDefault(), "%d", usbInfo.importMax) + "\n";
                        buf += "Show 'SAVE' Login password:" + usbInfo.showSavePassword + "\n";

                        // DATE is the file's last-modified time at day precision, formatted in the
                        // default locale.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
                        buf += "DATE:" + fmt.format(ent.mLastModified) + "\n";

                        //----- 原本データ -----
                        buf += "\n-- original data --\n";
                        buf += UsbInformation.getText(activity, info);

                        buf += "\n";
                    }
                }
            }
        }

        buf += "\n";
        return buf;
    }

    //------------------------------------------------------------------------------
    // USBデバイス情報を取得
    //------------------------------------------------------------------------------
    @SuppressLint("DefaultLocale")
    private static String getUsbDeviceInfo(Activity activity)
    {
        String buf = "";

        UsbManager manager = (UsbManager)activity.getSystemService(Context.USB_SERVICE);
        // getSystemService can return null, in which case the device part of the report is empty.
        if(null!=manager){
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            if(null!=deviceList && !deviceList.isEmpty()){
                // Numbers devices in HashMap iteration order, which is not defined, so the same
                // device can appear under a different index in another report.
                int index = 0;
                for(UsbDevice device : deviceList.values()){
                    int sdkInt = Build.VERSION.SDK_INT;

                    String deviceName = device.getDeviceName();
                    String manufacturerName = device.getManufacturerName();
                    String productName = device.getProductName();
                    String version = null;
                    // UsbDevice.getVersion exists only from API 23. On older systems version stays
                    // null and its line is left out.
                    if(sdkInt>=Build.VERSION_CODES.M){
                        version = device.getVersion();
                    }
                    String serialNumber = device.getSerialNumber();
                    int deviceId = device.getDeviceId();
                    int vendorId = device.getVendorId();
                    int productId = device.getProductId();
                    int deviceClass = device.getDeviceClass();
                    int deviceSubclass = device.getDeviceSubclass();
                    int deviceProtocol = device.getDeviceProtocol();
                    int configurationCount = device.getConfigurationCount();

                    buf += "UsbDevice" + index + ".DeviceName:" + deviceName + "\n";
                    // The manufacturer, product, version and serial lines appear only when the
                    // value is non-null. The integer fields are always printed.
                    if(null!=manufacturerName){
                        buf += "UsbDevice" + index + ".ManufacturerName:" + manufacturerName + "\n";
                    }
                    if(null!=productName){
                        buf += "UsbDevice" + index + ".ProductName:" + productName + "\n";
                    }
                    if(null!=version){
                        buf += "UsbDevice" + index + ".Version:" + version + "\n";
                    }
                    if(null!=serialNumber){
                        buf += "UsbDevice" + index + ".SerialNumber:" + serialNumber + "\n";
                    }
                    // Each integer is printed in decimal and then in padded hex. For example,
                    // class 8 appears as "8(0x0008)".
                    buf += "UsbDevice" + index + ".DeviceId:" + deviceId + "(0x" + String.format("%04x", deviceId) + ")\n";
                    buf += "UsbDevice" + index + ".VendorId:" + vendorId + "(0x" + String.format("%04x", vendorId) + ")\n";
                    buf += "UsbDevice" + index + ".ProductId:" + productId + "(0x" + String.format("%04x", productId) + ")\n";
                    buf += "UsbDevice" + index + ".DeviceClass:" + deviceClass + "(0x" + String.format("%04x", deviceClass) + ")\n";
                    buf += "UsbDevice" + index + ".DeviceSubclass:" + deviceSubclass + "(0x" + String.format("%04x", deviceSubclass) + ")\n";
                    buf += "UsbDevice" + index + ".DeviceProtocol:" + deviceProtocol + "(0x" + String.format("%04x", deviceProtocol) + ")\n";
                    buf += "UsbDevice" + index + ".ConfigurationCount:" + configurationCount + "(0x" + String.format("%04x", configurationCount) + ")\n";

                    index++;
                }
            }
        }

        return buf;
    }

    //------------------------------------------------------------------------------
    // ストレージ情報を取得
    //------------------------------------------------------------------------------
    private static String getStorageVolumeInfo(Activity activity)
    {
        String buf = "";

        int sdkInt = Build.VERSION.SDK_INT;
        // StorageManager.getStorageVolumes requires API 24. Below that level this method returns
        // an empty string.
        if(sdkInt>=Build.VERSION_CODES.N){
            try{
                StorageManager storageManager = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
                if(null!=storageManager){
                    List<StorageVolume> storageVolumeList = storageManager.getStorageVolumes();

                    if(null!=storageVolumeList){
                        // The index i is the list position, so a null volume leaves a gap in the
                        // numbering.
                        for(int i=0; i<storageVolumeList.size(); i++){
                            StorageVolume volume = storageVolumeList.get(i);
                            if(null!=volume){
                                String description = volume.getDescription(activity);
                                boolean primary = volume.isPrimary();
                                boolean removable = volume.isRemovable();
                                boolean emulated = volume.isEmulated();
                                String uuid = volume.getUuid();
                                String state = volume.getState();

                                if(null!=description){
                                    buf += "StorageVolume" + i + ".Description:" + description + "\n";
                                }
                                buf += "StorageVolume" + i + ".Primary:" + primary + "\n";
                                buf += "StorageVolume" + i + ".Removable:" + removable + "\n";
                                buf += "StorageVolume" + i + ".Emulated:" + emulated + "\n";
                                if(null!=uuid){
                                    buf += "StorageVolume" + i + ".Uuid:" + uuid + "\n";
                                }
                                if(null!=state){
                                    buf += "StorageVolume" + i + ".State:" + state + "\n";
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e){
                // Any exception only prints a stack trace. The lines already appended are still
                // returned, so the list can be cut short.
                e.printStackTrace();
            }
        }

        return buf;
    }

    //------------------------------------------------------------------------------
    // デバイス情報を取得
    //------------------------------------------------------------------------------
    public static String getDeviceInfo(Activity activity)
    {
        String buf = "[Device information]\n";

        // Reads the "bluetooth_name" secure setting. When it is null, an empty DeviceName1 line is
        // still written so the layout stays the same.
        String deviceName1 = Settings.Secure.getString(activity.getContentResolver(), "bluetooth_name");
        if(null!=deviceName1){
            buf += "DeviceName1:" + deviceName1 + "\n";
        }else{
            buf += "DeviceName1:\n";
        }
        String deviceName2 = My.getDeviceNameSub();
        buf += "DeviceName2:" + deviceName2 + "\n";

        buf += "BOARD:" + Build.BOARD + "\n";
        buf += "BOOTLOADER:" + Build.BOOTLOADER + "\n";
        buf += "BRAND:" + Build.BRAND + "\n";
        buf += "DEVICE:" + Build.DEVICE + "\n";
        buf += "DISPLAY:" + Build.DISPLAY + "\n";
        buf += "FINGERPRINT:" + Build.FINGERPRINT + "\n";
        buf += "HARDWARE:" + Build.HARDWARE + "\n";
        buf += "HOST:" + Build.HOST + "\n";
        buf += "ID:" + Build.ID + "\n";
        buf += "MANUFACTURER:" + Build.MANUFACTURER + "\n";
        buf += "MODEL:" + Build.MODEL + "\n";
        buf += "PRODUCT:" + Build.PRODUCT + "\n";
        buf += "TAGS:" + Build.TAGS + "\n";
        buf += "TIME:" + Build.TIME + "\n";
        buf += "TYPE:" + Build.TYPE + "\n";
        buf += "UNKNOWN:" + Build.UNKNOWN + "\n";
        buf += "USER:" + Build.USER + "\n";

        // From API 26 the serial comes from Build.getSerial, which throws SecurityException
        // without the needed permission. In that case the exception message is printed in the
        // serial's place. Older versions read Build.SERIAL.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try{
                buf += "SERIAL:" + Build.getSerial() + "\n";
            }
            catch(SecurityException e){
                buf += "SERIAL:" + e.getMessage() + "\n";
            }
        }
        else{
            buf += "SERIAL:" + Build.SERIAL + "\n";
        }

        buf += "VERSION.CODENAME:" + Build.VERSION.CODENAME + "\n";
        buf += "VERSION.INCREMENTAL:" + Build.VERSION.INCREMENTAL + "\n";
        buf += "VERSION.RELEASE:" + Build.VERSION.RELEASE + "\n";
        buf += "VERSION.SDK_INT:" + Build.VERSION.SDK_INT + "\n";

        // ANDROID_ID is printed as returned, including "null" if the call gives null.
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        buf += "ANDROID_ID(SSAID):" + id + "\n";

        File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        buf += "DIRECTORY_DOCUMENTS):" + docDir + "\n";

        // A fresh random UUID is made on each call, so this line differs between any two reports.
        UUID guid = UUID.randomUUID();
        buf += "GUID:" + guid.toString() + "\n";

        //----- USBデバイス情報を取得 -----
        buf += getUsbDeviceInfo(activity);

        //----- ストレージ情報を取得 -----
        buf += getStorageVolumeInfo(activity);

        // Ends the device section after the USB device and storage volume lines, which carry no
        // header of their own.
        buf += "\n";
        return buf;
    }

    //------------------------------------------------------------------------------
    // イニシャルデータファイル 文字列出力
    //------------------------------------------------------------------------------
    private static String getInitialDataString(InitialData initialData)
    {
        // Returns an empty string for null data.
        String buf = "";
        if(null!=initialData){
            buf += "VID:" + String.format("%04x", initialData.usbId.vid) + "\n";
            buf += "PID:" + String.format("%04x", initialData.usbId.pid) + "\n";
            buf += "SERIAL:" + initialData.usbId.serial + "\n";
            // Models are numbered from 1. Each line gives the device id, last date and device name
            // of one import entry, in list order.
            for(int i=0; i<initialData.importInfoList.size(); i++){
                ImportInfo im = initialData.importInfoList.get(i);
                buf += "Model " + (i + 1) + ":" + im.mDeviceId + ","+ im.mLastDate + "," + im.mDeviceName + "\n";
            }
        }
        return buf;
    }

    //------------------------------------------------------------------------------
    // USB側イニシャルファイルを取得
    //------------------------------------------------------------------------------
    public static String getInitialFileUsb(Activity activity)
    {
        String buf = "[Initial file(usb)]\n";

        CfgManager cfgMan = new CfgManager(activity);
        Uri root = cfgMan.getPersistedUsbRoot();
        if(null!=root){
            // Unlike the other USB sections, the initial file is read without calling checkUsbId
            // first.
            InitialData inf = InitialData.read(activity, root);
            if(null!=inf){
                //----- 文字列出力 -----
                buf += getInitialDataString(inf);
            }
        }
        // The header and blank line are returned even when there is no root or the read gives
        // null.
        return buf + "\n";
    }

    //------------------------------------------------------------------------------
    // USB側イニシャルファイルをリセット
    //------------------------------------------------------------------------------
    public static boolean resetInitialFileUsb(Activity activity)
    {
        // The initial file is rewritten only after three steps succeed in order: a root is
        // persisted, checkUsbId returns null, and InitialData.read returns data.
        CfgManager cfgMan = new CfgManager(activity);
        Uri root = cfgMan.getPersistedUsbRoot();
        if(null!=root){
            //----- USB接続チェック -----
            if(null == cfgMan.checkUsbId(root)){
                //----- USBからイニシャルファイルを取得 -----
                InitialData inf = InitialData.read(activity, root);
                if(null!=inf){
                    //----- import 一覧をクリア -----
                    inf.importInfoList.clear();

                    //----- 初期値としてUSBに書き込み -----
                    Uri key = cfgMan.getUsbContentUri(root);
                    // The Uri from getUsbContentUri is passed as the key argument, and the method
                    // returns whatever InitialData.write reports.
                    boolean isOk = InitialData.write(activity, root, inf, key);
                    return isOk;
                }
            }
        }
        // Reached when there is no persisted root, when checkUsbId returns non-null, or when the
        // initial file cannot be read. In each case nothing is written.
        return false;
    }
}
