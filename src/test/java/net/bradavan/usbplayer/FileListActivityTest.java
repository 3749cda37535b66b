/*
 * Runs FileListActivity under Robolectric against a temporary folder that DriveProvider presents
 * as the USB drive, and checks the rows each list request shows. It also checks how folder clicks,
 * the parent button, pausing and a settings result change those rows. setUp lays out a
 * usbinformation file naming Content as the content folder, an exclude.cfg naming secret.mp4,
 * fixed-time files, an empty folder and a .backupdate marker. Each test opens a list the way the
 * menu does through open, then polls rows until the background listing and every row's info line
 * are done. Every fixture file holds five bytes stamped with TIME, so each file row's info equals
 * FILE_INFO.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bradavan.usbplayer.activities.FileListActivity;
import net.bradavan.usbplayer.activities.SettingActivity;
import net.bradavan.usbplayer.host.DriveProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three file lists, opened where the program goes on after the USB access check. */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
    private static final long TIME = 1_700_000_000_000L;
    /**
     * The expected info text of a file row is the modification time in yyyy/MM/dd HH:mm:ss form,
     * then three spaces, then the size. The size is 5B because every fixture file holds the five
     * bytes "12345". Both sides format in the default time zone, so they agree wherever the test
     * runs.
     */
    private static final String FILE_INFO = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(TIME) + "   5B";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File drive;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The temporary folder is the drive root. mount exposes it through DriveProvider, and
        // persist stores its tree permission in the app so the lists can open it without a picker.
        drive = tmp.getRoot();
        DriveProvider.mount(drive);
        DriveProvider.persist(app);
        // The last line, Content, is the folder the content list starts from: request 2 shows the
        // children of drive/Content, not of the drive root.
        Fixtures.writeUsbInformation(new File(drive, ".cfg/usbinformation"), 0x1234, 0x5678,
                "SER1", "KEY9", "admin", "user", "30", "99", "Content");
        // Names listed here are kept out of the lists: Content/secret.mp4 is written below, yet no
        // test expects it as a row.
        Fixtures.write(new File(drive, ".cfg/exclude.cfg"), "secret.mp4\r\n".getBytes());
        // movie.mp4.thumbnail sits beside movie.mp4 but is not expected as a row. The DCIM files,
        // one of them in a subfolder, feed the picture list test.
        for (String name : new String[] { "Content/Sub/song.mp3", "Content/movie.mp4", "Content/movie.mp4.thumbnail",
                "Content/secret.mp4", "DCIM/Phone/IMG_0003.jpg", "DCIM/IMG_0001.jpg", "DCIM/IMG_0002.jpg" }) {
            // setLastModified after the write pins each file to TIME, so its info text matches
            // FILE_INFO.
            Fixtures.write(new File(drive, name), "12345".getBytes()).setLastModified(TIME);
        }
        // An empty folder: hidden while the hide-empty-folder preference is on, which the default
        // root rows show, and listed as "0 Item" once settingsButtonAppliesListSetting turns the
        // preference off.
        new File(drive, "Content/Empty").mkdir();
        // Phone then holds IMG_0003.jpg and this marker, yet its row reads "1 Item", so the marker
        // is not counted; its text is appended after the count instead.
        Fixtures.write(new File(drive, "DCIM/Phone/.backupdate"), "2024/05/06".getBytes());
    }

    /** Opens a list through FileListActivity.intentTo, as the main menu does. */
    private FileListActivity open(int request) {
        // A bare Activity launches the list. intentTo starts an intent from it, the shadow records
        // that intent, and FileListActivity is built from it, so the activity gets whatever
        // intentTo put in for the request.
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        FileListActivity.intentTo(menu, request);
        return Robolectric.buildActivity(FileListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** Waits for the listing and the rows' info lines, then returns "name | info" per row. */
    private List<String> rows(FileListActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.file_list_view);
        List<String> rows = new ArrayList<>();
        // Up to 500 rounds, 10 ms apart, each running the main looper's queued tasks so results
        // posted by background work get delivered. If the rows never settle, the last snapshot is
        // returned and the caller's assertEquals shows the difference.
        for (int n = 0; n < 500; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // While the progress bar shows, the listing is still running, so the adapter is not
            // read yet.
            if (activity.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE) {
                continue;
            }
            rows.clear();
            boolean done = true;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A fresh row view comes for each position. A row whose info text is still empty
                // has not had its details filled in yet, so done turns false and another round
                // follows.
                View row = list.getAdapter().getView(i, null, list);
                String info = ((TextView) row.findViewById(R.id.text2)).getText().toString();
                done &= !info.isEmpty();
                rows.add(((TextView) row.findViewById(R.id.text1)).getText() + " | " + info);
            }
            if (done) {
                break;
            }
        }
        return rows;
    }

    private String path(FileListActivity activity) {
        return ((TextView) activity.findViewById(R.id.path_textView)).getText().toString();
    }

    @Test
    public void usbContentListEntersFoldersAndGoesUp() throws Exception {
        // Request 2 lists drive/Content. Sub shows "1 Item" for song.mp3, Empty is hidden,
        // secret.mp4 is excluded and the .thumbnail file is absent; the folder row comes before
        // the file row.
        FileListActivity activity = open(2);
        List<String> root = Arrays.asList("Sub | 1 Item", "movie.mp4 | " + FILE_INFO);
        assertEquals(root, rows(activity));

        ListView list = activity.findViewById(R.id.file_list_view);
        // Clicking row 0 enters Sub: the rows become Sub's contents and the path text becomes
        // ">Sub".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Arrays.asList("song.mp3 | " + FILE_INFO), rows(activity));
        assertEquals(">Sub", path(activity));

        // The parent button walks back to the content root, and the path text empties again.
        activity.findViewById(R.id.parent_imageButton).performClick();
        assertEquals(root, rows(activity));
        assertEquals("", path(activity));

        // At the root there is no parent folder, so a further press finishes the activity.
        activity.findViewById(R.id.parent_imageButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listingDoneWhilePausedShowsOnResume() throws Exception {
        // AsyncTask work is collected here instead of being run, so the listing can be finished by
        // hand once the activity is paused.
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        FileListActivity.intentTo(menu, 2);
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        // The listing runs to completion while the activity is paused, yet the progress bar is
        // still visible afterwards, so its result waits for resume.
        controller.pause();
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progressbar).getVisibility());

        // The collecting executor is dropped before resume, so any work started from here on runs
        // as usual.
        ShadowPausedAsyncTask.reset();
        controller.resume();
        // After resume the rows match the ordinary root listing.
        assertEquals(Arrays.asList("Sub | 1 Item", "movie.mp4 | " + FILE_INFO), rows(controller.get()));
    }

    @Test
    public void settingsButtonAppliesListSetting() throws Exception {
        FileListActivity activity = open(2);
        rows(activity);
        // The settings button starts SettingActivity for a result, and the test expects request
        // code 6.
        activity.findViewById(R.id.button_setting).performClick();
        ShadowActivity.IntentForResult setting = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), setting.intent.getComponent().getClassName());
        assertEquals(6, setting.requestCode);

        // With checkBox_hide_empty_folder off in MainSetting, even a RESULT_CANCELED result
        // reloads the list. Empty then appears first with "0 Item", ahead of Sub and movie.mp4.
        app.getSharedPreferences("MainSetting", Context.MODE_PRIVATE).edit()
                .putBoolean("checkBox_hide_empty_folder", false).commit();
        shadowOf(activity).receiveResult(setting.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Empty | 0 Item", "Sub | 1 Item", "movie.mp4 | " + FILE_INFO), rows(activity));
    }

    @Test
    public void usbDcimListShowsBackupFolderThenNewestPictureFirst() throws Exception {
        // Request 1 lists DCIM. The Phone row shows its count and then its .backupdate text, and
        // IMG_0002.jpg comes before IMG_0001.jpg although both carry the same TIME.
        assertEquals(Arrays.asList("Phone | 1 Item   2024/05/06", "IMG_0002.jpg | " + FILE_INFO,
                "IMG_0001.jpg | " + FILE_INFO), rows(open(1)));
    }

    @Test
    public void internalListShowsImportedFiles() throws Exception {
        // These go under the app's files folder, not the drive, and request 3 lists only them.
        for (String name : new String[] { "Content/Sub/song.mp3", "Content/movie.mp4", "clip.mp4" }) {
            Fixtures.write(new File(app.getFilesDir(), name), "12345".getBytes()).setLastModified(TIME);
        }
        FileListActivity activity = open(3);
        // Content counts 2 items, Sub and movie.mp4, but not song.mp3 inside Sub, so a folder's
        // count covers only its direct children.
        assertEquals(Arrays.asList("Content | 2 Item", "clip.mp4 | " + FILE_INFO), rows(activity));
    }
}
