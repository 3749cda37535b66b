/*
 * Displays one debug report, selected by an int extra holding the view id of the DebugMenuActivity
 * button that launched it, and lets the user copy the shown text to the clipboard. onCreate reads
 * the extra, inflates the layout and fills the text view from the matching DebugInfo getter. Both
 * buttons go through littleTimeDisabled before acting.
 */
package net.bradavan.usbplayer.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.DebugInfo;

public class DebugViewActivity extends AppCompatActivity {

    /**
     * Key for the report selector; intentTo stores a menu button's R.id under it.
     */
    public static final String EXTRA_ID = "net.bradavan.usbplayer.EXTRA_ID";

    public static void intentTo(Context ctx, int id) {
        Intent intent = new Intent(ctx, DebugViewActivity.class);
        intent.putExtra(EXTRA_ID, id);
        ctx.startActivity(intent);
    }

    /**
     * Selector read from EXTRA_ID in onCreate; it is 0 when the extra is missing.
     */
    private int mId;

    /**
     * Returns silently if the clipboard service is unavailable, and the caller is not told, so the
     * click handler's toast appears either way.
     */
    public static void copyToClipboard(Context ctx, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    private void setEnabledButton(boolean f) {
        findViewById(R.id.imageButton_back).setEnabled(f);
        findViewById(R.id.button_copy_to_clipboard).setEnabled(f);
    }

    // Disables the buttons and re-enables them after 500 ms.
    private void littleTimeDisabled() {
        setEnabledButton(false);
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        setEnabledButton(true);
                    }
                }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The default 0 matches none of the branches below, so a missing or unknown id leaves the
        // text view with its layout content.
        mId = intent.getIntExtra(EXTRA_ID, 0);
        // The layout must be inflated before findViewById, which would otherwise return null.
        setContentView(R.layout.activity_debug_view);
        TextView textViewDebugInfo = findViewById(R.id.textView_debuginfo);
        // The branches are separate ifs; because R.id values are distinct, at most one of them
        // runs.
        if (mId == R.id.button_usb_file_list) {
            textViewDebugInfo.setText(DebugInfo.getUsbFileList(this));
        }
        if (mId == R.id.button_internal_file_list) {
            textViewDebugInfo.setText(DebugInfo.getInternalFileList(this));
        }
        if (mId == R.id.button_usb_info_usb) {
            textViewDebugInfo.setText(DebugInfo.getUsbInfoUsb(this));
        }
        if (mId == R.id.button_usb_info_internal) {
            textViewDebugInfo.setText(DebugInfo.getUsbInfoInternal(this));
        }
        if (mId == R.id.button_device_info) {
            textViewDebugInfo.setText(DebugInfo.getDeviceInfo(this));
        }
        if (mId == R.id.button_initial_file_usb) {
            textViewDebugInfo.setText(DebugInfo.getInitialFileUsb(this));
        }
        findViewById(R.id.button_copy_to_clipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                // Copies the text as displayed rather than calling DebugInfo again, so the
                // clipboard matches the screen even if the data changed after onCreate.
                TextView tv = findViewById(R.id.textView_debuginfo);
                String s = tv.getText().toString();
                copyToClipboard(DebugViewActivity.this, "", s);
                Toast.makeText(DebugViewActivity.this, "Copied to clipboard.", Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                littleTimeDisabled();
                DebugViewActivity.this.finish();
            }
        });
    }
}
