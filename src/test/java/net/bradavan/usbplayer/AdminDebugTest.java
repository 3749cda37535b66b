/*
 * Drives the settings, about, admin and debug screens under Robolectric against a drive mounted in
 * a temporary folder. Each step builds one activity, clicks a button, takes the intent it started
 * with next and builds the following activity from that intent, so the screens are reached in the
 * order a user would reach them. The first test covers the about screen's device report and the
 * five-tap route into the admin password gate. The second opens each debug report and copies it.
 * The third shows reset and save refused, then performs both directly through CfgManager,
 * InitialData and My.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.bradavan.usbplayer.activities.AboutActivity;
import net.bradavan.usbplayer.activities.AdminActivity;
import net.bradavan.usbplayer.activities.DebugMenuActivity;
import net.bradavan.usbplayer.activities.DebugViewActivity;
import net.bradavan.usbplayer.activities.SettingActivity;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.DebugInfo;
import net.bradavan.usbplayer.application.InitialData;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.host.DriveProvider;

import static net.bradavan.usbplayer.ResetAndCheckTest.idle;
import static net.bradavan.usbplayer.ResetAndCheckTest.latest;
import static net.bradavan.usbplayer.ResetAndCheckTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, the admin gate and the debug screens. */
@RunWith(RobolectricTestRunner.class)
public class AdminDebugTest {
    /**
     * Gives each test a fresh folder to mount as the drive; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric returns and removes the oldest intent the activity has started, or null when
     * none is queued, so asserting null proves a step started nothing.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The idle call lets work posted by the click run before the caller asserts on its result.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aboutTapsOpenTheAdminGate() throws Exception {
        File drive = ResetAndCheckTest.mountDrive(tmp.newFolder(), "KEY", "", "", "999", "99", "Content");
        // Shown by the about screen; it still does not match the drive's usbinformation.
        DriveProvider.attachUsbDevice(0x1234, 0x1000, "ABOUT1");
        // The settings screen is the entry point; its about button starts AboutActivity.
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.button_about);
        // The about screen is built from the intent the settings button actually started.
        Activity about = Robolectric.buildActivity(AboutActivity.class, next(setting)).setup().get();
        TextView version = about.findViewById(R.id.textView_version);
        assertEquals(about.getString(R.string.app_name) + " " + about.getString(R.string.version) + " 1.1.9",
                version.getText().toString());
        String device = ((TextView) about.findViewById(R.id.textView_device_info)).getText().toString();
        // Vendor 0x1234 reads as 4660 and product 0x1000 as 4096 in decimal, each shown beside its
        // hex form; the serial comes from the attached device.
        assertTrue(device, device.contains("Model:" + Build.MODEL + "\n")
                && device.contains("SerialNumber:ABOUT1\nVendor ID:4660(0x1234)\nProduct ID:4096(0x1000)\n")
                && !device.contains("OTHER") && device.contains("Volume ID:FFFF-ABAD(Target)\n"));

        // Four taps on the version line start nothing and the fifth starts AdminActivity, so the
        // count is exact.
        for (int i = 0; i < 4; i++) version.performClick();
        assertNull(next(about));
        version.performClick();
        Intent admin = next(about);
        assertEquals(AdminActivity.class.getName(), admin.getComponent().getClassName());

        // No admin password: the field is off and OK opens the device report.
        Activity open = Robolectric.buildActivity(AdminActivity.class, admin).setup().get();
        assertFalse(open.findViewById(R.id.editText_adminPassword).isEnabled());
        click(open, R.id.button_ok);
        Intent report = next(open);
        assertEquals(DebugViewActivity.class.getName(), report.getComponent().getClassName());
        // EXTRA_ID carries the debug menu button id that picks the report; 0 is only the fallback
        // when the extra is missing.
        assertEquals(R.id.button_device_info, report.getIntExtra(DebugViewActivity.EXTRA_ID, 0));

        // Rewriting usbinformation with admin password "adm" makes the next gate, built from the
        // same intent, ask for it.
        Fixtures.writeUsbInformation(new File(drive, ".cfg/usbinformation"), 0x0781, 0x1000,
                "SER1", "KEY", "adm", "", "999", "99", "Content");
        Activity gate = Robolectric.buildActivity(AdminActivity.class, admin).setup().get();
        EditText password = gate.findViewById(R.id.editText_adminPassword);
        password.setText("wrong");
        click(gate, R.id.button_ok);
        // A wrong password keeps the gate open and starts nothing.
        assertNull(next(gate));
        password.setText("adm");
        click(gate, R.id.button_ok);
        assertEquals(DebugMenuActivity.class.getName(), next(gate).getComponent().getClassName());
    }

    @Test
    public void debugReportsOpenAndCopy() throws Exception {
        ResetAndCheckTest.mountDrive(tmp.newFolder(), "KEY", "", "", "999", "99", "Content");
        // files is the app's internal folder; Content/a.jpg and the internal usbinformation copy
        // written there feed the internal reports.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Fixtures.write(new File(files, "Content/a.jpg"), new byte[]{1});
        // The internal copy is named vid-pid-serial, and the internal report lists its fields
        // under that name.
        Fixtures.writeUsbInformation(new File(files, ".cfg/0781-1000-SER1.usbinformation"), 0x0781, 0x1000,
                "SER1", "KEY", "", "pw", "999", "99", "Content");
        Activity menu = Robolectric.buildActivity(DebugMenuActivity.class).setup().get();
        int[] ids = {R.id.button_usb_file_list, R.id.button_internal_file_list, R.id.button_usb_info_usb,
                R.id.button_usb_info_internal, R.id.button_device_info, R.id.button_initial_file_usb};
        // The USB reports stop at the licence check; the others show their content.
        String[] reports = {"[USB file list]\nRoot:content://", "[Internal file list]\nRoot:file://",
                "[USB information(usb)]\n\n", "[USB information(internal)]\n<0781-1000-SER1.usbinformation>\nVID:0781\nPID:1000\nSERIAL:SER1\nKEY:KEY\nADMIN PASSWORD:\nUSER PASSWORD:pw\n",
                "[Device information]\n", "[Initial file(usb)]\nVID:0781\nPID:1000\nSERIAL:SER1\nModel 1:" + Build.MODEL + ",2026/01/02,My phone\n"};
        // For each report button: click it, check the id the started intent carries, build the
        // report screen, compare the start of its text, then copy it.
        for (int i = 0; i < ids.length; i++) {
            click(menu, ids[i]);
            Intent intent = next(menu);
            assertEquals(ids[i], intent.getIntExtra(DebugViewActivity.EXTRA_ID, 0));
            Activity view = Robolectric.buildActivity(DebugViewActivity.class, intent).setup().get();
            String text = ((TextView) view.findViewById(R.id.textView_debuginfo)).getText().toString();
            assertTrue(text, text.startsWith(reports[i]));
            // The internal file list is the one report that contains a file; a.jpg written above
            // appears in it.
            if (ids[i] == R.id.button_internal_file_list) assertTrue(text, text.contains("a.jpg,a.jpg,"));
            if (ids[i] == R.id.button_device_info) assertTrue(text, text.contains("MODEL:" + Build.MODEL + "\n"));
            // Copying must put exactly the shown text on the clipboard and raise a fixed toast.
            click(view, R.id.button_copy_to_clipboard);
            assertEquals(text, view.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Copied to clipboard.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void resetAndSaveAreRefusedThenLandOnTheDriveBehindTheCheck() throws Exception {
        File drive = ResetAndCheckTest.mountDrive(tmp.newFolder(), "KEY", "", "", "999", "99", "Content");
        // A 100000-byte file already on the drive; its unchanged length after the refused save
        // proves nothing was written.
        File saved = Fixtures.write(new File(drive, "debug_all.txt"), new byte[100000]);
        Activity menu = Robolectric.buildActivity(DebugMenuActivity.class).setup().get();
        click(menu, R.id.button_reset_initial_file_usb);
        // Reset and save both end in an "Error." message in the latest dialog.
        assertEquals("Error.", message(latest()));
        click(menu, R.id.button_save_to_file_all);
        assertEquals("Error.", message(latest()));
        assertEquals(100000, saved.length());

        // Behind the check, with mUsbInformation as the check read it.
        CfgManager cfg = new CfgManager(menu);
        Uri root = cfg.getPersistedUsbRoot();
        // checkUsbId runs before the reads so CfgManager holds the usbinformation the check read,
        // as the write below expects.
        cfg.checkUsbId(root);
        InitialData initial = InitialData.read(menu, root);
        // After the check the drive's initial data holds one import entry; clearing it and writing
        // back leaves zero while the serial SER1 stays.
        assertEquals(1, initial.importInfoList.size());
        initial.importInfoList.clear();
        assertTrue(InitialData.write(menu, root, initial, cfg.getUsbContentUri(root)));
        InitialData reset = InitialData.read(menu, root);
        assertEquals("SER1", reset.usbId.serial);
        assertEquals(0, reset.importInfoList.size());
        // Writing the initial data leaves Content/.cfg/1 inside the drive's content folder.
        assertTrue(new File(drive, "Content/.cfg/1").exists());

        String text = DebugInfo.getUsbFileList(menu) + DebugInfo.getInternalFileList(menu) + DebugInfo.getUsbInfoUsb(menu)
                + DebugInfo.getUsbInfoInternal(menu) + DebugInfo.getDeviceInfo(menu) + DebugInfo.getInitialFileUsb(menu);
        // With the save button's mode, the earlier, longer save is replaced.
        assertTrue(My.writeTextFile(menu, root, "debug_all.txt", text, "wt"));
        assertEquals(text, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
