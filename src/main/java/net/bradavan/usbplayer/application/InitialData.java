/*
 * Keeps the registration record of a USB drive: its vendor id, product id and serial, and one
 * ImportInfo per device that has imported from it, with devices identified by Build.MODEL. On disk
 * the record is a little-endian 2-byte vid and pid followed by UTF-8 lines ending in CRLF, serial
 * first, with every byte XORed by My.getEncryptMask of its index, so read and write must keep the
 * same layout. write stores these bytes on the drive as .cfg/1 and then under mUriTop as
 * .cfg/initial, which is what read loads; the other helpers read the record, find or change this
 * device's entry and write it back.
 */
package net.bradavan.usbplayer.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class InitialData
{
    /**
     * vid and pid come from the 4-byte header and serial from the first text line.
     */
    public UsbId usbId = new UsbId();
    /**
     * Kept in file order, one entry per line after the serial.
     */
    public ArrayList<ImportInfo> importInfoList = new ArrayList<>();

    /**
     * Null when either .cfg or its initial file is missing under mUriTop.
     */
    private static Uri getInitialFileUri(Context context, Uri mUriTop)
    {
        Uri initialFile = null;
        Uri cfgUri = My.findFile(context, mUriTop, ".cfg");
        if (cfgUri != null) initialFile = My.findFile(context, cfgUri, "initial");
        return initialFile;
    }

    /**
     * Null when there is no initial file or it cannot be opened; once the object exists below, it
     * is returned even if a later step throws, with only the fields set so far.
     */
    public static InitialData read(Context context, Uri mUriTop)
    {
        InitialData information = null;

        Uri initialFile = getInitialFileUri(context, mUriTop);
        if (initialFile != null)
        {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(initialFile);
                // The buffer is sized from available() and filled by one read call.
                int fs = is.available();
                byte[] buffer = new byte[fs];
                is.read(buffer);

                // Applying the same per-index XOR mask as write restores each byte.
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] ^= My.getEncryptMask(i);
                }

                information = new InitialData();
                ByteBuffer bbuf = ByteBuffer.wrap(buffer);
                information.usbId.vid = bbuf.order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                information.usbId.pid = bbuf.order(ByteOrder.LITTLE_ENDIAN).getShort(2);
                String readLinesString = new String(buffer, 4, fs - 4, "UTF-8");

                // CRLF becomes LF and the split then breaks on CR or LF, so a lone CR also ends a
                // line; split drops trailing empty strings, so the final CRLF adds no record.
                readLinesString = readLinesString.replaceAll("\r\n", "\n");
                final String delimiter = "[\r\n]";
                String[] lines = readLinesString.split(delimiter);

                if (lines.length >= 1) {
                    information.usbId.serial = lines[0];
                }

                for (int i = 1; i < lines.length; i++)
                {
                    ImportInfo importInfo = new ImportInfo();
                    // Lines that setImportRecord rejects are dropped instead of failing the whole
                    // read.
                    if (importInfo.setImportRecord(lines[i])) {
                        information.importInfoList.add(importInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return information;
    }

    /**
     * Encodes once and writes the same bytes twice: first to usbRoot/.cfg/1, then to the initial
     * file under mUriTop, the second only after the first succeeded. A null usbRoot or a failure
     * to create the drive folder or file returns false without writing the record anywhere.
     */
    public static boolean write(Context context, Uri mUriTop, InitialData data, Uri usbRoot)
    {
        String writeLinesString = data.usbId.serial + "\r\n";
        for (int i = 0; i < data.importInfoList.size(); i++) {
            writeLinesString += (data.importInfoList.get(i).getImportRecord() + "\r\n");
        }

        byte[] buffer = null;
        boolean ok = true;
        try {
            // Casting to short keeps the low 16 bits, stored little-endian to match getShort in
            // read; the mask index then starts at 0 on these header bytes.
            byte[] vid = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short)data.usbId.vid).array();
            byte[] pid = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short)data.usbId.pid).array();
            byte[] lines = writeLinesString.getBytes("UTF-8");
            buffer = new byte[vid.length + pid.length + lines.length];
            System.arraycopy(vid, 0, buffer, 0, vid.length);
            System.arraycopy(pid, 0, buffer, vid.length, pid.length);
            System.arraycopy(lines, 0, buffer, vid.length + pid.length, lines.length);

            for (int i = 0; i < buffer.length; i++) {
                buffer[i] ^= My.getEncryptMask(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }

        if (ok)
        {
            if (usbRoot != null)
            {
                Uri cfgUri = My.createDirectory(context, usbRoot, ".cfg");
                if (cfgUri != null)
                {
                    Uri usbIdFile = My.createFile(context, cfgUri, "1");
                    if (usbIdFile != null)
                    {
                        // Cleared before the attempt so an exception while opening or writing
                        // leaves it false; mode "wt" truncates the existing content.
                        ok = false;
                        OutputStream os = null;
                        try {
                            os = context.getContentResolver().openOutputStream(usbIdFile, "wt");
                            os.write(buffer);
                            ok = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else
                    {
                        ok = false;
                    }
                }
                else
                {
                    ok = false;
                }
            }
            else
            {
                ok = false;
            }
        }

        if (ok)
        {
            Uri initialFile = getInitialFileUri(context, mUriTop);
            // With no initial file yet, .cfg is created and the path is built by appending the
            // name rather than found by lookup.
            if (initialFile == null) {
                Uri cfgUri = My.createDirectory(context, mUriTop, ".cfg");
                if (cfgUri != null) initialFile = My.withAppendPath(cfgUri, "initial");
            }

            if (initialFile != null)
            {
                OutputStream os = null;
                try {
                    os = context.getContentResolver().openOutputStream(initialFile, "wt");
                    os.write(buffer);
                    ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Refreshes the last date (yyyy/MM/dd) and device name of this device's first entry in the
     * local record and writes it back to both places; false when no local record can be read or
     * the write fails.
     */
    public static boolean update(Context context, Uri mUriTop, Uri usbRoot)
    {
        String deviceId = getDeviceId(context);
        boolean ok;
        InitialData data = read(context, mUriTop);

        if (data != null)
        {
            // 未登録の端末では更新するものがないので成功扱い
            ok = true;
            for (int i = 0; i < data.importInfoList.size(); i++)
            {
                if (data.importInfoList.get(i).mDeviceId.equals(deviceId))
                {
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd");
                    data.importInfoList.get(i).mLastDate = date.format(System.currentTimeMillis());
                    data.importInfoList.get(i).mDeviceName = My.getDeviceName(context);
                    ok = write(context, mUriTop, data, usbRoot);
                    break;
                }
            }
        }
        else
        {
            ok = false;
        }

        return ok;
    }

    /**
     * Only the model name is used, so devices of the same model share one entry.
     */
    private static String getDeviceId(Context context)
    {
        return Build.MODEL;
    }

    /**
     * A dateLimit of 999 or more never expires. Otherwise an entry lasts until 23:59:59 of its
     * last date plus dateLimit days: with 30, an entry last used on day D expires once day D+30
     * ends, and with 0 once day D ends. A date that does not split into three parts never expires,
     * while non-numeric parts make parseInt throw.
     */
    private static boolean isDateLimitOver(String importLastDate, int dateLimit)
    {
        boolean over = false;
        if (dateLimit < 999)
        {
            String[] list = importLastDate.split("/");
            if (list.length == 3) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Integer.parseInt(list[0]), Integer.parseInt(list[1]) - 1, Integer.parseInt(list[2]), 23, 59, 59);
                calendar.add(Calendar.DAY_OF_MONTH, dateLimit);
                Calendar current = Calendar.getInstance();
                if (calendar.getTimeInMillis() < current.getTimeInMillis()) {
                    over = true;
                }
            }
        }
        return over;
    }

    /**
     * Changes data in memory only; the caller must write it. A listed device just has its date and
     * name refreshed; otherwise expired entries are pruned and a new entry is added if there is
     * room, where importMax 99 means no limit. With importMax 3, two entries left after pruning
     * admits the device, and three returns false.
     */
    public static boolean checkAndAddImportList(Context context, InitialData data, UsbInformation cfgData)
    {
        String deviceId = getDeviceId(context);

        // 現在の端末が既に登録済み
        boolean ok = false;
        for (int i = 0; i < data.importInfoList.size(); i++)
        {
            if (data.importInfoList.get(i).mDeviceId.equals(deviceId))
            {
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd");
                data.importInfoList.get(i).mLastDate = date.format(System.currentTimeMillis());
                data.importInfoList.get(i).mDeviceName = My.getDeviceName(context);
                ok = true;
                break;
            }
        }

        // 新しい端末の登録
        if (! ok)
        {
            // 期限を過ぎた端末情報の削除
            for (int i = data.importInfoList.size() - 1; i >= 0; i--)
            {
                // Walking backwards lets remove(i) shift only entries already checked.
                if (isDateLimitOver(data.importInfoList.get(i).mLastDate, cfgData.dateLimit)) {
                    data.importInfoList.remove(i);
                }
            }

            // 登録数ＯＫ

            if (data.importInfoList.size() < cfgData.importMax || cfgData.importMax == 99)
            {
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd");
                ImportInfo importInfo = new ImportInfo(deviceId, date.format(System.currentTimeMillis()), My.getDeviceName(context));
                data.importInfoList.add(importInfo);
                ok = true;
            }
        }

        return ok;
    }

    /**
     * True only when checkUsbId reports no problem (null), the drive's record matches the vid, pid
     * and serial in cfgManager, and this device is listed; the record is read from .cfg under the
     * persisted USB root.
     */
    public static boolean checkImportInfo(Context context, CfgManager cfgManager)
    {
        boolean ok = false;
        Uri root = cfgManager.getPersistedUsbRoot();
        if (root != null)
        {
            String state = cfgManager.checkUsbId(root);
            if (state == null)
            {
                InitialData data = InitialData.read(context, root);
                if (data != null && data.usbId.vid == cfgManager.mUsbInformation.usbId.vid && data.usbId.pid == cfgManager.mUsbInformation.usbId.pid && data.usbId.serial.equals(cfgManager.mUsbInformation.usbId.serial))
                {
                    ok = false;
                    String deviceId = InitialData.getDeviceId(context);
                    for (int i = 0; i < data.importInfoList.size(); i++)
                    {
                        if (data.importInfoList.get(i).mDeviceId.equals(deviceId)) {
                            ok = true;
                            break;
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * After the same checks as checkImportInfo, removes this device's first entry and rewrites the
     * record with the USB root as mUriTop and getUsbContentUri(root) as the drive target; false
     * when the device is not listed or any check or write fails.
     */
    public static boolean deleteImportInfo(Context context, CfgManager cfgManager)
    {
        boolean ok = false;
        Uri root = cfgManager.getPersistedUsbRoot();
        if (root != null)
        {
            String state = cfgManager.checkUsbId(root);
            if (state == null)
            {
                InitialData data = InitialData.read(context, root);
                if (data != null && data.usbId.vid == cfgManager.mUsbInformation.usbId.vid && data.usbId.pid == cfgManager.mUsbInformation.usbId.pid && data.usbId.serial.equals(cfgManager.mUsbInformation.usbId.serial))
                {
                    ok = false;
                    String deviceId = InitialData.getDeviceId(context);
                    for (int i = 0; i < data.importInfoList.size(); i++)
                    {
                        if (data.importInfoList.get(i).mDeviceId.equals(deviceId))
                        {
                            data.importInfoList.remove(i);
                            ok = write(context, root, data, cfgManager.getUsbContentUri(root));
                            break;
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * No drive or id check is made here; a missing record gives false.
     */
    public static boolean isExistCurrentDeviceId(Context context, Uri mUriTop)
    {
        String deviceId = InitialData.getDeviceId(context);
        boolean found = false;
        InitialData data = InitialData.read(context, mUriTop);
        for (int i = 0; data != null && i < data.importInfoList.size(); i++)
        {
            if (data.importInfoList.get(i).mDeviceId.equals(deviceId)) {
                found = true;
                break;
            }
        }
        return found;
    }
}
