/*
 * Checks the main menu's guide and eject buttons, and the copying of a drive's Guide folder into
 * app storage. The guide buttons open an ACTION_VIEW intent. Its URL comes from the usbinformation
 * copy kept in the app's files, with a fixed default when that copy is absent or has no URL line.
 * The eject button opens the internal storage settings. The copy test first shows the USB check
 * refusing the drive, then calls My.copyGuide by reflection. It checks file contents, timestamps
 * and a nested file, and that a second call leaves an existing copy as it was.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import net.bradavan.usbplayer.activities.MainMenuActivity;
import net.bradavan.usbplayer.activities.SettingActivity;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.UsbInformation;

import static net.bradavan.usbplayer.ResetAndCheckTest.field;
import static net.bradavan.usbplayer.ResetAndCheckTest.idle;
import static net.bradavan.usbplayer.ResetAndCheckTest.latest;
import static net.bradavan.usbplayer.ResetAndCheckTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The user guide and the eject button. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clicks the view and idles the main looper so posted work runs. It then returns the next
     * started activity intent the shadow recorded, or null when none started.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void guideOpensTheUsbinformationsUrlAndEjectOpensStorageSettings() throws Exception {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        Activity menu = controller.get();
        // The URL the guide opens when no usbinformation copy supplies one.
        String defaultUrl = "http://www.guide-host.example/HELP.html";
        Intent guide = click(menu, R.id.button_menu_guide);
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(defaultUrl, guide.getDataString());

        // The usbinformation copy the app keeps after a login, first without a guide URL.
        File latest = new File(menu.getFilesDir(), ".cfg/usbinformation");
        // Only the seven fixed lines, with no guide URL line, so the guide still opens the
        // default.
        Fixtures.writeUsbInformation(latest, 0x0781, 0x1000, "SER1", "KEY", "", "", "999", "99", "Content");
        assertEquals(defaultUrl, click(menu, R.id.button_menu_guide).getDataString());
        // Adding four optional lines, the last one a URL, makes imageButton_guide open that URL
        // instead of the default.
        Fixtures.writeUsbInformation(latest, 0x0781, 0x1000, "SER1", "KEY", "", "", "999", "99", "Content",
                "1", "", "", "https://guide.example/usb.html");
        assertEquals("https://guide.example/usb.html", click(menu, R.id.imageButton_guide).getDataString());

        // Eject resolves to the platform's internal storage settings action.
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, click(menu, R.id.imageButton_usb_eject).getAction());
        // Stops the disk info timer, whose posts would outlive this test.
        controller.pause();
    }

    @Test
    public void guideFolderIsCopiedBehindTheCheckOnce() throws Exception {
        File drive = ResetAndCheckTest.mountDrive(tmp.newFolder(), "KEY", "", "", "999", "99", "Content");
        // A page with a set modification time and a nested image, so the copy can be checked for
        // timestamps and subfolders.
        File page = Fixtures.write(new File(drive, "Content/Guide/index.html"), "<p>guide</p>".getBytes());
        page.setLastModified(1600000000000L);
        Fixtures.write(new File(drive, "Content/Guide/img/a.png"), new byte[]{7, 8});
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        File guide = new File(setting.getFilesDir(), "Guide");

        // Every USB button goes through My.checkUsbAccess; it refuses the drive and copies nothing.
        setting.findViewById(R.id.button_usb_check).performClick();
        // The check shows the usbinformation_error dialog, and no Guide folder appears in the
        // app's files.
        idle();
        assertEquals(setting.getString(R.string.usbinformation_error), title(latest()));
        assertFalse(guide.exists());

        // Behind the check, with mUsbInformation as the check read it.
        CfgManager cfgManager = (CfgManager) field(setting, "mCfgManager");
        // copyGuide is reached through reflection with setAccessible. It is given the activity,
        // the drive root persisted by CfgManager and CfgManager's mUsbInformation.
        Method copyGuide = My.class.getDeclaredMethod("copyGuide", Context.class, Uri.class, UsbInformation.class);
        copyGuide.setAccessible(true);
        copyGuide.invoke(null, setting, cfgManager.getPersistedUsbRoot(), cfgManager.mUsbInformation);
        File copy = new File(guide, "index.html");
        // The copy keeps the page bytes, the source's modification time and the img subfolder with
        // its bytes.
        assertEquals("<p>guide</p>", new String(Files.readAllBytes(copy.toPath())));
        assertEquals(1600000000000L, copy.lastModified());
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(new File(guide, "img/a.png").toPath()));

        // An existing Guide folder is not overwritten.
        Fixtures.write(page, "<p>new</p>".getBytes());
        copyGuide.invoke(null, setting, cfgManager.getPersistedUsbRoot(), cfgManager.mUsbInformation);
        // The drive's page now reads "new", yet the copied page still holds the first text.
        assertEquals("<p>guide</p>", new String(Files.readAllBytes(copy.toPath())));
    }
}
