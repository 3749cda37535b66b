/*
 * Enforces a usage-period limit on protected entries. A target entry is one whose decoded name
 * contains ".scramble." or differs from its raw name. For such an entry, a check file with the
 * same name is looked up under files/.usbid in the folder mirroring the entry's, and read with
 * Directory.getInternalUsbInformation. Expiry is lastModified plus dateLimit days. check decides
 * whether use is allowed and can show the reason in a dialog; getDateString formats the same
 * expiry date for display.
 */
package net.bradavan.usbplayer.application;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Calendar;

import net.bradavan.usbplayer.R;

public class DateLimit {

    // スクランブル拡張子のファイルか？ または名前がエンコードされたファイルか？
    public static boolean isTarget(Directory.Entry nowEntry) {
        // The match is case-insensitive, so "a.SCRAMBLE.mp3" counts; so does any entry whose
        // decoded name differs from mEntryName.
        if (nowEntry.mDecodedName.toLowerCase().contains(".scramble.") || !nowEntry.mDecodedName.equals(nowEntry.mEntryName))
            return true;
        else
            return false;
    }

    // 使用期限のチェック
    public static boolean check(Context context, Uri uri, Directory.Entry nowEntry, boolean disp) {
        String result = "";

        // 使用期限の対象ファイルか？
        if (isTarget(nowEntry)) {

            // エントリーファイルからusbidフォルダのUriを取得
            String folder = context.getFilesDir().getPath();
            // Requires uri's path to start with the files directory path; that prefix is replaced
            // by files/.usbid. Example: files=/d/files, uri path /d/files/music gives
            // /d/files/.usbid/music.
            String path = folder + "/.usbid" + uri.getPath().substring(folder.length());
            Uri chkUri = Uri.fromFile(new File(path));
            // チェックファイル検索
            chkUri = My.findFile(context, chkUri, nowEntry.mEntryName);

            // A missing check file makes the entry unusable.
            if (chkUri == null) {
                // ファイルが見つかりません
                result = context.getString(R.string.datelimit_not_use);
            } else {
                // 読み込み
                UsbInformation info;
                info = Directory.getInternalUsbInformation(context, chkUri);
                if (info == null) {
                    result = context.getString(R.string.datelimit_err_read);
                } else if (info.dateLimit < 999) {
                    // 使用期限日数が999未満の場合
                    // 設定した使用期限を取得
                    Calendar lastModified;
                    lastModified = Calendar.getInstance();
                    lastModified.setTimeInMillis(info.lastModified);
                    // Adds dateLimit calendar days to the file's time; the day found is then
                    // pushed to 23:59:59, so a file stamped 10:00 with dateLimit 30 stays usable
                    // through the whole 30th day after it.
                    lastModified.add(Calendar.DATE, info.dateLimit);

                    // 期限日の終わりの時刻にする
                    int year = lastModified.get(Calendar.YEAR);
                    int month = lastModified.get(Calendar.MONTH);
                    int day = lastModified.get(Calendar.DATE);
                    lastModified = Calendar.getInstance();
                    lastModified.set(year, month, day, 23, 59, 59);

                    // 現在日付
                    Calendar now = Calendar.getInstance();

                    if (lastModified.getTimeInMillis() < now.getTimeInMillis()) {
                        // 使用期限を過ぎている場合
                        result = context.getString(R.string.datelimit_over);
                    }
                }
            }
        }

        // The dialog appears only when disp is set and there is a reason; the result is true for
        // non-target, unlimited or unexpired entries.
        if (!result.equals("") && disp) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.datelimit))
                    .setMessage(result)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.presence_busy)
                    .create()
                    .show();
        }
        return (result.equals(""));
    }

    // 使用期限の日付文字列を取得
    public static String getDateString(Context context, Uri uri, Directory.Entry nowEntry) {
        String result = "";

        // 使用期限の対象ファイルか？
        if (isTarget(nowEntry)) {

            // エントリーファイルからusbidフォルダのUriを取得
            String folder = context.getFilesDir().getPath();
            String path = folder + "/.usbid" + uri.getPath().substring(folder.length());
            Uri chkUri = Uri.fromFile(new File(path));
            // チェックファイル検索
            chkUri = My.findFile(context, chkUri, nowEntry.mEntryName);

            // Uses the same lookup and the same messages as check, so the two methods agree on
            // missing or unreadable files.
            if (chkUri == null) {
                result = context.getString(R.string.datelimit_not_use);
            } else {
                // 読み込み
                UsbInformation info;
                info = Directory.getInternalUsbInformation(context, chkUri);
                if (info == null) {
                    result = context.getString(R.string.datelimit_err_read);
                } else if (info.dateLimit < 999) {
                    // 使用期限日数が999未満の場合
                    // 設定した使用期限を取得
                    Calendar lastModified;
                    lastModified = Calendar.getInstance();
                    lastModified.setTimeInMillis(info.lastModified);
                    lastModified.add(Calendar.DATE, info.dateLimit);

                    // Shows the expiry day itself without the end-of-day adjustment, as unpadded
                    // year/month/day; month gets +1 because Calendar months start at 0, so index 2
                    // is shown as 3.
                    result = lastModified.get(Calendar.YEAR) + "/"
                            + (lastModified.get(Calendar.MONTH) + 1) + "/"
                            + lastModified.get(Calendar.DATE);
                } else {
                    // Unlimited entries and non-target entries both show the same no-limit text.
                    result = context.getString(R.string.datelimit_none);
                }
            }
        } else {
            result = context.getString(R.string.datelimit_none);
        }

        return result;
    }
}
