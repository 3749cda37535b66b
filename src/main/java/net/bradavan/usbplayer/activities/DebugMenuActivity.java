/*
 * Provides a debug menu screen whose buttons either open DebugViewActivity for one report or act
 * directly. Six report buttons pass their own view id as the selector. The reset button asks
 * DebugInfo to reset the initial file on USB. The save button joins all six reports into one text
 * file at the persisted USB root. Every click first disables all nine controls for 500 ms through
 * littleTimeDisabled, and the hardware back key is routed to AboutActivity.
 */
package net.bradavan.usbplayer.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.DebugInfo;
import net.bradavan.usbplayer.application.My;

public class DebugMenuActivity extends AppCompatActivity {

    /**
     * Uses ctx as given, without FLAG_ACTIVITY_NEW_TASK, so it is expected to be called with an
     * Activity context.
     */
    public static void intentTo(Context ctx) {
        Intent intent = new Intent(ctx, DebugMenuActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Name of the file the save button writes at the USB root; it also appears in that dialog's
     * title.
     */
    private String mFname = "debug_all.txt";

    /**
     * Every clickable control in the layout, including the back image button, is toggled here; a
     * control added to the layout but not listed here stays clickable during the 500 ms window.
     */
    private void setEnabledAll(boolean f) {
        findViewById(R.id.button_usb_file_list).setEnabled(f);
        findViewById(R.id.button_internal_file_list).setEnabled(f);
        findViewById(R.id.button_usb_info_usb).setEnabled(f);
        findViewById(R.id.button_usb_info_internal).setEnabled(f);
        findViewById(R.id.button_device_info).setEnabled(f);
        findViewById(R.id.button_initial_file_usb).setEnabled(f);
        findViewById(R.id.button_save_to_file_all).setEnabled(f);
        findViewById(R.id.button_reset_initial_file_usb).setEnabled(f);
        findViewById(R.id.imageButton_back).setEnabled(f);
    }

    // Disables all buttons and re-enables them after 500 ms.
    private void littleTimeDisabled() {
        setEnabledAll(false);
        // Handler() with no arguments binds to the calling thread's Looper; called from click
        // handlers, it posts the re-enable back onto the UI thread, where views may be touched.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        setEnabledAll(true);
                    }
                }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_menu);

        // Each report button passes its own R.id value as the extra; DebugViewActivity compares
        // the extra against these same constants to choose the report, so a new report button
        // needs a matching branch there.
        findViewById(R.id.button_usb_file_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                DebugViewActivity.intentTo(DebugMenuActivity.this, R.id.button_usb_file_list);
            }
        });
        findViewById(R.id.button_internal_file_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                DebugViewActivity.intentTo(DebugMenuActivity.this, R.id.button_internal_file_list);
            }
        });
        findViewById(R.id.button_usb_info_usb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                DebugViewActivity.intentTo(DebugMenuActivity.this, R.id.button_usb_info_usb);
            }
        });
        findViewById(R.id.button_usb_info_internal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                DebugViewActivity.intentTo(DebugMenuActivity.this, R.id.button_usb_info_internal);
            }
        });
        findViewById(R.id.button_device_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                DebugViewActivity.intentTo(DebugMenuActivity.this, R.id.button_device_info);
            }
        });
        findViewById(R.id.button_initial_file_usb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                DebugViewActivity.intentTo(DebugMenuActivity.this, R.id.button_initial_file_usb);
            }
        });
        findViewById(R.id.button_reset_initial_file_usb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                // Runs synchronously in the click handler, and only its boolean result decides
                // which of the two dialogs appears.
                boolean ok = DebugInfo.resetInitialFileUsb(DebugMenuActivity.this);
                if (ok) {
                    new AlertDialog.Builder(DebugMenuActivity.this)
                            .setTitle("Reset initial file(usb)")
                            .setMessage("OK")
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                } else {
                    new AlertDialog.Builder(DebugMenuActivity.this)
                            .setTitle("Reset initial file(usb)")
                            .setMessage("Error.")
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.presence_busy)
                            .create()
                            .show();
                }
            }
        });
        findViewById(R.id.button_save_to_file_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                // The USB root is read through a new CfgManager on each click rather than held by
                // the activity.
                CfgManager cfg = new CfgManager(DebugMenuActivity.this);
                boolean error = false;
                boolean ok = false;
                // error and ok both start false, so three paths lead to the error dialog: no
                // persisted root (error stays false but ok stays false), a non-null result from
                // checkUsbId, or writeTextFile returning false.
                Uri usbRoot = cfg.getPersistedUsbRoot();
                if (usbRoot != null) {
                    // Any non-null value from checkUsbId counts as failure and skips building and
                    // writing the text.
                    error = cfg.checkUsbId(usbRoot) != null;
                    if (!error) {
                        // Reports are appended in the same order as the view buttons, and no
                        // separator is added between them here.
                        String text = "";
                        text += DebugInfo.getUsbFileList(DebugMenuActivity.this);
                        text += DebugInfo.getInternalFileList(DebugMenuActivity.this);
                        text += DebugInfo.getUsbInfoUsb(DebugMenuActivity.this);
                        text += DebugInfo.getUsbInfoInternal(DebugMenuActivity.this);
                        text += DebugInfo.getDeviceInfo(DebugMenuActivity.this);
                        text += DebugInfo.getInitialFileUsb(DebugMenuActivity.this);
                        // Mode "wt" truncates, so each save replaces the earlier file; "w"
                        // alone would leave the tail of a longer earlier save.
                        ok = My.writeTextFile(
                                DebugMenuActivity.this,
                                usbRoot, mFname, text, "wt");
                    }
                }
                // The Java literal \\ yields one backslash, so the title reads "Save to file", a
                // line break, then "(USB_DISK:\debug_all.txt)".
                String title = "Save to file" +
                        "\n(USB_DISK:\\" + mFname + ")";
                // ok can only become true after a root was found and checkUsbId returned null, so
                // this branch means the write itself succeeded.
                if (!error && ok) {
                    new AlertDialog.Builder(DebugMenuActivity.this)
                            .setTitle(title)
                            .setMessage("Saved.")
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                } else {
                    new AlertDialog.Builder(DebugMenuActivity.this)
                            .setTitle(title)
                            .setMessage("Error.")
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.presence_busy)
                            .create()
                            .show();
                }
            }
        });
        findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                // The on-screen back button closes this menu, unlike the hardware back key handled
                // below.
                DebugMenuActivity.this.finish();
            }
        });
    }

    /**
     * Only KEYCODE_BACK is handled: it starts AboutActivity and returns true to mark the event
     * consumed, without finishing this menu. Every other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AboutActivity.intentTo(this);
                res = true;
                break;
        }
        return res;
    }
}
