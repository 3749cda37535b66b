/*
 * Runs as a JUnit test but asserts nothing: what it produces is the printed lines and a PNG, and
 * it fails only if something throws. When usb.drive is set, the drive is mounted and a device
 * attached before the activity is built, so the app sees them on its first start. After setup the
 * main looper is idled, and a tree picker request, if it is the next started-for-result intent, is
 * answered through ShadowActivity.receiveResult. Then the button labels and the latest dialog are
 * printed, and the decor view is drawn into a bitmap.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.bradavan.usbplayer.activities.MainMenuActivity;
import net.bradavan.usbplayer.host.DriveProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainMenuActivity as a fresh install, prints the main menu's buttons and the
 * dialog that is open, and writes the main window to target/main-menu.png. With
 * -Dusb.drive=<folder> that folder is mounted as the USB volume FFFF-ABAD, a USB device is
 * attached, and the tree picker the app opens is answered with the drive's root.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The buttons are printed in this order; each id must name a Button in the main menu, or the
     * cast or getText throws.
     */
    private static final int[] MENU_BUTTONS = {
            R.id.button_menu_storage_usb_my_picture, R.id.button_menu_storage_usb_content,
            R.id.button_menu_storage_internal, R.id.button_menu_backup_dcim,
            R.id.button_menu_slideshow, R.id.button_menu_setting, R.id.button_menu_guide };

    @Test
    public void start() throws Exception {
        // An empty default means no drive is mounted and the picker, if opened, is left
        // unanswered.
        String drive = System.getProperty("usb.drive", "");
        if (!drive.isEmpty()) {
            DriveProvider.mount(new File(drive).getAbsoluteFile());
            // Not a product id CfgManager accepts: the drive's usbinformation cannot match it.
            DriveProvider.attachUsbDevice(0x1234, 0x5678, "START0001");
        }

        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity activity = controller.get();
        // Runs work the activity posted while starting, such as opening a picker or a dialog,
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the next started-for-result intent is looked at; if the app started something else
        // first, the picker branch is skipped.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())) {
            System.out.println("tree picker opened (request " + picker.requestCode + ")");
            if (!drive.isEmpty()) {
                // The read, write and persistable grant flags match what a system picker returns,
                // so the app can take a persistable permission on the chosen tree.
                Intent chosen = new Intent().setData(DriveProvider.treeUri()).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
                // Runs the work that the result posted, for example a dialog, before anything is
                // printed.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        for (int id : MENU_BUTTONS) {
            System.out.println("menu: " + ((Button) activity.findViewById(id)).getText().toString().replace("\n", " | "));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Appcompat dialogs use appcompat's own title id, while framework dialogs use the
            // platform alertTitle, looked up by name.
            int titleId = dialog instanceof androidx.appcompat.app.AlertDialog
                    ? androidx.appcompat.R.id.alertTitle
                    : Resources.getSystem().getIdentifier("alertTitle", "id", "android");
            System.out.println("dialog title: " + text(dialog.findViewById(titleId)));
            System.out.println("dialog message: " + text(dialog.findViewById(android.R.id.message)));
        } else {
            System.out.println("dialog: none");
        }

        View decor = activity.getWindow().getDecorView();
        // Uses the size the decor view got during setup's layout; createBitmap throws if either
        // side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target", "main-menu.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main window: " + png.getPath());

        controller.pause().stop().destroy();
    }

    /**
     * A null view or one that is not a TextView gives an empty string, so a missing title or
     * message prints as blank.
     */
    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString().replace("\n", " | ") : "";
    }
}
