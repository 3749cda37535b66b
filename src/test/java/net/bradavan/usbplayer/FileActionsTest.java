/*
 * Exercises the row popup actions of the file list (import, remove, scramble on and off, scramble
 * all and share) on a drive folder mounted through DriveProvider, whose tree permission is
 * persisted before each test. Each test writes files into the drive or the app's files folder,
 * opens the list with open, finds a visible row by name and picks a popup item with menu. Results
 * are read from dialogs, toasts, the progress dialog and the files left on disk. The static
 * helpers, with USB_ID and KEY, are shared with DateLimitTest, and waitFor from ImageShowTest
 * waits for work that ends on other threads.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bradavan.usbplayer.activities.FileListActivity;
import net.bradavan.usbplayer.application.InitialData;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.NameScramble;
import net.bradavan.usbplayer.application.UsbInformation;
import net.bradavan.usbplayer.host.DriveProvider;

import static net.bradavan.usbplayer.ImageShowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row actions of FileListFragment on the drive stand-in, entered behind the
 * licence check: the tree permission is persisted by the test and the list opened as the main
 * menu does after checkUsbAccess. No USB device is attached.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    /**
     * Id of the drive that usbinformation below describes, in vid-pid-serial form; an import
     * records it in .usbid and names the internal usbinformation copy after it.
     */
    static final String USB_ID = "1234-1000-SER1";
    /**
     * Same bytes as the "key1" written into usbinformation, so names scrambled with it match the
     * app's.
     */
    static final byte[] KEY = "key1".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File drive;
    private Uri root;

    @Before
    public void mountDrive() throws Exception {
        drive = tmp.newFolder("drive");
        usbInformation("99");
        DriveProvider.mount(drive);
        DriveProvider.persist(app);
        // root is the tree's root document URI; initial and the share test resolve folders from it
        // with My.findFile.
        root = DocumentFile.fromTreeUri(app, DriveProvider.treeUri()).getUri();
    }

    /**
     * Rewrites the drive's usbinformation; after the passwords come the 30 day limit, the given
     * import maximum and the content folder name.
     */
    private void usbInformation(String importMax) throws Exception {
        Fixtures.writeUsbInformation(new File(drive, ".cfg/usbinformation"), 0x1234, 0x1000,
                "SER1", "key1", "admin", "user", "30", importMax, "Content");
    }

    /** Writes the drive's .cfg/initial with InitialData.write; other names a device already in it. */
    private void initial(String serial, String other) throws Exception {
        Fixtures.write(new File(drive, ".cfg/initial"), new byte[0]);
        InitialData data = new InitialData();
        data.usbId.vid = 0x1234;
        data.usbId.pid = 0x1000;
        data.usbId.serial = serial;
        // With other set, one import entry is added through checkAndAddImportList with an import
        // maximum of 99, high enough for one entry, and its device id is then changed so the entry
        // belongs to another device.
        if (other != null) {
            UsbInformation noLimit = new UsbInformation();
            noLimit.importMax = 99;
            InitialData.checkAndAddImportList(app, data, noLimit);
            data.importInfoList.get(0).mDeviceId = other;
        }
        // The data goes into the drive's Content folder; the assertion fails the test if the write
        // does not succeed.
        assertTrue(InitialData.write(app, root, data, My.findFile(app, root, "Content")));
    }

    @Test
    public void importCopiesTheFileAndRegistersTheDevice() throws Exception {
        Fixtures.write(new File(drive, "Content/song.mp3"), new byte[] {1, 2, 3});
        FileListActivity list = open(2);
        View row = row(list, "song.mp3");

        // Without .cfg/initial the import is refused as not usable; with an initial file naming
        // another serial it is refused as invalid.
        menu(row, R.id.menu_import);
        assertEquals(app.getString(R.string.import_error_not_use), awaitDialog());
        initial("OTHER", null);
        menu(row, R.id.menu_import);
        assertEquals(app.getString(R.string.import_error_invalid), awaitDialog());
        initial("SER1", "other-phone");
        usbInformation("0");
        // The list is reopened after each usbinformation change. Import maximum 0 has its own
        // message; with maximum 1 and one entry already held by another device the limit is over,
        // formatted with 1, and nothing is copied.
        menu(row(open(2), "song.mp3"), R.id.menu_import);
        assertEquals(app.getString(R.string.import_max_0), awaitDialog());
        usbInformation("1");
        list = open(2);
        menu(row(list, "song.mp3"), R.id.menu_import);
        assertEquals(String.format(app.getString(R.string.import_max_over), 1), awaitDialog());
        assertFalse(new File(app.getFilesDir(), "song.mp3").exists());

        initial("SER1", null);
        List<Runnable> queued = new ArrayList<>();
        // Collecting the AsyncTask runnables instead of running them shows the tap returns before
        // the copy; reset restores the normal executor before the collected work is run by hand.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        menu(row(list, "song.mp3"), R.id.menu_import);
        // The tap returns before the copy, which waits for the background thread.
        assertFalse(new File(app.getFilesDir(), "song.mp3").exists());
        ShadowPausedAsyncTask.reset();
        queued.forEach(Runnable::run);
        // Completion shows as the import_complete toast, which is waited for because the copy may
        // end on another thread.
        waitFor(() -> app.getString(R.string.import_complete).equals(ShadowToast.getTextOfLatestToast()));
        File files = app.getFilesDir();
        // The import leaves the 3 bytes in the files folder, a .usbid record holding the drive's
        // id, an internal usbinformation copy named after that id, and an import entry for this
        // phone's model in the drive's initial data.
        assertEquals(3, new File(files, "song.mp3").length());
        assertEquals(USB_ID, read(new File(files, ".usbid/song.mp3")));
        assertTrue(new File(files, ".cfg/" + USB_ID + ".usbinformation").exists());
        assertEquals(Build.MODEL, InitialData.read(app, root).importInfoList.get(0).mDeviceId);
        // Idling lets the row redraw, after which its option button shows the check mark drawable.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_menu_check, shadowOf(row(list, "song.mp3").findViewById(R.id.button_option)
                .getBackground()).getCreatedFromResId());
    }

    @Test
    public void removeDeletesTheImportAndItsRecords() throws Exception {
        File files = app.getFilesDir();
        // Every file, the .usbid and .cache records included, holds USB_ID as its content.
        for (String name : new String[] {"Music/song.mp3", "Music/song.mp3.thumbnail",
                ".usbid/Music/song.mp3", ".usbid/Music/song.mp3.thumbnail", ".cache/Music/song.mp3.thumbnail"}) {
            Fixtures.write(new File(files, name), USB_ID.getBytes(StandardCharsets.UTF_8));
        }
        FileListActivity list = open(3);
        // The Music folder opens by tapping its row; its rows appear only after loading, hence the
        // wait.
        tap(list, "Music");
        waitFor(() -> row(list, "song.mp3") != null);
        menu(row(list, "song.mp3"), R.id.menu_remove);

        assertEquals(app.getString(R.string.remove_complete), ShadowToast.getTextOfLatestToast());
        // Remove deletes the file and its thumbnail, their .usbid records and the cache, and takes
        // the emptied .usbid and .cache folders away as well.
        assertEquals(0, new File(files, "Music").list().length);
        assertFalse(new File(files, ".usbid").exists());
        assertFalse(new File(files, ".cache").exists());
    }

    @Test
    public void deleteRemovesTheDcimFileAndItsCaches() throws Exception {
        // A DCIM file with a cached thumbnail and last-modified record, plus a second file that
        // must survive.
        File clip = Fixtures.write(new File(drive, "DCIM/clip.mp4"), new byte[] {1});
        File thumbnail = Fixtures.write(new File(drive, ".cache/DCIM/clip.mp4.thumbnail"), new byte[] {1});
        File lastModified = Fixtures.write(new File(drive, ".cache/DCIM/clip.mp4.lastmodified"), "1".getBytes());
        Fixtures.write(new File(drive, "DCIM/keep.mp4"), new byte[] {1});
        FileListActivity list = open(1);
        menu(row(list, "clip.mp4"), R.id.menu_remove);

        assertEquals(app.getString(R.string.remove_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(clip.exists() || thumbnail.exists() || lastModified.exists());
        // Only keep.mp4 is left in the list.
        assertEquals(1, listView(list).getAdapter().getCount());
    }

    @Test
    public void scrambleOnAndOffRenamesTheFileAndItsCaches() throws Exception {
        Fixtures.write(new File(drive, "DCIM/clip.mp4"), new byte[] {1});
        Fixtures.write(new File(drive, ".cache/DCIM/clip.mp4.thumbnail"), new byte[] {1});
        Fixtures.write(new File(drive, ".cache/DCIM/clip.mp4.lastmodified"), "1".getBytes());
        // Name expected on the drive after scrambling: ".-" plus the name scrambled with KEY.
        String scrambled = ".-" + NameScramble.JiaMi("clip.mp4", KEY);
        FileListActivity list = open(1);

        menu(row(list, "clip.mp4"), R.id.menu_scramble_on);
        // The row still reads clip.mp4; its second line ends with the scramble-on label once the
        // rename shows.
        waitFor(() -> ((TextView) row(list, "clip.mp4").findViewById(R.id.text2)).getText().toString()
                .endsWith(app.getString(R.string.menu_scramble_on)));
        // DCIM then holds only the scrambled name, and both cache files are renamed to match.
        assertEquals("[" + scrambled + "]", Arrays.toString(new File(drive, "DCIM").list()));
        assertTrue(new File(drive, ".cache/DCIM/" + scrambled + ".thumbnail").exists());
        assertTrue(new File(drive, ".cache/DCIM/" + scrambled + ".lastmodified").exists());

        // Scramble off restores the plain name and the cache names, leaving one file in DCIM.
        menu(row(list, "clip.mp4"), R.id.menu_scramble_off);
        assertTrue(new File(drive, "DCIM/clip.mp4").exists());
        assertTrue(new File(drive, ".cache/DCIM/clip.mp4.thumbnail").exists());
        assertTrue(new File(drive, ".cache/DCIM/clip.mp4.lastmodified").exists());
        assertEquals(1, new File(drive, "DCIM").list().length);
    }

    @Test
    public void scrambleAllConvertsEveryFileOfTheFolder() throws Exception {
        Fixtures.write(new File(drive, "DCIM/Trip/a.mp4"), new byte[] {1});
        Fixtures.write(new File(drive, "DCIM/Trip/Day2/b.mp4"), new byte[] {1});
        FileListActivity list = open(1);

        menu(row(list, "Trip"), R.id.menu_scramble_on_all);
        // The confirmation names the folder and counts 2 files, the one in Day2 included; pressing
        // OK starts a progress dialog whose maximum is that count.
        assertEquals(String.format(app.getString(R.string.scramble_on_msg), "Trip", 2),
                awaitDialog(DialogInterface.BUTTON_POSITIVE));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, progress.getMax());
        waitFor(() -> app.getString(R.string.scramble_on_complete).equals(ShadowToast.getTextOfLatestToast()));
        // After the completion toast the progress has reached 2, and both files, the nested one
        // included, carry scrambled names.
        assertEquals(2, progress.getProgress());
        assertTrue(new File(drive, "DCIM/Trip/.-" + NameScramble.JiaMi("a.mp4", KEY)).exists());
        assertTrue(new File(drive, "DCIM/Trip/Day2/.-" + NameScramble.JiaMi("b.mp4", KEY)).exists());

        menu(row(list, "Trip"), R.id.menu_scramble_on_all);
        // With every file already scrambled, the same item shows the scramble_on_all message,
        // formatted with the folder name only; OK closes it.
        assertEquals(String.format(app.getString(R.string.scramble_on_all), "Trip"),
                awaitDialog(DialogInterface.BUTTON_POSITIVE));
        menu(row(list, "Trip"), R.id.menu_scramble_off_all);
        // Scramble off all counts the same 2 files and restores both plain names.
        assertEquals(String.format(app.getString(R.string.scramble_off_msg), "Trip", 2),
                awaitDialog(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> app.getString(R.string.scramble_off_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(drive, "DCIM/Trip/a.mp4").exists());
        assertTrue(new File(drive, "DCIM/Trip/Day2/b.mp4").exists());
    }

    @Test
    public void shareSendsTheFileUri() throws Exception {
        Fixtures.write(new File(drive, "DCIM/clip.mp4"), new byte[] {1});
        FileListActivity list = open(1);
        menu(row(list, "clip.mp4"), R.id.menu_share);

        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream is the file's document URI as
        // resolved from root through DCIM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(My.findFile(app, My.findFile(app, root, "DCIM"), "clip.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // ---- helpers shared with DateLimitTest ----

    static FileListActivity open(int request) throws Exception {
        // A plain Activity acts as the caller; intentTo starts the list from it, and the started
        // intent builds the FileListActivity for the given request.
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        FileListActivity.intentTo(menu, request);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // Returns only once the list shows at least one row, so an empty folder keeps this waiting
        // as long as waitFor allows.
        waitFor(() -> listView(activity).getChildCount() > 0);
        return activity;
    }

    static ListView listView(Activity activity) {
        return activity.findViewById(R.id.file_list_view);
    }

    /** The row whose name reads name, or null. */
    static View row(Activity activity, String name) {
        ListView list = listView(activity);
        // Only rows laid out as children are searched, not every adapter item, so a row that is
        // not on screen reads as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Taps the row whose name reads name. */
    static void tap(Activity activity, String name) {
        ListView list = listView(activity);
        // The child index serves as both adapter position and id, which matches while the list
        // shows from its first item.
        int position = list.indexOfChild(row(activity, name));
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Taps the row's option button and the popup menu's item itemId. */
    static void menu(View row, int itemId) {
        row.findViewById(R.id.button_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the latest window recorded by the application's shadow; its content is a
        // ListView whose adapter items are MenuItems.
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // performItemClick calls the item listener with a null view and i as both position
                // and id; idling then runs what it posted.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the popup offers no item with that id for this row.
        throw new AssertionError("no menu item " + itemId);
    }

    /** Waits for the next dialog and returns its message. */
    static String awaitDialog() throws InterruptedException {
        return awaitDialog(0);
    }

    /** Waits for the next dialog, presses its button (if not 0) and returns its message. */
    static String awaitDialog(int button) throws InterruptedException {
        // Waits until any dialog exists, then clears Robolectric's dialog record so the next call
        // waits for a newer dialog and does not return this one again.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // 0 means no button, since the DialogInterface button constants are negative
        // (BUTTON_POSITIVE is -1).
        if (button != 0) {
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message;
    }
}
