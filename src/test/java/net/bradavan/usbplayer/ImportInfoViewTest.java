/*
 * Checks ImportInfoViewActivity, opened from the settings screen's import info button. The input
 * is laid in the app's files folder: a scrambled import with its .usbid record and that drive's
 * usbinformation, plus one plain file. Each row shows the unscrambled name and the last day the
 * file may be used. The plain file, which has no record, shows the no-date-limit text instead.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.bradavan.usbplayer.activities.ImportInfoViewActivity;
import net.bradavan.usbplayer.activities.SettingActivity;
import net.bradavan.usbplayer.application.NameScramble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The imported files' list opened from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportInfoViewTest {
    @Test
    public void listsImportedFilesWithTheirLastDay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        // A scrambled import as AsyncImport leaves it: the file, its .usbid record naming the drive,
        // and that drive's usbinformation (date limit 30), dated 1 March 2024.
        String scrambled = ".-" + NameScramble.JiaMi("movie.mp4", "KEY9".getBytes());
        Fixtures.write(new File(files, "Content/" + scrambled), "12345".getBytes());
        // The record's text names the usbinformation file under .cfg that holds the date limit:
        // 1234-5678-SER1 is built from vid 0x1234, pid 0x5678 and serial SER1.
        Fixtures.write(new File(files, ".usbid/Content/" + scrambled), "1234-5678-SER1".getBytes());
        Calendar imported = Calendar.getInstance();
        imported.set(2024, Calendar.MARCH, 1, 12, 0, 0);
        // The usbinformation file's modification time is the import day. With a date limit of 30,
        // the expected last day is thirty days after it.
        Fixtures.writeUsbInformation(new File(files, ".cfg/1234-5678-SER1.usbinformation"), 0x1234, 0x5678,
                "SER1", "KEY9", "admin", "user", "30", "99", "Content").setLastModified(imported.getTimeInMillis());
        Fixtures.write(new File(files, "plain.mp3"), "12345".getBytes());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.button_import_info).performClick();
        // Built from the intent the settings button started, so the activity gets exactly what
        // settings put in it.
        Activity activity = Robolectric.buildActivity(ImportInfoViewActivity.class,
                shadowOf(setting).getNextStartedActivity()).setup().get();

        ListView list = activity.findViewById(R.id.listView_import_info);
        // Rows go into a set because their order is not checked. The count check below keeps a
        // duplicated row from passing.
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(new HashSet<>(Arrays.asList("movie.mp4 | 2024/3/31",
                "plain.mp3 | " + app.getString(R.string.datelimit_none))), rows);

        activity.findViewById(R.id.imageButton_back).performClick();
        // The back button finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
