/*
 * Tests two things: how UsbInformation.readUsbInfoFile parses a usbinformation file, and the error
 * strings CfgManager.checkUsbId returns when the attached device and the drive's record disagree.
 * read writes the file with Fixtures.writeUsbInformation and checks that parsing succeeds exactly
 * when at least seven lines are given. It covers seven lines, eleven lines and six lines. The
 * checkUsbId test rewrites one file under a temporary drive folder between cases and detaches each
 * device after use, so that only one device is attached at a time.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.UsbInformation;
import net.bradavan.usbplayer.host.DriveProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbInformationTest {
    /**
     * Line order, as the asserts map it: serial, key, admin password, user password, date limit,
     * import max, content folder.
     */
    private static final String[] SEVEN = { "SER1", "key", "admin", "user", "20301231", "5", "CONTENT" };

    private final Application app = RuntimeEnvironment.getApplication();

    private UsbInformation read(int vid, int pid, String... lines) throws IOException {
        File file = Fixtures.writeUsbInformation(new File(app.getCacheDir(), "usbinformation"), vid, pid, lines);
        UsbInformation info = new UsbInformation();
        // The boolean result must be true for seven or more lines and false for fewer, so every
        // call to read also checks acceptance or refusal.
        assertEquals(lines.length >= 7, info.readUsbInfoFile(app, Uri.fromFile(file)));
        return info;
    }

    @Test
    public void readUsbInfoFileTakesSevenToElevenLines() throws IOException {
        UsbInformation info = read(0x1111, 0x1000, SEVEN);
        assertEquals(0x1111, info.usbId.vid);
        assertEquals(0x1000, info.usbId.pid);
        assertEquals("SER1", info.usbId.serial);
        assertEquals("key", new String(info.decodedKey));
        assertEquals("admin", info.adminPassword);
        assertEquals("user", info.userPassword);
        assertEquals(20301231, info.dateLimit);
        assertEquals(5, info.importMax);
        assertEquals("CONTENT", info.contentFolder);
        // When only seven lines are present, showSavePassword defaults to 1 and guideURL to an
        // empty string.
        assertEquals(1, info.showSavePassword);
        assertEquals("", info.guideURL);

        // In eleven lines, the eighth is showSavePassword and the ninth to eleventh are the two
        // mail addresses and the guide URL; the empty fifth line gives a dateLimit of 0.
        info = read(0x0751, 0x0751, "S", "k", "a", "u", "", "99", "C", "0", "admin@x", "user@x", "http://guide");
        assertEquals(0, info.dateLimit);
        assertEquals(0, info.showSavePassword);
        assertEquals("admin@x", info.adminMailAddress);
        assertEquals("user@x", info.userMailAddress);
        assertEquals("http://guide", info.guideURL);

        // Six lines: read asserts the refusal, and the half-filled result is thrown away.
        read(0x1111, 0x1000, "SER1", "key", "admin", "user", "", "5");
    }

    @Test
    public void checkUsbIdRefusesEveryMismatch() throws IOException {
        // Each refusal is an error message naming the device's ids, then the drive's.
        File drive = Files.createTempDirectory("drive").toFile();
        Uri root = Uri.fromFile(drive);
        File file = new File(drive, ".cfg/usbinformation");
        // The activity is only built, not set up; CfgManager needs just the object.
        CfgManager cfg = new CfgManager(Robolectric.buildActivity(Activity.class).get());
        ShadowUsbManager usbManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));

        Fixtures.writeUsbInformation(file, 0x1111, 0x1000, SEVEN);
        // Each side is written as hex vendor-product-serial, device first, then a newline and the
        // drive's record; with no device attached, the device side is 0-0- and an empty serial.
        assertEquals("0-0-\n1111-1000-SER1", cfg.checkUsbId(root));
        UsbDevice device = DriveProvider.attachUsbDevice(0x1111, 0x1000, "SER2");
        assertEquals("1111-1000-SER2\n1111-1000-SER1", cfg.checkUsbId(root));
        // Detaching the device keeps it from being counted in the next case.
        usbManager.removeUsbDevice(device);

        // Ids equal to the drive's, but a product id CfgManager does not accept.
        Fixtures.writeUsbInformation(file, 0x1111, 0x1234, SEVEN);
        device = DriveProvider.attachUsbDevice(0x1111, 0x1234, "SER1");
        assertEquals("1111-1234-SER1\n1111-1234-SER1", cfg.checkUsbId(root));
        usbManager.removeUsbDevice(device);

        // No serial from the device and none recorded on the drive.
        String[] noSerial = SEVEN.clone();
        noSerial[0] = "";
        Fixtures.writeUsbInformation(file, 0x1111, 0x1000, noSerial);
        DriveProvider.attachUsbDevice(0x1111, 0x1000, null);
        // A null serial from the device prints as null, while the drive's empty serial prints as
        // nothing.
        assertEquals("1111-1000-null\n1111-1000-", cfg.checkUsbId(root));
    }
}
