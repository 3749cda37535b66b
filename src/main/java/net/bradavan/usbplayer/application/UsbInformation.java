/*
 * Reads, rewrites and dumps a settings file in which each byte is XORed with My.getEncryptMask of
 * its position, counted from 0 over the whole file. Once unmasked, the first 4 bytes are two
 * little-endian 16-bit numbers (vid, pid), and the rest is UTF-8 text with one field per line.
 * readUsbInfoFile parses the text into the public fields. updateUserPassword swaps the fourth line
 * and writes a copy before overwriting the source. getText returns the header in hex plus the raw
 * text. Failures are caught and reported only through return values.
 */
package net.bradavan.usbplayer.application;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Information file.
 */
public class UsbInformation {

    public UsbId    usbId;
    public byte[]   encodedKey;
    public byte[]   decodedKey;
    public String   adminPassword;
    public String   userPassword;
    public int      dateLimit;
    public int      importMax;
    public String   contentFolder;
    public long     lastModified;
    public int      showSavePassword;
    public String   adminMailAddress;
    public String   userMailAddress;
    public String   guideURL;

    public UsbInformation() {
        usbId = new UsbId();
        encodedKey = null;
        decodedKey = null;
        adminPassword = "";
        userPassword = "";
        dateLimit = 0;
        importMax = 0;
        contentFolder = "";
        lastModified = 0;
        showSavePassword = 1;
        adminMailAddress = "";
        userMailAddress = "";
        guideURL = "";
    }
    // 読み込み -> 構造体
    public boolean readUsbInfoFile(Context context, Uri uriUsbInfoFile) {
        // Returns true only when at least 7 text lines parse; on any failure it returns false, but
        // fields already assigned, vid and pid included, keep their new values.
        boolean bSucceed = false;
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uriUsbInfoFile);
            int fileSize = inputStream.available();
            byte[] fullData = new byte[fileSize];
            inputStream.read(fullData);
            // マスク
            for(int i=0; i<fileSize; i++) {
                fullData[i] = (byte) (fullData[i] ^ My.getEncryptMask(i));
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(fullData);
            // getShort is signed, so bytes 0x34 0x12 give 4660 but 0xFF 0xFF give -1 here, unlike
            // getText, which masks to 0..65535.
            usbId.vid = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            usbId.pid = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort(2);
            String strAllData = new String(fullData, 4, fileSize-4, "UTF-8");
            strAllData = strAllData.replaceAll("\r\n", "\n");
            // A lone CR also splits, and trailing empty strings are dropped, so blank lines at the
            // end don't count toward the 7-line minimum.
            String[] lines = strAllData.split("[\r\n]");
            // Required order is serial, key, admin password, user password, date limit, import max
            // and content folder; the optional eighth to eleventh lines are showSavePassword,
            // admin mail, user mail and guide URL.
            if (lines.length >= 7) {
                int i = 0;
                usbId.serial = lines[i++];
                // decodedKey keeps the line's bytes in the platform default charset; encodedKey
                // holds the same bytes XORed with mask values restarting at index 0.
                decodedKey = lines[i].getBytes();
                encodedKey = lines[i].getBytes();
                for (int j=0; j<encodedKey.length; j++) {
                    encodedKey[j] = (byte) (encodedKey[j] ^ My.getEncryptMask(j));
                }
                i++;
                adminPassword = lines[i++];
                userPassword = lines[i++];
                // An empty date line leaves dateLimit unchanged; import max has no such check, so
                // an empty value there throws and the read fails.
                if (!lines[i].equals("")) {
                    dateLimit = Integer.parseInt(lines[i]);
                }
                i++;
                importMax = Integer.parseInt(lines[i++]);
                contentFolder = lines[i++];
                showSavePassword = 1;
                if (lines.length >= 8)
                    showSavePassword = Integer.parseInt(lines[i]);
                // i advances even when the line is missing, so each optional field keeps its fixed
                // position.
                i++;
                if (lines.length >= 9)
                    adminMailAddress = lines[i];
                i++;
                if (lines.length >= 10)
                    userMailAddress = lines[i];
                i++;
                if (lines.length >= 11)
                    guideURL = lines[i];
                bSucceed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return bSucceed;
    }
    // ユーザーパスワード更新
    public static boolean updateUserPassword(Context context, Uri cfgFileUriOld, Uri contentUri, String newUserPassword) {
        InputStream inputStream = null;
        byte[] fullData = null;
        boolean bSucceed = false;
        try {
            inputStream = context.getContentResolver().openInputStream(cfgFileUriOld);
            ByteArrayOutputStream readData = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int readSize;
            // Reads to the end of the stream rather than trusting available().
            while ((readSize = inputStream.read(buf)) >= 0) {
                readData.write(buf, 0, readSize);
            }
            byte[] oldFullData = readData.toByteArray();
            int fileSize = oldFullData.length;
            // マスク
            for(int i=0; i<fileSize; i++) {
                oldFullData[i] = (byte) (oldFullData[i] ^ My.getEncryptMask(i));
            }
            String strAllData = new String(oldFullData, 4, fileSize-4, "UTF-8");
            strAllData = strAllData.replaceAll("\r\n", "\n");
            String[] lines = strAllData.split("[\r\n]");
            // ユーザーパスワード書き換え
            lines[3] = newUserPassword;
            String strNewAllData = "";
            // Every line gets CRLF, the last one included, so "a\nb\n" becomes "a\r\nb\r\n".
            for (String line : lines ) {
                strNewAllData = strNewAllData + line + "\r\n";
            }
            byte[] newData = strNewAllData.getBytes("UTF-8");
            byte[] newFullData = new byte[newData.length + 4];
            // This header is already unmasked; XOR with the same mask at the same index restores
            // the original masked header bytes.
            System.arraycopy(oldFullData, 0, newFullData, 0, 4);
            System.arraycopy(newData, 0, newFullData, 4, newData.length);
            for (int i=0; i<newFullData.length; i++) {
                newFullData[i] = (byte) (newFullData[i] ^ My.getEncryptMask(i));
            }
            fullData = newFullData;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (fullData != null) {
            // ファイル作成
            bSucceed = false;
            // A null contentUri, or a null from My.createDirectory or My.createFile, leaves
            // bSucceed false, so the source is never overwritten.
            if (contentUri != null) {
                Uri cfgDirUri = My.createDirectory(context, contentUri, ".cfg");
                if (cfgDirUri!= null) {
                    Uri cfgFileUriTemp = My.createFile(context, cfgDirUri, "0");
                    if (cfgFileUriTemp != null) {
                        OutputStream outputStream = null;
                        try {
                            outputStream = context.getContentResolver().openOutputStream(cfgFileUriTemp, "wt");
                            outputStream.write(fullData);
                            bSucceed = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        // 上書き
        if (bSucceed) {
            bSucceed = false;
            if (cfgFileUriOld != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = context.getContentResolver().openOutputStream(cfgFileUriOld, "wt");
                    outputStream.write(fullData);
                    bSucceed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return bSucceed;
    }
    // テキストファイルの内容を取得する
    public static String getText(Context context, Uri cfgFileUri) {
        // Returns vid and pid as lowercase 4-digit hex plus the unmasked text with its line
        // endings kept, so header 0x12ab, 0x0001 gives "12ab,0001," followed by the text; after an
        // exception it returns whatever was built so far.
        String strLines = "";
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(cfgFileUri);
            int fileSize = inputStream.available();
            byte[] fullData = new byte[fileSize];
            inputStream.read(fullData);
            // マスク
            for(int i=0; i<fileSize; i++) {
                fullData[i] = (byte) (fullData[i] ^ My.getEncryptMask(i));
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(fullData);
            // & 0xffff prints 0xFFFF as "ffff" rather than the sign-extended "ffffffff".
            int vid = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xffff;
            int pid = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xffff;
            strLines  = String.format("%04x", vid) + ",";
            strLines += String.format("%04x", pid) + ",";
            strLines += new String(fullData, 4, fileSize-4, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return strLines;
    }

}
