/*
 * Checks the rules the file actions depend on, each built from hand-made inputs. Name scrambling
 * must round-trip under the same key. Directory listing of a mounted folder must decode, hide and
 * filter names, with or without the key. InitialData's import list must admit or refuse devices by
 * date and count limits. Import lists are written as .cfg/initial files and read back through
 * InitialData.read, with limits set directly on a UsbInformation.
 */
package net.bradavan.usbplayer;

import android.app.Application;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.bradavan.usbplayer.application.Directory;
import net.bradavan.usbplayer.application.ImportInfo;
import net.bradavan.usbplayer.application.InitialData;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.NameScramble;
import net.bradavan.usbplayer.application.UsbInformation;
import net.bradavan.usbplayer.host.DriveProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the file actions rest on: name scrambling, Directory's name rules, the import list. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nameScrambleRoundTrips() {
        // This key is used for the wrong-key check and the directory test. The round trips use
        // their own keys.
        byte[] key = "key1".getBytes(StandardCharsets.UTF_8);
        // "00", then each byte added to the previous code (mod 255) and xored with the key byte.
        assertEquals("002A", NameScramble.JiaMi("A", "k".getBytes(StandardCharsets.UTF_8)));
        for (String name : new String[] {"clip.mp4", "写真 été 2020.jpg"}) {
            for (String k : new String[] {"key1", "k", "ab"}) {
                byte[] kb = k.getBytes(StandardCharsets.UTF_8);
                String code = NameScramble.JiaMi(name, kb);
                // Two prefix characters plus two hex digits per UTF-8 byte: "clip.mp4" has 8
                // bytes, so its code has 18 characters. The second name checks multi-byte
                // characters.
                assertEquals(2 + 2 * name.getBytes(StandardCharsets.UTF_8).length, code.length());
                assertEquals(name, NameScramble.JieMi(code, kb));
            }
        }
        // Decoding with a different key must not give back the original name.
        assertNotEquals("clip.mp4", NameScramble.JieMi(NameScramble.JiaMi("clip.mp4", key), "other".getBytes()));
    }

    @Test
    public void directoryHidesDecodesAndFiltersNames() throws Exception {
        File drive = tmp.newFolder("drive");
        byte[] key = "key1".getBytes(StandardCharsets.UTF_8);
        // Scrambled names are stored behind a ".-" prefix.
        String scrambled = ".-" + NameScramble.JiaMi("pic.jpg", key);
        // These names cover a hidden dotfile, a ".-" name that is not a valid code, a real
        // scrambled name, a thumbnail, an upper-case extension, an unlisted type and a name with
        // no extension.
        for (String name : new String[] {".hidden.jpg", ".-x.jpg", scrambled, ".-1a.thumbnail", "Photo.JPG",
                "notes.txt", "noext"}) {
            Fixtures.write(new File(drive, "Mix/" + name), new byte[] {1});
        }
        DriveProvider.mount(drive);
        Uri mix = My.findFile(app, DocumentFile.fromTreeUri(app, DriveProvider.treeUri()).getUri(), "Mix");

        // With the key, only three entries remain: the scrambled name decoded to pic.jpg, the
        // thumbnail as it is, and Photo.JPG, whose extension matches regardless of case.
        assertEquals("[" + scrambled + "=pic.jpg, .-1a.thumbnail=.-1a.thumbnail, Photo.JPG=Photo.JPG]",
                names(Directory.getDirectoryEntries(app, mix, key, false, false)));
        // Without the key a scrambled name stays as it is, and has no playable extension.
        assertEquals("[.-1a.thumbnail=.-1a.thumbnail, Photo.JPG=Photo.JPG]",
                names(Directory.getDirectoryEntries(app, mix, null, false, false)));
        // Only the final extension counts, so "a.jpg.txt" is refused even though it contains
        // "jpg".
        assertFalse(Directory.checkExt("a.jpg.txt", new String[] {"jpg"}));
    }

    /**
     * Sorting makes the result independent of the order in which the folder lists its files.
     */
    private static String names(List<Directory.Entry> entries) {
        List<String> names = new ArrayList<>();
        for (Directory.Entry entry : entries) {
            names.add(entry.mEntryName + "=" + entry.mDecodedName);
        }
        names.sort(null);
        return names.toString();
    }

    @Test
    public void importListKeepsKnownDevicesAndLimitsNewOnes() throws Exception {
        // Today's date in the same yyyy/MM/dd form the records use.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // This device's own id in the import list.
        String self = Build.MODEL;
        // A known device is always let in and its date renewed, even with no imports allowed.
        InitialData data = initial(self + "\t2000/01/01\tMine");
        // The arguments mean a 30-day date limit and zero new imports.
        assertTrue(InitialData.checkAndAddImportList(app, data, limits(30, 0)));
        assertEquals(today, data.importInfoList.get(0).mLastDate);
        assertEquals(1, data.importInfoList.size());
        // Devices unused for longer than the date limit are dropped before counting.
        data = initial("old\t2000/01/01\tOld", "new\t" + today + "\tNew");
        assertTrue(InitialData.checkAndAddImportList(app, data, limits(30, 2)));
        // "old" is decades past the 30-day limit and is dropped. That leaves "new", and this
        // device is appended as the second of two allowed.
        assertEquals("[new, " + self + "]", ids(data));
        // 999 days means no date limit, so the old device still counts.
        data = initial("old\t2000/01/01\tOld");
        // With "old" still counting, the single allowed slot is taken, so this device is refused
        // and not added.
        assertFalse(InitialData.checkAndAddImportList(app, data, limits(999, 1)));
        assertEquals("[old]", ids(data));
        // 99 imports means no limit: a 100th device is let in.
        String[] records = new String[99];
        for (int i = 0; i < records.length; i++) {
            records[i] = "d" + i + "\t" + today;
        }
        data = initial(records);
        assertTrue(InitialData.checkAndAddImportList(app, data, limits(30, 99)));
        assertEquals(100, data.importInfoList.size());
    }

    /** Reads a .cfg/initial holding the given import records the way the drive keeps it. */
    private InitialData initial(String... records) throws Exception {
        // A new folder per call keeps each read separate from earlier ones.
        File top = tmp.newFolder();
        String[] lines = new String[records.length + 1];
        // The serial goes first, as in the drive layout mountDrive writes.
        lines[0] = "SER1";
        System.arraycopy(records, 0, lines, 1, records.length);
        Fixtures.writeUsbInformation(new File(top, ".cfg/initial"), 0x1234, 0x1000, lines);
        return InitialData.read(app, Uri.fromFile(top));
    }

    /**
     * Only the two limits are set, and every other field keeps its default.
     */
    private static UsbInformation limits(int dateLimit, int importMax) {
        UsbInformation info = new UsbInformation();
        info.dateLimit = dateLimit;
        info.importMax = importMax;
        return info;
    }

    private static String ids(InitialData data) {
        List<String> ids = new ArrayList<>();
        for (ImportInfo info : data.importInfoList) {
            ids.add(info.mDeviceId);
        }
        return ids.toString();
    }
}
