/*
 * Finds, checks and records the configuration of a USB storage root reached through the Storage
 * Access Framework. The permission flow is in three steps: getUsbRootPermissionAlertDialog may
 * show an explanatory dialog, getUsbRootPermissionStart launches a document-tree picker with
 * startActivityForResult, and the host activity must pass its result to checkActivityResult.
 * checkActivityResult accepts a root only if it holds .cfg/usbinformation and passes checkUsbId,
 * and only then persists read/write access. getUsbInformation fills the shared mUsbInformation and
 * mExcludeCfg fields, and later calls such as getUsbContentUri and copyUsbInfoToInternal read
 * them, so it must run first. Copies of usbinformation are kept under the app's files directory in
 * .cfg.
 */
package net.bradavan.usbplayer.application;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import net.bradavan.usbplayer.R;

public class CfgManager {
    /**
     * Folder name looked up under a USB root and also created under the app's files directory for
     * the internal copies.
     */
    public final static String CFG_DIR_NAME = ".cfg";
    public final static String USBINFO_FILE_NAME = "usbinformation";
    public final static String INITIAL_FILE_NAME = "initial";
    private final static String EXCLUDE_FILE_NAME = "exclude.cfg";
    /**
     * Every use in this class compares these two values with a product ID (pid), never with a
     * vendor ID; a device counts as a target when its pid equals either one.
     */
    public final static int USB_CHECK_VendorId = 0x1000; // 4096
    public final static int USB_CHECK_VendorId2 = 0x751;  // 1873
    private Activity mActivity;

    /**
     * Shared instance that getUsbInformation overwrites and returns as is; copyUsbInfoToInternal
     * and getUsbContentUri read it, so its contents reflect the last root that was read.
     */
    public UsbInformation mUsbInformation = new UsbInformation();
    /**
     * Stays null until an exclude.cfg is read; it then holds the file's lowercased lines, and a
     * failed read keeps the previous value.
     */
    public String[] mExcludeCfg = null; //excludeCfg exclude.cfg ファイル
    public CfgManager(Activity activity) {
        mActivity = activity;
    }

