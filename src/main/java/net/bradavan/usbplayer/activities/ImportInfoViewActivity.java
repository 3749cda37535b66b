package net.bradavan.usbplayer.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.DateLimit;
import net.bradavan.usbplayer.application.Directory;
import net.bradavan.usbplayer.application.My;

/**
 * Lists the files imported into the phone, each with the last day it may be played. The files are
 * the ones SettingActivity counts: thumbnails and the top "Guide" folder are left out.
 */
public class ImportInfoViewActivity extends AppCompatActivity {

    public static void intentTo(Context context) {
        Intent intent = new Intent(context, ImportInfoViewActivity.class);
        context.startActivity(intent);
    }

    private void setEnabledButton(boolean enabled) {
        findViewById(R.id.imageButton_back).setEnabled(enabled);
    }
    /**
     * Disables the back button for 500 ms so a double tap cannot fire finish twice or hit the
     * screen underneath.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_info_view);
        //戻るボタン
        findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();
                finish();
            }
        });
        // The walk starts at the app's private files directory, which is both the root and the
        // first folder, as in SettingActivity.getImportFileCount.
        Uri uri = Uri.fromFile(getFilesDir());
        ArrayList<Map<String, String>> importInfoList = new ArrayList<>();
        getImportInfoSub(this, uri, uri, importInfoList);
        SimpleAdapter adapter = new SimpleAdapter(this, importInfoList, android.R.layout.simple_list_item_2,
                new String[]{"name", "date"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView)findViewById(R.id.listView_import_info)).setAdapter(adapter);
    }

    /**
     * Same walk as SettingActivity.getImportFileCountSub, adding one row per counted file: its
     * decoded name and DateLimit.getDateString for the folder it is in.
     */
    private static void getImportInfoSub(Context context, Uri dirRootUri, Uri dirUri, ArrayList<Map<String, String>> importInfoList) {
        ArrayList<Directory.Entry> directoryEntryList = Directory.getDirectoryEntries(context, dirUri, null, false, false);
        for (int pos = 0; pos < directoryEntryList.size(); pos++) {
            Directory.Entry entry = directoryEntryList.get(pos);
            if (!entry.mIsDirectory) {
                if (My.isThumbnail(entry.mDecodedName)) {
                    continue;
                }
                Map<String, String> item = new HashMap<>();
                item.put("name", entry.mDecodedName);
                item.put("date", DateLimit.getDateString(context, dirUri, entry));
                importInfoList.add(item);
            } else {
                if (dirRootUri.getPath().equals(dirUri.getPath())) {
                    if (entry.mEntryName.equals("Guide")) {
                        continue;
                    }
                }
                Uri uri = My.findFile(context, dirUri, entry.mEntryName);
                getImportInfoSub(context, dirRootUri, uri, importInfoList);
            }
        }
    }
}
