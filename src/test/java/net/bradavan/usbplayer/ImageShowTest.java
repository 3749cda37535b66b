/*
 * Exercises ImageShowActivity as reached from the USB picture list. mountDrive writes a drive
 * under the cache folder holding a PNG, a GIF and a JPEG whose name and bytes are scrambled with
 * the drive key. openList opens the list through FileListActivity.intentTo and waits for the
 * expected row count, and tap clicks a row and builds the activity it starts. Each test then waits
 * for the ViewPager's ImageShowFragment pages to load, using page to find them by position. The
 * checks cover decoded sizes, scrambled GIFs each showing their own data, a tap toggling the slide
 * show menu, and a pinch changing the image matrix. NATIVE graphics mode makes Bitmap encode and
 * decode real image data.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.bradavan.usbplayer.activities.FileListActivity;
import net.bradavan.usbplayer.application.NameScramble;
import net.bradavan.usbplayer.host.DriveProvider;
import net.bradavan.usbplayer.imageshow.ImageShowActivity;
import net.bradavan.usbplayer.imageshow.ImageShowFragment;
import net.bradavan.usbplayer.imageshow.TouchImageView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures tapped in the USB picture list open in ImageShowActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageShowTest {
    /**
     * The key in the drive's usbinformation. The tests scramble names and bytes with its UTF-8
     * bytes, so they must match what the app reads.
     */
    static final String KEY = "Key7";
    /** A 1x1 GIF. */
    static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};

    /**
     * Encodes a solid red bitmap at the given size. The tests later tell pictures apart by decoded
     * width and height: 40x30 for a.png and 30x40 for the scrambled JPEG.
     */
    static byte[] picture(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * Mounts a drive whose DCIM holds a.png (40x30), b.gif and c.scramble.jpg (30x40, name and
     * bytes scrambled with the drive's key) and persists its tree permission. The USB list shows
     * them as c, b, a.
     */
    static File mountDrive() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drive");
        // Empty date limit and content folder CONTENT; these tests only use DCIM.
        Fixtures.writeUsbInformation(new File(root, ".cfg/usbinformation"), 0x1234, 0x1000,
                "SERIAL01", KEY, "admin", "user", "", "99", "CONTENT");
        File dcim = new File(root, "DCIM");
        Fixtures.write(new File(dcim, "a.png"), picture(40, 30, Bitmap.CompressFormat.PNG));
        Fixtures.write(new File(dcim, "b.gif"), GIF);
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        // The stored name is ".-" followed by NameScramble.JiaMi of the real name. The bytes are
        // XORed with the key, so the list and the viewer must reverse both to show it as a
        // picture.
        Fixtures.write(new File(dcim, ".-" + NameScramble.JiaMi("c.scramble.jpg", key)),
                Fixtures.scrambled(picture(30, 40, Bitmap.CompressFormat.JPEG), key));
        DriveProvider.mount(root);
        DriveProvider.persist(RuntimeEnvironment.getApplication());
        return root;
    }

    /** Runs the main looper until done, for at most ten seconds of background work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, idling the main looper so background load results are delivered,
        // until done holds or ten seconds of wall time pass. The final assertTrue turns a timeout
        // into a test failure.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens FileListActivity for request as the main menu does and waits for its rows. */
    static FileListActivity openList(int request, int rows) throws InterruptedException {
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        FileListActivity.intentTo(menu, request);
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView listView = list.findViewById(R.id.file_list_view);
        // Besides the row count, requires the list view itself to be VISIBLE before the list is
        // returned.
        waitFor(() -> listView.getCount() == rows && listView.getVisibility() == View.VISIBLE);
        return list;
    }

    /** Taps row position of the list and starts the activity it opens. */
    static <T extends Activity> T tap(Activity list, int position, Class<T> opened) {
        ListView listView = list.findViewById(R.id.file_list_view);
        // The click must start an activity of the opened class, or the assertion fails. Building
        // from that recorded intent passes on whatever the list put into it.
        shadowOf(listView).performItemClick(position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(opened, intent).setup().get();
    }

    static Bitmap bitmapOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Returns null for any drawable that is not a BitmapDrawable, such as the GifDrawable
        // Glide sets, or when nothing is set yet.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    static View page(ImageShowActivity activity, int position) {
        // Searches every fragment for the ImageShowFragment whose image_position argument equals
        // position and returns its view. The result is null until that page exists, which waitFor
        // treats as not done yet.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageShowFragment
                    && fragment.getArguments().getInt("image_position") == position) {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void showsTappedPictureAndItsNeighbours() throws Exception {
        mountDrive();
        // The list orders c, b, a, so row 2 is a.png. The pager then holds all three pictures and
        // starts at the tapped position.
        ImageShowActivity show = tap(openList(1, 3), 2, ImageShowActivity.class);
        ViewPager pager = show.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // Waits until all three pages exist and each has hidden its progress bar, that is, each
        // load has finished.
        waitFor(() -> page(show, 0) != null && page(show, 1) != null && page(show, 2) != null
                && page(show, 0).findViewById(R.id.progressbar).getVisibility() == View.GONE
                && page(show, 1).findViewById(R.id.progressbar).getVisibility() == View.GONE
                && page(show, 2).findViewById(R.id.progressbar).getVisibility() == View.GONE);

        // Position 2 decodes at 40x30, matching a.png.
        Bitmap plain = bitmapOf(page(show, 2).findViewById(R.id.imageView));
        assertEquals(40, plain.getWidth());
        assertEquals(30, plain.getHeight());
        // Position 0 decodes at 30x40, matching the JPEG, so its bytes were unscrambled before
        // decoding.
        Bitmap scrambled = bitmapOf(page(show, 0).findViewById(R.id.imageView));
        assertEquals(30, scrambled.getWidth());
        assertEquals(40, scrambled.getHeight());
        // The GIF gets no bitmap of its own: Glide loads it into the view.
        ImageView gif = page(show, 1).findViewById(R.id.imageView);
        waitFor(() -> gif.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void scrambledGifsEachShowTheirOwn() throws Exception {
        // Empties DCIM so only the two GIFs written below are listed.
        File dcim = new File(mountDrive(), "DCIM");
        for (File file : dcim.listFiles()) {
            file.delete();
        }
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        for (int width = 1; width <= 2; width++) {
            // Each clone gets width written at positions 6 and 24. The assertions below read that
            // value back as the drawable's intrinsic width, which ties each page to its file.
            byte[] gif = GIF.clone();
            gif[6] = gif[24] = (byte) width;
            // Names and bytes are scrambled with the key, and the modification times are one
            // millisecond apart, which fixes the list order.
            Fixtures.write(new File(dcim, ".-" + NameScramble.JiaMi(width + ".scramble.gif", key)), Fixtures.scrambled(gif, key))
                    .setLastModified(1_600_000_000_000L + width);
        }
        // Newest first: the 2-pixel GIF, then the 1-pixel one.
        ImageShowActivity show = tap(openList(1, 2), 0, ImageShowActivity.class);
        waitFor(() -> page(show, 0) != null && page(show, 1) != null
                && ((ImageView) page(show, 0).findViewById(R.id.imageView)).getDrawable() instanceof GifDrawable
                && ((ImageView) page(show, 1).findViewById(R.id.imageView)).getDrawable() instanceof GifDrawable);
        // Page 0 shows width 2 and page 1 width 1, so each page decoded its own file rather than
        // reusing the other's data.
        assertEquals(2, ((ImageView) page(show, 0).findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());
        assertEquals(1, ((ImageView) page(show, 1).findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void tapShowsMenuAndPinchZooms() throws Exception {
        mountDrive();
        ImageShowActivity show = tap(openList(1, 3), 2, ImageShowActivity.class);
        // Only the a.png page's bitmap is needed before the touch checks.
        waitFor(() -> page(show, 2) != null && bitmapOf(page(show, 2).findViewById(R.id.imageView)) != null);
        View page = page(show, 2);
        TouchImageView image = page.findViewById(R.id.imageView);
        View menu = page.findViewById(R.id.linearLayout_slideShow);

        // The menu starts hidden, and each tap, a down then an up at the same point, flips it
        // between INVISIBLE and VISIBLE.
        assertEquals(View.INVISIBLE, menu.getVisibility());
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, menu.getVisibility());
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.INVISIBLE, menu.getVisibility());

        // Copied so the comparison is against the matrix as it was before the gesture, not the one
        // the view holds now.
        Matrix before = new Matrix(image.getImageMatrix());
        long down = SystemClock.uptimeMillis();
        // All events share one down time. The first finger goes down, then the second with pointer
        // index 1 encoded in the action. Moves spread the fingers from 60 to 120 pixels either
        // side of x 160, then pointer 1 lifts and finally pointer 0.
        image.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, 0));
        image.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50));
        for (int spread = 60; spread <= 120; spread += 20) {
            image.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 2, spread));
        }
        image.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 120));
        image.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_UP, 1, 120));
        // The matrix changed, so the pinch zoomed the image, and the two-finger gesture did not
        // toggle the menu as a tap would.
        assertNotEquals(before, image.getImageMatrix());
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // The menu's slide show button: SlideShowTest.fromPictureView.
    }

    private static void touch(View view, int action, float x, float y) {
        // Single-pointer event at (x, y) with no meta state; it is recycled back to MotionEvent's
        // pool after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers spread apart around (160, 200), the second one spread pixels either side. */
    private static MotionEvent pinch(long down, int action, int pointers, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at 160 - spread and pointer 1 at 160 + spread. A spread of 120 thus
            // places them at 40 and 280, 240 pixels apart, and a spread of 0 puts the lone first
            // finger at 160.
            coords[i].x = 160 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
        }
        // Precision 1 on both axes; meta state, buttons, device id, edge flags, source and flags
        // are zero.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }
}
