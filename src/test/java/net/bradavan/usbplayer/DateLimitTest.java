/*
 * Writes three imported files into the app's files folder, each with a different .usbid and
 * usbinformation state. It then opens the internal list and taps each file. The expired file and
 * the unrecorded file each show a dialog and start nothing, while the file within its limit starts
 * ImageShowActivity.
 */
package net.bradavan.usbplayer;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.bradavan.usbplayer.activities.FileListActivity;
import net.bradavan.usbplayer.application.NameScramble;
import net.bradavan.usbplayer.imageshow.ImageShowActivity;

import static net.bradavan.usbplayer.FileActionsTest.awaitDialog;
import static net.bradavan.usbplayer.FileActionsTest.open;
import static net.bradavan.usbplayer.FileActionsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The date limit on imported files: a scrambled import opens only while the
 * usbinformation record it was imported with is younger than its date limit.
 */
@RunWith(RobolectricTestRunner.class)
public class DateLimitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scrambledImportsOpenOnlyWithinTheirDateLimit() throws Exception {
        File files = app.getFilesDir();
        // a: name scrambled, imported from SER1, whose record is new; b: from SER2, whose record
        // is 31 days old with a 30 day limit; c: no .usbid record.
        String a = ".-" + NameScramble.JiaMi("a.jpg", FileActionsTest.KEY);
        // b and c use the ".scramble." form, which the list shows as b.jpg and c.jpg; a uses the
        // ".-" prefix and is shown as a.jpg.
        for (String name : new String[] {a, "b.scramble.jpg", "c.scramble.jpg"}) {
            Fixtures.write(new File(files, name), new byte[] {1});
        }
        // Each .usbid file, under the same relative name, holds the vid-pid-serial id of the drive
        // the file came from, which selects the usbinformation record below.
        Fixtures.write(new File(files, ".usbid/" + a), "1234-1000-SER1".getBytes(StandardCharsets.UTF_8));
        Fixtures.write(new File(files, ".usbid/b.scramble.jpg"), "1234-1000-SER2".getBytes(StandardCharsets.UTF_8));
        for (String serial : new String[] {"SER1", "SER2"}) {
            // Both records carry a 30 day limit; only their ages differ.
            Fixtures.writeUsbInformation(new File(files, ".cfg/1234-1000-" + serial + ".usbinformation"),
                    0x1234, 0x1000, serial, "key1", "admin", "user", "30", "99", "Content");
        }
        // 31L keeps the product a long: 31 × 24 × 3600 × 1000 is 2,678,400,000 ms, past the int
        // range. The record's time is set 31 days back, one day past its limit.
        assertTrue(new File(files, ".cfg/1234-1000-SER2.usbinformation")
                .setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        // Request 3 opens the list of the app's own files, as the remove test in FileActionsTest
        // also does.
        FileListActivity list = open(3);

        tap(list, "b.jpg");
        assertEquals(app.getString(R.string.datelimit_over), awaitDialog());
        // No started activity shows that the tap did not open the image.
        assertNull(shadowOf(list).getNextStartedActivity());
        tap(list, "c.jpg");
        assertEquals(app.getString(R.string.datelimit_not_use), awaitDialog());
        assertNull(shadowOf(list).getNextStartedActivity());

        tap(list, "a.jpg");
        Intent show = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
    }
}
