/*
 * Gate to the maintenance screens. onCreate reads the persisted USB root through CfgManager and,
 * when one exists, runs checkUsbId on it before the admin password in mCfgManager.mUsbInformation
 * is examined. With no admin password set, the password field, its message and its show checkbox
 * are disabled, and OK opens DebugViewActivity. Otherwise OK opens DebugMenuActivity only when the
 * typed text matches. onResume masks and empties the field each time the screen comes back.
 */
package net.bradavan.usbplayer.activities;

import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.CfgManager;

public class AdminActivity extends AppCompatActivity {
    private CfgManager mCfgManager = null;

    public static void intentTo(Context context) {
        Intent intent = new Intent(context, AdminActivity.class);
        context.startActivity(intent);
    }
    /**
     * Both buttons are toggled together, so neither OK nor back responds while the other's tap is
     * being handled.
     */
    private void setEnabledButton(boolean enabled) {
        findViewById(R.id.button_ok).setEnabled(enabled);
        findViewById(R.id.imageButton_back).setEnabled(enabled);
    }
    /**
     * Disables OK and back for 500 ms, so a double tap can't open the next screen twice.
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
        setContentView(R.layout.activity_admin);
        mCfgManager = new CfgManager(this);
        Uri usbUri = mCfgManager.getPersistedUsbRoot();
        // With no persisted root, checkUsbId is not called, and the password check below uses
        // mUsbInformation as CfgManager left it.
        if( usbUri != null )
            mCfgManager.checkUsbId(usbUri);
        //管理者パスワード未設定なら入力欄を無効にする
        if( mCfgManager.mUsbInformation.adminPassword.equals("") ) {
            // An empty admin password means no entry is needed, so the entry controls are greyed
            // out.
            findViewById(R.id.editText_adminPassword).setEnabled(false);
            findViewById(R.id.textView_message).setEnabled(false);
            findViewById(R.id.checkBox_view_password).setEnabled(false);
        }
        //戻るボタン
        findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();
                finish();
            }
        });
        //OKボタン
        Button okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();

                EditText passwordText = findViewById(R.id.editText_adminPassword);
                String passwordStr = passwordText.getText().toString();

                // With an empty admin password, OK goes straight to the debug view and passes the
                // device-info button id to it. A set password must equal the typed text exactly,
                // including case. A mismatch does nothing and shows no message.
                if( mCfgManager.mUsbInformation.adminPassword.equals("") )
                    DebugViewActivity.intentTo(AdminActivity.this, R.id.button_device_info);
                else if( mCfgManager.mUsbInformation.adminPassword.equals( passwordStr ) )
                    DebugMenuActivity.intentTo(AdminActivity.this );
            }
        });
        //パスワード表示/非表示
        CheckBox cb = findViewById(R.id.checkBox_view_password);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.editText_adminPassword);
                CheckBox checkBox = findViewById(R.id.checkBox_view_password);
                // Adding the VISIBLE_PASSWORD variation shows the characters; going back to the
                // plain password variation masks them again.
                if( checkBox.isChecked() == true )
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
    }
    /**
     * When the window regains focus while the password field holds it, the soft keyboard is
     * requested. The request is posted so it runs after the current focus handling, and any
     * exception from the input method is only printed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final EditText editText_msg = findViewById(R.id.editText_adminPassword);
        if( hasFocus == true ) {
            if( editText_msg == getCurrentFocus() )  {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EditText editText = findViewById(R.id.editText_adminPassword);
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
    /**
     * On every return the field is masked, emptied and the show checkbox unticked, so an earlier
     * entry is neither visible nor reused.
     */
    @Override
    public void onResume() {
        super.onResume();
        EditText passwordText = findViewById(R.id.editText_adminPassword);
        CheckBox passwordView = findViewById(R.id.checkBox_view_password);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setText("");
        passwordView.setChecked(false);
    }
}
