/*
 * Checks SettingActivity against its two preference files, MainSetting and PlayerSetting. On
 * start, controls must be restored from them and dependent controls enabled or disabled. Number
 * fields must be held to their floors, and pausing must write every value back. In MainSetting
 * each key is its control's id name, so one list of names drives both the preference writes and
 * the view lookups. A last test checks which files in the app's files directory count as imported.
 */
package net.bradavan.usbplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

import net.bradavan.usbplayer.activities.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    // MainSetting keys, each named after its control, set to the opposite of its default.
    private static final String[] CHECKED = {
            "checkBox_slideShow_showSecond", "radioButton_slideShow_font_medium",
            "radioButton_filelist_view_small", "checkBox_count_subfolder_item" };
    /**
     * These are stored as false, and CHECKED as true.
     */
    private static final String[] UNCHECKED = {
            "checkBox_slideShow_showClock", "radioButton_slideShow_font_small",
            "radioButton_slideShow_font_large", "radioButton_slideShow_font_veryLarge",
            "radioButton_filelist_view_medium", "radioButton_filelist_view_large",
            "checkBox_slideShow_enable_fadeIn_fadeOut", "checkBox_backup_filename_scramble",
            "checkBox_slideShow_enable_random", "checkBox_hide_empty_folder" };
    // Controls whose click flips them (radio buttons only turn on).
    private static final String[] FLIPPED = {
            "checkBox_slideShow_showSecond", "checkBox_count_subfolder_item", "checkBox_slideShow_showClock",
            "checkBox_slideShow_enable_fadeIn_fadeOut", "checkBox_backup_filename_scramble",
            "checkBox_slideShow_enable_random", "checkBox_hide_empty_folder",
            "radioButton_slideShow_font_veryLarge", "radioButton_filelist_view_large",
            "checkBox_player_repeat", "checkBox_player_sound" };

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences main = app.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
    private final SharedPreferences player = app.getSharedPreferences("PlayerSetting", Context.MODE_PRIVATE);

    /**
     * setup runs the activity through create, start and resume, and draining the looper then
     * applies any posted restore work before the checks.
     */
    private ActivityController<SettingActivity> start() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Resolves a control from its id name. A name with no id resource resolves to 0.
     */
    private <T extends View> T view(SettingActivity activity, String name) {
        return activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void everyControlIsRestoredFromAndSavedToItsPreference() {
        SharedPreferences.Editor editor = main.edit();
        for (String key : CHECKED) editor.putBoolean(key, true);
        for (String key : UNCHECKED) editor.putBoolean(key, false);
        // The switching time is 9, the display count is 30, and spinner position 0 turns the count
        // field off.
        editor.putInt("editText_switching_sec", 9).putInt("editText_number_of_display", 30)
                .putInt("spinner_number_of_display", 0).commit();
        // The player settings live in their own file under the keys "repeat" and "sound".
        player.edit().putBoolean("repeat", false).putBoolean("sound", false).commit();

        ActivityController<SettingActivity> controller = start();
        SettingActivity activity = controller.get();
        for (String key : CHECKED) assertTrue(key, ((CompoundButton) view(activity, key)).isChecked());
        for (String key : UNCHECKED) assertFalse(key, ((CompoundButton) view(activity, key)).isChecked());
        assertFalse(((CompoundButton) view(activity, "checkBox_player_repeat")).isChecked());
        assertFalse(((CompoundButton) view(activity, "checkBox_player_sound")).isChecked());
        // The clock is off, so its seconds and fonts are disabled.
        assertFalse(view(activity, "checkBox_slideShow_showSecond").isEnabled());
        assertEquals("9", text(view(activity, "editText_switching_sec")));
        assertEquals("30", text(view(activity, "editText_number_of_display")));
        Spinner spinner = view(activity, "spinner_number_of_display");
        assertEquals(0, spinner.getSelectedItemPosition());
        // With spinner position 0, both the count field and its unit label are disabled.
        assertFalse(view(activity, "editText_number_of_display").isEnabled());
        assertFalse(view(activity, "textView_number_of_display_unit").isEnabled());

        // The save check below reads each control's state after these clicks, so it holds
        // whichever ones actually changed.
        for (String name : FLIPPED) ((CompoundButton) view(activity, name)).performClick();
        // Clicking showClock on enables its seconds box.
        assertTrue(view(activity, "checkBox_slideShow_showSecond").isEnabled());
        // The spinner's selection reaches its listener through the looper, so the field stays
        // disabled until the queue is drained.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(activity, "editText_number_of_display").isEnabled());
        // Below their floors.
        ((EditText) view(activity, "editText_switching_sec")).setText("-3");
        ((EditText) view(activity, "editText_number_of_display")).setText("");
        // Pausing is what writes the settings back.
        controller.pause();

        for (String[] keys : new String[][] { CHECKED, UNCHECKED }) {
            for (String key : keys) {
                boolean checked = ((CompoundButton) view(activity, key)).isChecked();
                // The default is the opposite of the control's state, so a key that was never
                // written fails the assertion.
                assertEquals(key, checked, main.getBoolean(key, !checked));
            }
        }
        // -3 is stored as 0 and the empty count as 1, their floors.
        assertEquals(0, main.getInt("editText_switching_sec", -1));
        assertEquals(1, main.getInt("editText_number_of_display", -1));
        assertEquals(1, main.getInt("spinner_number_of_display", -1));
        // Both player boxes were clicked from false, so both are saved as true.
        assertTrue(player.getBoolean("repeat", false));
        assertTrue(player.getBoolean("sound", false));
    }

    @Test
    public void numberFieldsKeepTheirFloorsWhenLeft() {
        SettingActivity activity = start().get();
        EditText seconds = view(activity, "editText_switching_sec");
        EditText count = view(activity, "editText_number_of_display");
        seconds.setText("-3");
        count.setText("0");
        // Calling each focus listener with false stands in for leaving the field, which is when
        // the floors are applied to the text.
        seconds.getOnFocusChangeListener().onFocusChange(seconds, false);
        count.getOnFocusChangeListener().onFocusChange(count, false);
        assertEquals("0", text(seconds));
        assertEquals("1", text(count));
    }

    @Test
    public void importCountCountsTheImportedFiles() throws IOException {
        File files = app.getFilesDir();
        byte[] one = { 1 };
        // Only a.jpg, sub/c.mp4 and sub/Guide/e.png count, so the total is 3. A Guide folder is
        // excluded only at the top level.
        for (String path : new String[] { "a.jpg", "sub/c.mp4", "sub/Guide/e.png",
                // Not counted: a thumbnail, a type the app does not show, the root Guide, hidden.
                "a.jpg.thumbnail", "x.txt", "Guide/g.jpg", ".cfg/usbinformation" }) {
            Fixtures.write(new File(files, path), one);
        }
        assertEquals("3", text(view(start().get(), "textView_import_count")));
    }
}