    // return value
    //   true  : 接続できる
    //   false : 接続できない、エラーあり
    public boolean usbConnectCheck() {
        // Returns true as soon as any USB device is attached; vendor and product IDs are not
        // examined here, unlike isExistUsb.
        UsbManager usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            return false;
        }
        return true;

    }

    // USB-ID の取得
    private UsbId getDeviceUsbId() {
        UsbManager usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        UsbId ret = null;

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            // Null when nothing is attached; checkUsbId then substitutes an empty UsbId.
            return ret;
        }

        // The first device in the map's iteration order is taken unconditionally, and any later
        // device with a target pid replaces it. Example: A(pid 0x20), B(pid 0x1000), C(pid 0x751)
        // gives C; A alone, or A followed by a non-target, gives A.
        for (UsbDevice usbDevice : deviceList.values()) {
            if (ret == null) {
                // select a first time
                ret = new UsbId();
                ret.pid = usbDevice.getProductId();
                ret.vid = usbDevice.getVendorId();
                ret.serial = usbDevice.getSerialNumber();
            } else {
                if (isUsbIdOK(usbDevice)) {
                    // かぶった場合は新しい方へ
                    ret.pid = usbDevice.getProductId();
                    ret.vid = usbDevice.getVendorId();
                    ret.serial = usbDevice.getSerialNumber();
                }
            }
        }
        return ret;
    }

    // 対象USB機器のプロダクトＩＤか？
    private boolean isUsbIdOK(UsbDevice usbDevice) {
        // True when the device's product ID equals either target constant.
        return (usbDevice.getProductId() == USB_CHECK_VendorId
                || usbDevice.getProductId() == USB_CHECK_VendorId2);
    }

    // 指定USBの usbinformation ファイルの有無を調べる
    private boolean isExistUsbInfoFile(Uri rootUri) {
        return getUsbInfoUri(rootUri) != null;
    }

    // 指定USBの usbinformation ファイルの  Uri を戻す
    public Uri getUsbInfoUri(Uri rootUri) {
        // Resolves root, then .cfg, then usbinformation; a missing level at any step yields null,
        // so a non-null result means both the folder and the file were found.
        if (!My.isExists(mActivity, rootUri))
            return null;
        Uri cfgUri = My.findFile(mActivity, rootUri, CFG_DIR_NAME);
        if (cfgUri == null)
            return null;
        // find usbinformation file
        Uri usbinfoUri = My.findFile(mActivity, cfgUri, USBINFO_FILE_NAME);
        if (usbinfoUri == null)
            return null;
        return usbinfoUri;
    }

    // 指定USBの content(library) folder の  Uri を戻す
    public Uri getUsbContentUri(Uri rootUri) {
        if (!My.isExists(mActivity, rootUri)) {
            return null;
        }
        // contentFolder comes from the last usbinformation read into mUsbInformation; an empty
        // value means no content folder is configured.
        if (mUsbInformation.contentFolder.equals("")) {
            return null;
        }
        Uri contentUri = My.findFile(mActivity, rootUri, mUsbInformation.contentFolder);
        if (contentUri == null) {
            return null;
        }
        return contentUri;
    }

    /**
     * 指定USBの exclude.cfg ファイルの  Uri を戻す
     * @param rootUri ルートUri
     * @return exclude.cfg ファイルのUri
     */
    private Uri getExcludeCfgUri(Uri rootUri) {
        // Unlike getUsbInfoUri, the root's existence is not checked first; a missing .cfg or
        // exclude.cfg gives null.
        Uri cfgUri = My.findFile(mActivity, rootUri, CFG_DIR_NAME);
        if (cfgUri == null)
            return null;

        // find exclude.cfg file
        Uri excludeUri = My.findFile(mActivity, cfgUri, EXCLUDE_FILE_NAME);
        if (excludeUri == null)
            return null;
        return excludeUri;
    }

    /*
     * 指定USBの usbinformation ファイルと exclude.cfg ファイルの読み込み
     * proc: usbinformationを読み込み、mUsbInformation に格納
     *       exclude.cfg を読み込み、mExcludeCfg に格納
     * parm: rootUri 指定のUSBのROOT Uri
     * rtn : 指定ディレクトリのUsb情報を戻す。 usbinformationがない、または読めない場合は null
     */
    public UsbInformation getUsbInformation(Uri rootUri) {
        // ret stays null when usbinformation is absent or unreadable, but exclude.cfg is still
        // processed below in either case.
        UsbInformation ret = null;
        Uri usbinfoUri = getUsbInfoUri(rootUri);
        if (usbinfoUri != null) {
            // The returned object is the mUsbInformation field itself, so callers see later
            // overwrites of it.
            if (mUsbInformation.readUsbInfoFile(mActivity, usbinfoUri))
                ret = mUsbInformation;
            else
                ret = null;
        }

        Uri excludeUri = getExcludeCfgUri(rootUri);
        if (excludeUri != null) {
            InputStream inputStream = null;
            try {
                inputStream = mActivity.getContentResolver().openInputStream(excludeUri);
                // load Exclude.cfg
                int size = inputStream.available();
                byte[] b = new byte[size];
                inputStream.read(b);
                String str = new String(b, 0, size, "UTF-8");
                // Lowercasing lets later matches against these lines ignore case.
                str = str.toLowerCase();
                // CRLF is first collapsed to LF, then the text is split on CR or LF. Example:
                // "A.mp3\r\nB\n" becomes ["a.mp3", "b"], because String.split drops trailing empty
                // strings.
                str = str.replaceAll("\r\n", "\n");
                mExcludeCfg = str.split("[\r\n]"); // 改行コードで分割
            } catch (Exception e) {
                // A failure is only logged: mExcludeCfg keeps its old value and the return value
                // is unaffected.
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    // USB-ID の不一致チェック
    // return value
    //   null  : ＵＳＢＩＤ正常（接続機器とＵＳＢの対応）
    //   null 以外 : エラーメッセージ
    public String checkUsbId(Uri rootUri) {
        // Missing device or file data is replaced by fresh default objects, so the comparisons
        // below run against those defaults instead of null.
        UsbId deviceUsbId = getDeviceUsbId();
        if (deviceUsbId == null) {
            deviceUsbId = new UsbId();
        }
        // As a side effect this also reloads mUsbInformation and mExcludeCfg from rootUri.
        UsbInformation romUsbInfo = this.getUsbInformation(rootUri);
        if (romUsbInfo == null) {
            romUsbInfo = new UsbInformation();
        }

        // The check can pass only when the connected device has a target pid; any other pid falls
        // through to the error message.
        boolean rc = true;
        // ##################################
        // * VID、PIDのチェック
        // ##################################
        if (deviceUsbId.pid == CfgManager.USB_CHECK_VendorId
                || deviceUsbId.pid == CfgManager.USB_CHECK_VendorId2) {

            // When the device reports no serial, vid and pid must match and the stored serial must
            // be non-empty. Example: device 0x10/0x1000/null against stored 0x10/0x1000/"" fails.
            if (deviceUsbId.serial == null) {
                // シリアル番号が取得できていない場合、VID、PIDのみチェック
                if (deviceUsbId.vid != romUsbInfo.usbId.vid) { rc = false;}
                if (deviceUsbId.pid != romUsbInfo.usbId.pid) { rc = false;}
                if (rc && romUsbInfo.usbId.serial.equals("")) { rc = false;}
            } else {
                // With a device serial, all three of vid, pid and serial must be equal.
                if (deviceUsbId.vid != romUsbInfo.usbId.vid) { rc = false;}
                if (deviceUsbId.pid != romUsbInfo.usbId.pid) { rc = false;}
                if (!deviceUsbId.serial.equals(romUsbInfo.usbId.serial)) { rc = false;}
            }

            // ##################################
            // * OKのときは null を戻す
            // ##################################
            if (rc) {
                return null;
            }
        }

        // ##################################
        // * エラーメッセージ
        // ##################################
        String device = String.format("%X",deviceUsbId.vid) + "-"
                + String.format("%X",deviceUsbId.pid) + "-"
                + deviceUsbId.serial;
        String rom = String.format("%X",romUsbInfo.usbId.vid) + "-"
                + String.format("%X",romUsbInfo.usbId.pid) + "-"
                + romUsbInfo.usbId.serial;
        return device + "\n" + rom;
    }

    // 永続パーミッションを持っている Uri を検索し、usbinformation ファイルを持つ最初の Uri を戻す
    // return
    //   null : 永続パーミッションを持っていない or usbinformationを持つものがない
    public Uri getPersistedUsbRoot() {
        // 永続パーミッション有効Uriのリストを取り出す
        List<UriPermission> permList = mActivity.getContentResolver().getPersistedUriPermissions();

        // Grants are checked in list order; the first whose tree root holds .cfg/usbinformation is
        // returned.
        for (int i = 0; i < permList.size(); i++) {
            // Converts the granted tree URI into the URI of the tree's root document, which is
            // what the file lookups start from.
            Uri userTreeUri = DocumentFile.fromTreeUri(mActivity, permList.get(i).getUri()).getUri();
            if (this.isExistUsbInfoFile(userTreeUri))
                return userTreeUri;
        }
        return null;
    }

    // 永続パーミッションを持っている Uri を検索し、存在するものが見つかればステータスを true にする
    //   false : 永続パーミッションを持っている存在する Uri がない
    //   true : 永続パーミッションを持っている存在する Uri がある
    public boolean isExistPersistedUsbRoot(Context context) {
        // 永続パーミッション有効Uriのリストを取り出す
        List<UriPermission> permList = mActivity.getContentResolver().getPersistedUriPermissions();

        boolean found = false;
        // Scanning continues after a hit; the result is true if any granted root exists. context
        // is used for the existence check, mActivity for the resolver.
        for (int i = 0; i < permList.size(); i++) {
            if (My.isExists(context, DocumentFile.fromTreeUri(mActivity, permList.get(i).getUri()).getUri()))
                found = true;
        }
        return found;
    }

    /**
     * 1) 選択されたUSBへのアクセス許可(Document Tree)を取る intent を直接 startActivityする
     * 2) 処理の結果は、onActivityResult に戻ってくるので
     *       requestCode を引数に取り付けて、onActivityResult で判定するように
     * @return true : startActivityを発行できた
     *            false : インテントが取れなかった
     */

    private boolean getUsbRootPermissionStart(int requestCode) {
        Intent intent = null;

        // On API 24 and above, a removable USB volume is searched for so the picker can open on
        // it; from Q createOpenDocumentTreeIntent is used, before that createAccessIntent(null),
        // which asks for the whole volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StorageManager storageManager =  (StorageManager) mActivity.getSystemService(Context.STORAGE_SERVICE);
                if (storageManager != null) {
                    List<StorageVolume> list = storageManager.getStorageVolumes();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            StorageVolume storageVolume = list.get(i);
                            if (storageVolume != null) {
                                boolean detect = storageVolume.isRemovable();
                                if (detect) {
                                    String desc = storageVolume.getDescription(mActivity);
                                    // A removable volume qualifies when its description starts
                                    // with "USB" or its UUID equals the fixed value below; break
                                    // keeps the first match in list order.
                                    if (desc != null && desc.startsWith("USB")) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            intent = storageVolume.createOpenDocumentTreeIntent();
                                        } else {
                                            intent = storageVolume.createAccessIntent(null);
                                        }
                                        break;
                                    }

                                    String uuid = storageVolume.getUuid();
                                    if (uuid != null && uuid.equals("FFFF-ABAD")) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            intent = storageVolume.createOpenDocumentTreeIntent();
                                        } else {
                                            intent = storageVolume.createAccessIntent(null);
                                        }
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Storage query failures are only logged; intent stays null and the generic picker
                // below is used.
                e.printStackTrace();
            }
        }

        if (intent == null) {
            // Generic tree picker, used when no volume matched or on older platforms.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }
        if (intent != null) {
            // The result arrives in the host's onActivityResult tagged with requestCode, and
            // should be passed on to checkActivityResult.
            mActivity.startActivityForResult(intent, requestCode);
            return true;
        }
        return false;
    }

    /**	「アクセス許可」ボタンを押した時の処理
     *  proc : 説明ダイアログを表示し、getUsbRootPermissionStart を呼ぶ
     * 　return : 呼び出し is ok -> 必ずtrue
     */
    public boolean getUsbRootPermissionAlertDialog(final int requestCode) {
        try {
            // Three paths: below API 24, a dialog with an HTML message and an inline icon; exactly
            // API 29 (Q), a plain-text explanation; any other level launches the picker directly.
            // In both dialogs the picker starts only from the positive button, and the negative
            // button just dismisses.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                final View view = inflater.inflate(R.layout.permission_dialog, null);
                final TextView tv_msg = view.findViewById(R.id.textView_permission_msg);

                //「画像」と「文字」とを含むメッセージの表示
                final Html.ImageGetter imgGetter = new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        // Resolves only the img source "ic_bar_menu", drawn at 40x40 px; any other
                        // source throws IllegalArgumentException, which escapes fromHtml to the
                        // catch below, so no dialog is shown.
                        Log.d("Constraints", "source:" + source);
                        if (source.equalsIgnoreCase("ic_bar_menu")) {
                            Drawable log = mActivity.getResources().getDrawable(R.drawable.ic_bar_menu);
                            log.setBounds(0, 0, 40,  40);
                            return log;
                        } else {
                            throw new IllegalArgumentException();
                        }
                    }
                };
                tv_msg.setText(Html.fromHtml(mActivity.getString(R.string.android6_msg), imgGetter, null));
                new AlertDialog.Builder(mActivity)
                        .setTitle(mActivity.getString(R.string.permission_title))
                        .setMessage(mActivity.getString(R.string.permission_msg))
                        .setView(view)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getUsbRootPermissionStart(requestCode);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                        .show();
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                final View view = inflater.inflate(R.layout.permission_dialog, null);
                final TextView tv_msg = view.findViewById(R.id.textView_permission_msg);

                tv_msg.setText(mActivity.getText(R.string.android10_msg));
                new AlertDialog.Builder(mActivity)
                        .setTitle(mActivity.getString(R.string.permission_title))
                        .setMessage(mActivity.getString(R.string.permission_msg))
                        .setView(view)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getUsbRootPermissionStart(requestCode);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                        .show();
            } else {
                getUsbRootPermissionStart(requestCode);
            }
        } catch (Exception ae) {
            // Any exception is only logged; the method still returns true.
            Log.d("AppSerialManager", ae.getMessage());
        }
        // True on every path, so it does not report whether the picker actually started.
        return true;
    }

    //警告メッセージ表示
    private void alert(String title, String message, final int code) {
        // Shows a dialog with a single OK button that only dismisses it.
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     *  onActivityResult 関数から呼ばれる
     *  proc:  選択されたＵＳＢのルートのＵＲＩを確認し、USBIDが正常なら永続化する.
     *  @param requestCode  リクエストコード
     *  @param resultCode RESULT_OK is 正常
     *  @param data  結果データ
     */
    public boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        Uri chosenFolderTreeUri;
        Uri chosenUsbRootUri = null;
        String errStr;

        // A cancelled or failed picker shows the no-permission alert and returns false without
        // persisting anything.
        if (resultCode != Activity.RESULT_OK) {
            alert(mActivity.getString(R.string.no_storage_permission), "", requestCode);
            return false;
        }

        try {
            chosenFolderTreeUri = data.getData(); // = content://com.android.externalstorage.documents/tree/...
            if (chosenFolderTreeUri != null) {
                // The tree URI is converted to its root document URI before looking for
                // .cfg/usbinformation; a chosen folder without that file is rejected.
                chosenUsbRootUri = DocumentFile.fromTreeUri(mActivity, chosenFolderTreeUri).getUri();
                if (!this.isExistUsbInfoFile(chosenUsbRootUri)) {
                    alert(mActivity.getString(R.string.no_select_usb_root), "", requestCode);
                    return false;
                }
            }
        } catch (NullPointerException e) {
            // Catches, for example, a null data intent; the exception message is shown in the
            // alert.
            alert("", e.getMessage(), requestCode);
            return false;
        }

        // USBIDチェック
        errStr = checkUsbId(chosenUsbRootUri);
        if (errStr == null) {
            // 読み書きの永続パーミッションを取得
            ContentResolver resolver = mActivity.getContentResolver();
            // Access is persisted only after the ID check passes, and on the tree URI rather than
            // the converted root URI, so getPersistedUsbRoot can find this grant after a restart.
            resolver.takePersistableUriPermission(chosenFolderTreeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } else {
            // USBIDが一致しない
            alert(mActivity.getString(R.string.usbinformation_error), errStr, resultCode);
            return false;
        }
    }

    /**
     * @return rtn : OK : true
     * proc  : 最新 のUSB情報 ファイルを内蔵の .cfg/usbinformation にコピーする
     * param : rootUri  USBのルートを示すUri
     */
    public boolean saveLatestUsbInformation(Uri rootUri) {
        // ex file:///data/user/0/net.bradavan.usbplayer/files を取得
        Uri guiRoot = Uri.fromFile(mActivity.getFilesDir());

        // ex .cfgフォルダ の Uri を取得
        Uri guiCfgUri = My.withAppendPath(guiRoot, CFG_DIR_NAME);

        // .cfgがなければつくる
        if (!My.isExists(mActivity, guiCfgUri))
            if (My.createDirectory(mActivity, guiRoot, CFG_DIR_NAME) == null)
                // cfgdir create error
                return false;

        // ex /data/user/0/net.bradavan.usbplayer/files/.cfg/usbinformation  Uri
        Uri guiLatestUsbinfoUri = My.withAppendPath(guiCfgUri, USBINFO_FILE_NAME);

        /// USBのusbインフォのファイル Uri を 取得
        // ex USBROOT/.cfg/usbinformation
        Uri filePathUri = getUsbInfoUri(rootUri);

        return My.fileCopy(mActivity, filePathUri, guiLatestUsbinfoUri);

    }

    /**
     * 最後に保存された usbinfo を読み取って戻す
     * return usbinfo or null
     */
    public UsbInformation readLatestUsbInformation() {
        // Reads the copy written by saveLatestUsbInformation into a fresh object; mUsbInformation
        // is left untouched.
        Uri rootUri = Uri.fromFile(mActivity.getFilesDir());

        Uri cfgUri = My.withAppendPath(rootUri, CFG_DIR_NAME);
        Uri usbinfoUri = My.withAppendPath(cfgUri, USBINFO_FILE_NAME);

        // USB情報の読み込み
        UsbInformation info = new UsbInformation();
        if (info.readUsbInfoFile(mActivity, usbinfoUri)) {
            //正式なusbinfoならば、読み取る。
            if (info.usbId.pid == CfgManager.USB_CHECK_VendorId
                    || info.usbId.pid == CfgManager.USB_CHECK_VendorId2) {
                return info;
            }
        }
        return null;
    }


    /*
     * USBの usbinformation を内蔵の .cfg に [usb-id].usbinformation としてコピーする
     * return true is ok
     */
    public boolean copyUsbInfoToInternal(Uri rootUri) {
        Uri intCfgUri;
        Uri intCfgTargetUri;
        Uri tmpUsbInfoUri;
        int size;

        // The generic latest copy is refreshed first; if that fails nothing else is written.
        if (!saveLatestUsbInformation(rootUri))
            return false;

        // current-id が含まれていないなら、何もしない
        if (!InitialData.isExistCurrentDeviceId(mActivity, rootUri)) {
            return true;
        }
        //private
        intCfgUri = My.withAppendPath(Uri.fromFile(mActivity.getFilesDir()), CfgManager.CFG_DIR_NAME);

        // ex  /data/user/0/net.bradavan.usbplayer/files/.cfg  ディレクトリがあるか？
        File dirCfg = new File(intCfgUri.getPath());
        // mkdir creates a single level, which is enough because the files directory is the parent.
        if (!dirCfg.exists()) {
            // create cfg dir
            if (!dirCfg.mkdir())
                // create error cfg dir
                return false;
        }
        // USB-ID取得
        String usb_id_string = My.getUsbIdString(mUsbInformation.usbId);
        if (usb_id_string.equals(""))
            return false;

        // The destination is files/.cfg/<usb-id>.usbinformation, one file per USB ID.
        intCfgTargetUri = My.withAppendPath(intCfgUri, usb_id_string + ".usbinformation");
        tmpUsbInfoUri = getUsbInfoUri(rootUri);
        if (tmpUsbInfoUri == null) {
            // copy non
            return false;
        }
        boolean IsOK = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = mActivity.getContentResolver().openInputStream(tmpUsbInfoUri);
            size = inputStream.available();
            byte[] b = new byte[size];
            // The whole file is read into memory and written only when the single read returned
            // exactly the available() size.
            int readSize = inputStream.read(b);
            if (readSize == size) {
                // ContentProvider
                outputStream = mActivity.getContentResolver().openOutputStream(intCfgTargetUri, "wt");
                outputStream.write(b);
                IsOK = true;
            }

        } catch (Exception e) {
            // Any failure is logged and IsOK stays false unless the write had already completed.
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return IsOK;
    }


    // checkUsb
    public boolean isExistUsb(Activity acts) {
        boolean rc = false;
        // Below API 24, attached USB devices are scanned for a target pid; from 24, storage
        // volumes are scanned for the fixed UUID. The Activity argument is used here rather than
        // mActivity.
        if (Build.VERSION.SDK_INT < 24) {
            UsbManager usbManager = (UsbManager) acts.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                if (!(deviceList == null || deviceList.isEmpty())) {
                    for (UsbDevice usbDevice : deviceList.values()) {
                        // 判定
                        if (usbDevice.getProductId() == CfgManager.USB_CHECK_VendorId
                                || usbDevice.getProductId() == CfgManager.USB_CHECK_VendorId2) {
                            rc = true;
                        }
                    }
                }
            }
        } else {
            try {
                StorageManager storageManager =  (StorageManager) acts.getSystemService(Context.STORAGE_SERVICE);
                if (storageManager != null) {
                    List<StorageVolume> list = storageManager.getStorageVolumes();

                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            StorageVolume storageVolume = list.get(i);
                            if (storageVolume != null) {
                                String uuid = storageVolume.getUuid();
                                String state = storageVolume.getState();

                                if (uuid != null && state != null) {
                                    // Only a volume in MEDIA_MOUNTED state counts as present.
                                    if (uuid.equals("FFFF-ABAD") && state.equals(Environment.MEDIA_MOUNTED)) {
                                        rc = true;
                                    }
                                }

                            }

                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception on the storage path is treated as the USB being present.
                return true;
            }
        }
        return rc;
    }

}
