/*
 * Lets the user change the user password stored with the USB data. onCreate resolves the persisted
 * USB root through CfgManager and disables Change unless checkUsbId returns null for it. Each
 * Change tap checks the USB again and compares the current-password field with
 * mCfgManager.mUsbInformation.userPassword. On a match it writes the new password through
 * UsbInformation.updateUserPassword using the info and content Uris, and after a successful write
 * the Password helpers mark it unconfirmed and save an empty value. After five wrong current
 * passwords, further taps do nothing for the rest of this instance's life.
 */
package net.bradavan.usbplayer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.Password;
import net.bradavan.usbplayer.application.UsbInformation;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Counts wrong current-password entries; at 5 the Change handler returns early. It is not
     * saved anywhere, so a new instance starts again at 0.
     */
    private int mCounter = 0;
    private CfgManager mCfgManager = null;

    public static void intentTo(Context context) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        context.startActivity(intent);
    }
    private void setEnabledButton(boolean enabled) {
        findViewById(R.id.button_change).setEnabled(enabled);
        findViewById(R.id.imageButton_back).setEnabled(enabled);
    }
    /**
     * Disables Change and back for 500 ms, so a double tap can't run the save twice or finish
     * twice.
     */
    private void littleTimeDisabled()
    {
        setEnabledButton(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setEnabledButton(true);
            }},500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        mCfgManager = new CfgManager(this);
        final Uri usbUri = mCfgManager.getPersistedUsbRoot();
        // A null result from checkUsbId means the check passed. No persisted root also counts as a
        // failure, so Change stays disabled.
        boolean usbDeviceOk = (usbUri != null) ? (mCfgManager.checkUsbId(usbUri) == null) : false;
        if( !usbDeviceOk ) {
            Button button = findViewById(R.id.button_change);
            button.setEnabled(false);
        }
        //戻るボタン
        findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();
                finish();
            }
        });
        //[変更]ボタン
        Button change_button = findViewById(R.id.button_change);
        change_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();
                // Once five mismatches are counted, taps stop here without any message, though the
                // 500 ms disable above has already run.
                if( mCounter >= 5 )
                    return;
                // The USB is checked again on each tap instead of relying on the check done in
                // onCreate. A non-null result is error text and is shown in the dialog below.
                String usbErrorMessage = mCfgManager.checkUsbId(usbUri);
                if( usbErrorMessage == null ) {
                    EditText nowPasswordText = findViewById(R.id.editText_now_password);
                    EditText newPasswordText = findViewById(R.id.editText_new_password);
                    String nowPasswordString = nowPasswordText.getText().toString();
                    // The comparison is exact and case-sensitive. A mismatch shows the
                    // now-password error dialog and adds one to mCounter.
                    if( mCfgManager.mUsbInformation.userPassword.equals(nowPasswordString) ) {
                        boolean result = false;
                        //比較OK
                        Uri infoUri = mCfgManager.getUsbInfoUri(usbUri);
                        Uri contentUri = mCfgManager.getUsbContentUri(usbUri);
                        // Both Uris are needed for the write. If either is null, result stays
                        // false and the save-error dialog appears.
                        if( infoUri != null && contentUri != null ) {
                            // The in-memory password is set before the write, so it already holds
                            // the new value even when updateUserPassword then returns false.
                            mCfgManager.mUsbInformation.userPassword =  newPasswordText.getText().toString();
                            if (UsbInformation.updateUserPassword(ChangePasswordActivity.this, infoUri, contentUri, mCfgManager.mUsbInformation.userPassword)) {
                                //成功メッセージ
                                new AlertDialog.Builder(ChangePasswordActivity.this)
                                        .setTitle(getString(R.string.change_password_button))
                                        .setMessage(getString(R.string.save_password_ok))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The screen closes only when the success dialog's
                                                // OK is pressed.
                                                finish();
                                            }
                                        })
                                        .create()
                                        .show();
                                // show() returns without waiting for the user, so the lines after
                                // it run at once. Password is marked unconfirmed and its saved
                                // value set to an empty string.
                                result = true;
                                //未確認にする
                                Password.setUnconfirmed(ChangePasswordActivity.this);
                                //クリアする
                                Password.save(ChangePasswordActivity.this, "");
                            }
                        }
                        // Reached when either Uri was missing or the write returned false; the
                        // dialog stays on this screen so the user can try again.
                        if( result == false ) {
                            //保存失敗メッセージ
                            new AlertDialog.Builder(ChangePasswordActivity.this)
                                    .setTitle(getString(R.string.change_password_button))
                                    .setMessage(getString(R.string.save_password_error))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setIcon(android.R.drawable.presence_busy)
                                    .create()
                                    .show();
                        }
                    } else {
                        //比較NG
                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                .setTitle(getString(R.string.change_password_button))
                                .setMessage(getString(R.string.now_password_error))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.presence_busy)
                                .create()
                                .show();
                        mCounter++;
                    }
                }else{
                    // The dialog body is the error text returned by checkUsbId.
                    new AlertDialog.Builder(ChangePasswordActivity.this)
                            .setTitle(getString(R.string.usbinformation_error))
                            .setMessage(usbErrorMessage)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            }
        });
        //パスワード表示/非表示
        CheckBox cb1 = findViewById(R.id.checkBox_view_now_password);
        cb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.editText_now_password);
                CheckBox checkBox = findViewById(R.id.checkBox_view_now_password);
                // Adding the VISIBLE_PASSWORD variation shows the characters; going back to the
                // plain password variation masks them again. The new-password checkbox below works
                // the same way on its own field.
                if( checkBox.isChecked() == true )
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
        //パスワード表示/非表示
        CheckBox cb2 = findViewById(R.id.checkBox_view_new_password);
        cb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.editText_new_password);
                CheckBox checkBox = findViewById(R.id.checkBox_view_new_password);
                if( checkBox.isChecked() == true )
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
        //現在のパスワード
        EditText nowPasswordText = findViewById(R.id.editText_now_password);
        // The current-password field starts empty when the screen is created.
        nowPasswordText.setText("");
    }

    /**
     * When the window gains focus, whichever of the two password fields holds focus gets a posted
     * request to show the soft keyboard. Only one view can be focused, so at most one of the two
     * blocks runs. Exceptions from the input method are printed and ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if( hasFocus == true ) {
            if(  findViewById(R.id.editText_now_password)  == getCurrentFocus() )  {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EditText editText = findViewById(R.id.editText_now_password);
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        try {
                            inputMethodManager.showSoftInput(editText, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        if( hasFocus == true ) {
            if(  findViewById(R.id.editText_new_password)  == getCurrentFocus() )  {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EditText editText = findViewById(R.id.editText_new_password);
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        try {
                            inputMethodManager.showSoftInput(editText, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
