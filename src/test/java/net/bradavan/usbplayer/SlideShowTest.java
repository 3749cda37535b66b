/*
 * Robolectric tests of ImageSlideShowActivity reached three ways: from the slide show button on a
 * picture page, from the main menu with an internal DCIM folder remembered in
 * MenuSlideShowSetting, and by calling createImageListCacheFile and intentTo directly for a
 * mounted drive. Each test finds the started show with started, then waits in waitForPicture until
 * a picture of a known size is on screen. The fixtures are told apart only by size: a.png and
 * x.png are 40x30, while c.scramble.jpg and y.png are 30x40. The MainSetting and
 * MenuSlideShowSetting preferences are how the tests seed settings and read back what the app
 * stored. Native graphics mode lets bitmaps keep their real sizes.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import net.bradavan.usbplayer.activities.MainMenuActivity;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.Directory;
import net.bradavan.usbplayer.application.UsbInformation;
import net.bradavan.usbplayer.imageshow.ImageShowActivity;
import net.bradavan.usbplayer.imageshow.ImageSlideShowActivity;

import static android.os.Looper.getMainLooper;
import static net.bradavan.usbplayer.ImageShowTest.bitmapOf;
import static net.bradavan.usbplayer.ImageShowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slide show from the picture view and from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideShowTest {
    /**
     * The Robolectric application, whose shared preferences are the same stores the activities
     * under test read and write.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Opens the named store with MODE_PRIVATE, so a test can seed values before an activity starts
     * and check what it wrote afterwards.
     */
    private SharedPreferences prefs(String name) {
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the slide show an activity has asked for. */
    private static ActivityController<ImageSlideShowActivity> started(Activity from) {
        // Pops started intents in order and skips any that target another class; if the queue runs
        // out, assertNotNull fails the test rather than looping.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(intent);
        } while (!ImageSlideShowActivity.class.getName().equals(intent.getComponent().getClassName()));
        // setup() takes the activity through create, start and resume with the found intent, as a
        // real launch would.
        return Robolectric.buildActivity(ImageSlideShowActivity.class, intent).setup();
    }

    /** Waits for a picture of the given size in the slide show. */
    private static void waitForPicture(ImageView view, int width, int height) throws InterruptedException {
        // The check polls the view's current bitmap; a null bitmap, meaning nothing is shown yet,
        // simply keeps the wait going.
        waitFor(() -> {
            Bitmap bitmap = bitmapOf(view);
            return bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height;
        });
    }

    @Test
    public void fromPictureView() throws Exception {
        // With random order off, the pictures follow the list order, and the wrap checked below
        // relies on that.
        prefs("MainSetting").edit().putBoolean("checkBox_slideShow_enable_random", false).commit();
        ImageShowTest.mountDrive();
        ImageShowActivity show = ImageShowTest.tap(ImageShowTest.openList(1, 3), 2, ImageShowActivity.class);
        waitFor(() -> ImageShowTest.page(show, 2) != null);
        // The slide show button on the tapped picture's page asks for ImageSlideShowActivity;
        // started then picks that intent out of the page activity's queue.
        ImageShowTest.page(show, 2).findViewById(R.id.button_slideShow).performClick();
        ActivityController<ImageSlideShowActivity> controller = started(show);
        ImageSlideShowActivity slideShow = controller.get();
        ImageView image = slideShow.findViewById(R.id.imageView_slideShow);

        // The chosen picture (a.png) first; its folder is remembered for the main menu.
        waitForPicture(image, 40, 30);
        // The default is an empty string, so this passes only if the show itself wrote the chosen
        // name.
        assertEquals("a.png", prefs("MenuSlideShowSetting").getString("selectedDecodedName", ""));

        // The setting dialog: no fade, a new picture every one-second tick.
        slideShow.findViewById(R.id.imageButton_setting).performClick();
        // The setting button opens an appcompat AlertDialog, so the latest dialog can be cast and
        // its widgets found by id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox_slideShow_enable_fadeIn_fadeOut)).setChecked(false);
        ((NumberPicker) dialog.findViewById(R.id.numberPicker_switching_sec)).setValue(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's work queued on the main looper before the stored values are
        // read.
        shadowOf(getMainLooper()).idle();
        // The defaults, true and 5, differ from the expected values, so both asserts fail unless
        // the dialog really stored its choices.
        assertFalse(prefs("MainSetting").getBoolean("checkBox_slideShow_enable_fadeIn_fadeOut", true));
        assertEquals(0, prefs("MainSetting").getInt("editText_switching_sec", 5));

        // The next picture after the switching time: the list wraps to c.scramble.jpg.
        waitForPicture(image, 30, 40);

        // Paused, the picture stays; playing again goes on to b.gif.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        slideShow.findViewById(R.id.imageButton_play).performClick();
        // Bitmap does not override equals, so the assert after the sleep passes only if the view
        // still holds this same bitmap object.
        Bitmap paused = bitmapOf(image);
        // A real 2.5-second wait, longer than the one-second tick, followed by a looper idle to
        // run whatever the tick posted; the picture must not change while paused.
        Thread.sleep(2500);
        shadowOf(getMainLooper()).idle();
        assertEquals(paused, bitmapOf(image));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        slideShow.findViewById(R.id.imageButton_play).performClick();
        // The GIF is shown as Glide's GifDrawable, not as a plain bitmap, so the type of the
        // drawable is what marks that playback went on.
        waitFor(() -> image.getDrawable() instanceof GifDrawable);
        // Pauses and stops the show so that it ends with the test.
        controller.pause().stop();
    }

    @Test
    public void fromMainMenuWithInternalDcim() throws Exception {
        File dcim = new File(mContext.getFilesDir(), "DCIM");
        // The two files get different modification times, which set the listing order; y.png is
        // the newer one.
        Fixtures.write(new File(dcim, "x.png"), ImageShowTest.picture(40, 30, Bitmap.CompressFormat.PNG))
                .setLastModified(1_000_000_000_000L);
        Fixtures.write(new File(dcim, "y.png"), ImageShowTest.picture(30, 40, Bitmap.CompressFormat.PNG))
                .setLastModified(1_100_000_000_000L);
        // A remembered folder Uri and name, as fromPictureView leaves behind, steer the main
        // menu's slide show to this folder.
        prefs("MenuSlideShowSetting").edit().putString("currentUriString", Uri.fromFile(dcim).toString())
                .putString("selectedDecodedName", "x.png").commit();

        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu.get().findViewById(R.id.button_menu_slideshow).performClick();
        ActivityController<ImageSlideShowActivity> controller = started(menu.get());
        // The menu is paused after started has built the show, in that order, as the system would
        // pause it when another activity comes to the front.
        menu.pause();

        // Newest first and without a key; the remembered x.png starts the show.
        List<String> lines = Files.readAllLines(new File(Directory.getImageShowCacheFileUri(mContext).getPath()).toPath());
        // Each line is Uri, tab, name, tab, key; with no key, the line ends with an empty third
        // field.
        assertEquals(Uri.fromFile(new File(dcim, "y.png")) + "\ty.png\t", lines.get(0));
        assertEquals(Uri.fromFile(new File(dcim, "x.png")) + "\tx.png\t", lines.get(1));
        // x.png is listed second but is shown first, so the start index follows the remembered
        // name rather than the top of the list.
        waitForPicture(controller.get().findViewById(R.id.imageView_slideShow), 40, 30);
        controller.pause().stop();
    }

    @Test
    public void usbListFromTheDrivesDcim() throws Exception {
        ImageShowTest.mountDrive();
        prefs("MenuSlideShowSetting").edit().putString("selectedDecodedName", "c.scramble.jpg").commit();
        // A bare Activity is enough for CfgManager to read the persisted drive root and its
        // usbinformation.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CfgManager cfgManager = new CfgManager(activity);
        Uri root = cfgManager.getPersistedUsbRoot();
        UsbInformation drive = cfgManager.getUsbInformation(root);
        String cachePath = Directory.getImageShowCacheFileUri(activity).getPath();

        // No remembered folder: DCIM is searched; its pictures are listed by name descending, with the key.
        int index = ImageSlideShowActivity.createImageListCacheFile(activity, cachePath, root,
                drive.decodedKey, drive.contentFolder);
        // Index 0 is the position of the remembered c.scramble.jpg, which is first in descending
        // name order.
        assertEquals(0, index);
        List<String> lines = Files.readAllLines(new File(cachePath).toPath());
        assertEquals(3, lines.size());
        String[] first = lines.get(0).split("\t");
        // Entries are document Uris under the drive's tree root, and each carries the drive's key
        // as its third field.
        assertTrue(first[0].startsWith(root.toString()));
        assertEquals("c.scramble.jpg", first[1]);
        assertEquals(ImageShowTest.KEY, first[2]);
        assertTrue(lines.get(1).endsWith("\tb.gif\t" + ImageShowTest.KEY));
        assertTrue(lines.get(2).endsWith("\ta.png\t" + ImageShowTest.KEY));

        // As SlideShow's callback goes on: the scrambled picture is decoded and shown first.
        ImageSlideShowActivity.intentTo(activity, cachePath, index, "", "");
        ActivityController<ImageSlideShowActivity> controller = started(activity);
        // 30x40 can only be c.scramble.jpg, so the scrambled file was decoded with the key from
        // its cache line.
        waitForPicture(controller.get().findViewById(R.id.imageView_slideShow), 30, 40);
        controller.pause().stop();
    }
}
