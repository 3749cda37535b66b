/*
 * Covers the settings screen's import reset and USB check. Each is first reached through its
 * button, where the licence check refuses the drive, and then run as it would be after a passing
 * check. A refused check must leave files untouched, while the reset itself deletes this drive's
 * files and the recount follows. The static helpers here are shared by other tests: they lay out
 * and mount a drive, drain the main looper, read the newest dialog's text and reach private state
 * by reflection.
 */
package net.bradavan.usbplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import net.bradavan.usbplayer.activities.SettingActivity;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.InitialData;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.MyCallback;
import net.bradavan.usbplayer.host.DriveProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Import reset and USB check from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ResetAndCheckTest {
    /**
     * A fresh directory per test serves as the mounted drive.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The id string formed from mountDrive's vid 0x0781, pid 0x1000 and serial SER1. Imported
     * files whose .usbid tag holds it belong to this drive.
     */
    private static final String USB_ID = "0781-1000-SER1";

    /**
     * Lays usbinformation (vid 0781, pid 1000, serial SER1, then lines from the key on) and an
     * initial list holding this device on drive, mounts and persists it, and attaches a device
     * whose product id the licence check does not accept, so the check refuses the drive.
     */
    static File mountDrive(File drive, String... lines) throws Exception {
        // One extra slot puts SER1 first, with the caller's lines copied after it.
        String[] all = new String[lines.length + 1];
        all[0] = "SER1";
        System.arraycopy(lines, 0, all, 1, lines.length);
        Fixtures.writeUsbInformation(new File(drive, ".cfg/usbinformation"), 0x0781, 0x1000, all);
        // One import record with tab-separated fields: the device id, which is this test device's
        // Build.MODEL, then a date and a display name. The USB check output later prints them as
        // "My phone(date)".
        Fixtures.writeUsbInformation(new File(drive, ".cfg/initial"), 0x0781, 0x1000,
                "SER1", Build.MODEL + "\t2026/01/02\tMy phone");
        new File(drive, "Content").mkdirs();
        DriveProvider.mount(drive);
        // The tests later get this drive back through CfgManager.getPersistedUsbRoot.
        DriveProvider.persist(RuntimeEnvironment.getApplication());
        DriveProvider.attachUsbDevice(0x1234, 0x5678, "OTHER");
        return drive;
    }

    static void idle() {
        // Runs every task queued on the main looper. Dialogs and view updates posted by clicks do
        // not exist until this has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() {
        // The cast expects the newest dialog to be an androidx AlertDialog, and fails with
        // ClassCastException otherwise.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(Dialog d) {
        // The androidx AlertDialog keeps its title in appcompat's alertTitle view, not in a
        // platform id.
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * getDeclaredField searches only the owner's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The callback that My.checkUsbAccess runs once the check has passed, built with the values it captures. */
    static MyCallback behindCheck(String className, Object... captured) throws Exception {
        // Only the first declared constructor is used. Each parameter receives the last captured
        // value that is an instance of its type, and a parameter matched by none stays null.
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            for (Object value : captured) {
                if (types[i].isInstance(value)) args[i] = value;
            }
        }
        // Access is opened so that a constructor not visible from this package can still be
        // called.
        constructor.setAccessible(true);
        return (MyCallback) constructor.newInstance(args);
    }

    @Test
    public void importResetDeletesThisUsbsFilesAndRefreshesTheCount() throws Exception {
        // Per RulesTest, 999 means no date limit and 99 means no import limit.
        File drive = mountDrive(tmp.newFolder(), "KEY", "", "", "999", "99", "Content");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // a.jpg is tagged in the .usbid mirror with this drive's id, and b.jpg with another
        // serial. Only the first should go in the reset.
        File mine = Fixtures.write(new File(files, "Content/a.jpg"), new byte[]{1});
        File mineId = Fixtures.write(new File(files, ".usbid/Content/a.jpg"), USB_ID.getBytes());
        File other = Fixtures.write(new File(files, "Content/b.jpg"), new byte[]{2});
        Fixtures.write(new File(files, ".usbid/Content/b.jpg"), "0781-1000-SER2".getBytes());
        File info = Fixtures.write(new File(files, ".cfg/" + USB_ID + ".usbinformation"), new byte[]{3});

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.textView_import_count);
        // Both a.jpg and b.jpg count, whichever drive they came from.
        assertEquals("2", count.getText().toString());

        activity.findViewById(R.id.button_import_reset).performClick();
        idle();
        assertEquals(activity.getString(R.string.import_reset_confirm), message(latest()));
        // Confirming sends the reset on to the licence check.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The licence check refuses the drive: nothing is deleted.
        assertEquals(activity.getString(R.string.usbinformation_error), title(latest()));
        assertTrue(mine.exists() && info.exists());

        // Behind the check, with mUsbInformation as the check read it from the drive.
        CfgManager cfgManager = (CfgManager) field(activity, "mCfgManager");
        // ImportReset$2 is the callback built here. Its call performs the reset with the activity,
        // the CfgManager and the activity's reset callback as captured values.
        behindCheck("net.bradavan.usbplayer.application.ImportReset$2",
                activity, cfgManager, field(activity, "mImportResetCallback")).call();
        idle();
        AlertDialog result = latest();
        assertEquals(activity.getString(R.string.menu_import_reset), title(result));
        assertEquals(activity.getString(R.string.import_reset_complete), message(result));
        // The file tagged with this drive's id, its tag and the drive's usbinformation copy are
        // removed, while the other drive's file stays.
        assertFalse(mine.exists() || mineId.exists() || info.exists());
        assertTrue(other.exists());
        // Pressing OK on the result dialog is what brings the count down to the one remaining
        // file.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", count.getText().toString());
        // Taking the device off the initial list checks the licence again, so the drive keeps it.
        assertEquals(1, InitialData.read(activity, cfgManager.getPersistedUsbRoot()).importInfoList.size());
        // The initial file also stays on the drive.
        assertTrue(new File(drive, ".cfg/initial").exists());
    }

    @Test
    public void usbCheckShowsLimitsAndDevicesUsed() throws Exception {
        mountDrive(tmp.newFolder(), "KEY", "", "", "999", "99", "Content");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.button_usb_check).performClick();
        idle();
        assertEquals(activity.getString(R.string.usbinformation_error), title(latest()));

        // My.showUsbCheckResult is what the check's callback runs.
        CfgManager cfgManager = (CfgManager) field(activity, "mCfgManager");
        // The limits are read from cfgManager.mUsbInformation, as filled by the refused check's
        // read of the drive.
        My.showUsbCheckResult(activity, cfgManager);
        idle();
        assertEquals(activity.getString(R.string.usb_check_ok), title(latest()));
        String noLimit = activity.getString(R.string.no_limit);
        // Both 999 and 99 print as no_limit. The one import record gives a count of 1 and a line
        // with its name and date in parentheses.
        assertEquals(activity.getString(R.string.date_limit) + ":" + noLimit + "\n"
                + activity.getString(R.string.device_limit) + ":" + noLimit + "\n"
                + activity.getString(R.string.device_used) + ":1\n"
                + activity.getString(R.string.device_used_title) + "\n"
                + "My phone(2026/01/02)\n", message(latest()));

        // A real date limit prints as its number, 30. An import maximum of 0 prints the
        // device_limit_0 text rather than a number.
        cfgManager.mUsbInformation.dateLimit = 30;
        cfgManager.mUsbInformation.importMax = 0;
        My.showUsbCheckResult(activity, cfgManager);
        idle();
        String text = message(latest());
        assertTrue(text, text.startsWith(activity.getString(R.string.date_limit) + ":30\n"
                + activity.getString(R.string.device_limit) + ":" + activity.getString(R.string.device_limit_0) + "\n"));
    }
}
