/*
 * Tests VideoActivity by writing small header-only files to the cache directory and starting the
 * activity with VideoActivity.newIntent. The checks cover screen orientation, whether the
 * controller is showing, and the player's state. Player state is read by reflection, through the
 * view's mMediaPlayer field and the player's mLeftVolume field. The popup test opens the settings
 * menu through the controller's bar and checks both PlayerSetting preferences and the player. Its
 * steps must run in order: repeat and sound start on, the clicks store false, and a second
 * playback in the same test must pick the stored values up.
 */
package net.bradavan.usbplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.bradavan.usbplayer.activities.VideoActivity;
import net.bradavan.usbplayer.widget.media.IjkVideoViewCustom;
import net.bradavan.usbplayer.widget.media.VideoControllerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {

    // An ISO media header: box size, then 'ftyp' and a brand.
    private static final byte[] MP4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
    /**
     * An ID3 tag header with all fields zero and no video; the test using it expects the
     * sound-only behaviour.
     */
    private static final byte[] MP3 = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Arbitrary key bytes; the scrambled file is made with the same bytes that are passed in the
     * intent.
     */
    private static final byte[] KEY = {0x5a, 0x13, 0x77};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void videoIsFullScreenLandscapeAndControllerHides() throws IOException {
        VideoActivity activity = play("clip.mp4", MP4, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        VideoControllerView controller = controller(activity);
        assertTrue(controller.isShowing());
        assertTrue(player(activity).isPlaying());
        TextView name = activity.findViewById(R.id.toast_text_view);
        assertEquals("clip.mp4", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());

        // Ten seconds of main-looper time let the delayed hide run; the file name text must leave
        // VISIBLE along with the controller.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(controller.isShowing());
        assertNotEquals(View.VISIBLE, name.getVisibility());

        // A scrambled entry is read through the key it is started with.
        activity = play("clip.scramble.mp4", Fixtures.scrambled(MP4, KEY), KEY);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void soundOnlyKeepsTheControllerShown() throws IOException {
        VideoActivity activity = play("song.mp3", MP3, null);
        // The sound-only file never gets landscape, and after the same ten seconds the controller
        // is still showing.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(controller(activity).isShowing());
    }

    @Test
    public void popupStoresRepeatAndSoundAndExits() throws IOException {
        VideoActivity activity = play("clip.mp4", MP4, null);
        SharedPreferences setting = app.getSharedPreferences("PlayerSetting", 0);
        // Looping is on before any repeat setting is stored.
        assertTrue(player(activity).isLooping());

        clickPopupItem(activity, R.id.action_repeat);
        // The default passed is true, so this fails unless the click wrote false.
        assertFalse(setting.getBoolean("repeat", true));
        assertFalse(player(activity).isLooping());

        clickPopupItem(activity, R.id.action_sound);
        assertFalse(setting.getBoolean("sound", true));
        // mLeftVolume is read from the player by reflection; exactly 0, with no tolerance, means
        // the sound was switched off.
        assertEquals(0f, (float) ReflectionHelpers.getField(player(activity), "mLeftVolume"), 0f);

        // The stored settings apply to the next playback.
        activity = play("clip.mp4", MP4, null);
        assertFalse(player(activity).isLooping());
        assertEquals(0f, (float) ReflectionHelpers.getField(player(activity), "mLeftVolume"), 0f);

        clickPopupItem(activity, R.id.action_exit);
        assertTrue(activity.isFinishing());
    }

    private VideoActivity play(String name, byte[] bytes, byte[] key) throws IOException {
        // The same name in the cache directory is overwritten on each call, so a later play of
        // clip.mp4 replaces the earlier file.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Intent intent = VideoActivity.newIntent(app, Uri.fromFile(file).toString(), name, key);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Idles the main looper after setup so that playback work posted during start has run
        // before the checks.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Searches only the direct children of the video view group and throws AssertionError if no
     * controller is among them.
     */
    private static VideoControllerView controller(VideoActivity activity) {
        ViewGroup group = activity.findViewById(R.id.video_view_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof VideoControllerView) {
                return (VideoControllerView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no controller in the group view");
    }

    private static IjkMediaPlayer player(VideoActivity activity) {
        IjkVideoViewCustom view = activity.findViewById(R.id.video_view);
        // Reads the view's private mMediaPlayer field; the field name must match the view's code
        // exactly.
        return ReflectionHelpers.getField(view, "mMediaPlayer");
    }

    // Opens the popup through the controller's settings button and clicks the item with the id.
    private static void clickPopupItem(VideoActivity activity, int itemId) {
        ImageButton settings = null;
        // The last ImageButton in the controller's first child is taken as the settings button; if
        // there is none, settings stays null and performClick throws NullPointerException.
        ViewGroup bar = (ViewGroup) controller(activity).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                settings = (ImageButton) bar.getChildAt(i);
            }
        }
        settings.performClick();
        shadowOf(getMainLooper()).idle();

        // The popup is the latest PopupWindow recorded by the application's shadow.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items must be MenuItems, or the cast throws ClassCastException.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                // A null view is enough for performItemClick to reach the item click listener with
                // the position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = findList(group.getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
