/*
 * Runs the settings screen. onCreate loads each control's state from the "MainSetting" and
 * "PlayerSetting" preference files, using fixed defaults when a key is missing, and onPause writes
 * the same keys back, so this activity stores values only when it is paused. The import/reset, USB
 * check and password buttons hand off to ImportReset and My along with a request code. For those
 * codes, onActivityResult asks mCfgManager to check the result and, if it passes, repeats the
 * action. Each button press first disables all six buttons for 500 ms, and the import count label
 * comes from a recursive walk of the app's files directory.
 */
package net.bradavan.usbplayer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.Directory;
import net.bradavan.usbplayer.application.ImportReset;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.MyCallback;

public class SettingActivity extends AppCompatActivity {
	/**
	 * Created in onCreate and passed to every ImportReset and My call and to checkActivityResult,
	 * so it must exist before any click handler or result callback runs.
	 */
	private CfgManager mCfgManager;

	/**
	 * Plain start with no request code, so no result comes back to the caller.
	 */
	public static void intentTo(final Context context){
		Intent intent = new Intent(context,SettingActivity.class);
		context.startActivity(intent);
	}

	/**
	 * For callers that want their onActivityResult to fire with requestCode when this screen
	 * closes.
	 */
	public static void intentTo(final Activity activity, int requestCode){
		Intent intent = new Intent(activity,SettingActivity.class);
		activity.startActivityForResult(intent,requestCode);
	}

	/**
	 * The seconds checkbox and the four clock font sizes only matter while the clock is shown, so
	 * they follow the showClock checkbox. This runs on each click of that box and once at the end
	 * of onCreate so the loaded state is shown.
	 */
	private void setEnabledSlideShowSetting(){
		boolean enabled =((CheckBox)findViewById(R.id.checkBox_slideShow_showClock)).isChecked();
		findViewById(R.id.checkBox_slideShow_showSecond).setEnabled(enabled);
		findViewById(R.id.radioButton_slideShow_font_small).setEnabled(enabled);
		findViewById(R.id.radioButton_slideShow_font_medium).setEnabled(enabled);
		findViewById(R.id.radioButton_slideShow_font_large).setEnabled(enabled);
		findViewById(R.id.radioButton_slideShow_font_veryLarge).setEnabled(enabled);
	}

	/**
	 * Covers every button that launches a screen, starts a flow or finishes the activity, so a
	 * quick double tap cannot run its action twice.
	 */
	private void setEnabledButton(boolean enabled){
		findViewById(R.id.button_about).setEnabled(enabled);
		findViewById(R.id.button_import_reset).setEnabled(enabled);
		findViewById(R.id.imageButton_back).setEnabled(enabled);
		findViewById(R.id.button_usb_check).setEnabled(enabled);
		findViewById(R.id.button_change_password).setEnabled(enabled);
		findViewById(R.id.button_import_info).setEnabled(enabled);
	}

	/**
	 * Disables the buttons at once and re-enables them 500 ms later through a Handler created on
	 * the UI thread. The re-enable happens whether or not the started flow is still open.
	 */
	private void littleTimeDisabled(){
		setEnabledButton(false);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setEnabledButton(true);
			}
		},500);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request codes are the ones passed to ImportReset.click, My.checkUsbAccess in
		// clickUsbCheck, and clickChangePassword. A request is retried only when mCfgManager
		// accepts the result.
		if (requestCode == My.REQUEST_MENU_IMPORT_RESET){
			// A false result stops here, and the user has to press the button again.
			if (!mCfgManager.checkActivityResult(requestCode,resultCode,data)) {
				return;
			}
			// Reuses the same request code and passes no callback, so the import count label is
			// not refreshed on this path.
			ImportReset.start(this, mCfgManager, My.REQUEST_MENU_IMPORT_RESET,null);
		}
		if (requestCode == My.REQUEST_MENU_USB_CHECK){
			if (!mCfgManager.checkActivityResult(requestCode,resultCode,data)) {
				return;
			}
			// Runs the whole check again, including the callback that shows its result.
			clickUsbCheck();
		}
		if (requestCode == My.REQUEST_MENU_CHANGE_PASSWORD){
			if (!mCfgManager.checkActivityResult(requestCode,resultCode,data)) {
				return;
			}
			// Retries the password change, and clickChangePassword checks USB access again before
			// it opens ChangePasswordActivity.
			clickChangePassword();
		}
	}

	// アクティビティ作成を要求された時の処理
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must be set before any listener registered below can fire.
		mCfgManager = new CfgManager(this);
		// xml の activity_setting.xml に対応
		setContentView(R.layout.activity_setting);
		// Each key is the name of its view id, and onPause writes the same keys, so renaming a key
		// here alone would make the value fall back to its default.
		SharedPreferences data = getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
		((CheckBox)findViewById(R.id.checkBox_slideShow_showClock)).setChecked(data.getBoolean("checkBox_slideShow_showClock",true));
		// Only the clock checkbox gets a click listener, because it drives whether the dependent
		// clock controls are enabled.
		findViewById(R.id.checkBox_slideShow_showClock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEnabledSlideShowSetting();
			}
		});
		((CheckBox)findViewById(R.id.checkBox_slideShow_showSecond)).setChecked(data.getBoolean("checkBox_slideShow_showSecond",false));
		((RadioButton)findViewById(R.id.radioButton_slideShow_font_small)).setChecked(data.getBoolean("radioButton_slideShow_font_small",true));
		((RadioButton)findViewById(R.id.radioButton_slideShow_font_medium)).setChecked(data.getBoolean("radioButton_slideShow_font_medium",false));
		((RadioButton)findViewById(R.id.radioButton_slideShow_font_large)).setChecked(data.getBoolean("radioButton_slideShow_font_large",false));
		((RadioButton)findViewById(R.id.radioButton_slideShow_font_veryLarge)).setChecked(data.getBoolean("radioButton_slideShow_font_veryLarge",false));

		((RadioButton)findViewById(R.id.radioButton_filelist_view_small)).setChecked(data.getBoolean("radioButton_filelist_view_small",false));
		((RadioButton)findViewById(R.id.radioButton_filelist_view_medium)).setChecked(data.getBoolean("radioButton_filelist_view_medium",false));
		((RadioButton)findViewById(R.id.radioButton_filelist_view_large)).setChecked(data.getBoolean("radioButton_filelist_view_large",true));

		((CheckBox)findViewById(R.id.checkBox_slideShow_enable_fadeIn_fadeOut)).setChecked(data.getBoolean("checkBox_slideShow_enable_fadeIn_fadeOut",true));
		((CheckBox)findViewById(R.id.checkBox_backup_filename_scramble)).setChecked(data.getBoolean("checkBox_backup_filename_scramble",true));

		{
			//　切り替え時間(sec)のエリア（初期値は５秒）
			EditText editText_switching_sec = findViewById(R.id.editText_switching_sec);
			// Shows 5 when nothing is stored yet.
			editText_switching_sec.setText(String.format("%d",data.getInt("editText_switching_sec",5)));
			editText_switching_sec.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// When the field loses focus, its text is rewritten through getNumber with a
					// floor of 0, e.g. "abc" or "-3" becomes "0" and "007" becomes "7".
					if (!hasFocus) {
						EditText editText = findViewById(R.id.editText_switching_sec);
						editText.setText(String.format("%d",getNumber(editText,0)));
					}
				}
			});
		}
		{
			// スライドショー表示アイテム数(個)のエリア（初期値は100個）
			EditText editText_number_of_display = findViewById(R.id.editText_number_of_display);
			editText_number_of_display.setText(String.format("%d",data.getInt("editText_number_of_display",100)));
			editText_number_of_display.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						EditText editText = findViewById(R.id.editText_number_of_display);
						// The floor here is 1, so an empty or "0" entry becomes "1".
						editText.setText(String.format("%d",getNumber(editText,1)));
					}
				}
			});
		}
		{
			// 先頭の項目が選ばれている間は表示アイテム数の入力を無効にする
			Spinner spinner = findViewById(R.id.spinner_number_of_display);
			// Stored as a position index, with a default of 1, which leaves the count field
			// enabled.
			spinner.setSelection(data.getInt("spinner_number_of_display",1));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					EditText editText_number_of_display = findViewById(R.id.editText_number_of_display);
					TextView textView_number_of_display_unit = findViewById(R.id.textView_number_of_display_unit);
					// Position 0 disables both the count field and its unit label, and any other
					// position enables them.
					if (position == 0) {
						editText_number_of_display.setEnabled(false);
						textView_number_of_display_unit.setEnabled(false);
					} else {
						editText_number_of_display.setEnabled(true);
						textView_number_of_display_unit.setEnabled(true);
					}
					// hideImm also requests focus on the root layout after hiding the keyboard.
					hideImm();
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
		}
		((CheckBox)findViewById(R.id.checkBox_slideShow_enable_random)).setChecked(data.getBoolean("checkBox_slideShow_enable_random",true));
		((CheckBox)findViewById(R.id.checkBox_hide_empty_folder)).setChecked(data.getBoolean("checkBox_hide_empty_folder",true));
		((CheckBox)findViewById(R.id.checkBox_count_subfolder_item)).setChecked(data.getBoolean("checkBox_count_subfolder_item",false));

		// VideoActivity reads these same keys from "PlayerSetting" with the same true defaults.
		SharedPreferences playerData = getSharedPreferences("PlayerSetting", Context.MODE_PRIVATE);
		((CheckBox)findViewById(R.id.checkBox_player_repeat)).setChecked(playerData.getBoolean("repeat",true));
		((CheckBox)findViewById(R.id.checkBox_player_sound)).setChecked(playerData.getBoolean("sound",true));

		// インポート・リセットボタンがクリックされたときの処理
		findViewById(R.id.button_import_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each button handler guards with littleTimeDisabled before doing its action.
				littleTimeDisabled();
				clickImportReset();
			}
		});

		findViewById(R.id.button_usb_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				littleTimeDisabled();
				clickUsbCheck();
			}
		});

		findViewById(R.id.button_import_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				littleTimeDisabled();
				ImportInfoViewActivity.intentTo(SettingActivity.this);
			}
		});

		findViewById(R.id.button_change_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				littleTimeDisabled();
				clickChangePassword();
			}
		});

		// 戻るボタン がクリックされたときの処理
		findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				littleTimeDisabled();
				finish(); // このアクティビティを終了
			}
		});

		// バージョン情報ボタン がクリックされたときの処理
		findViewById(R.id.button_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				littleTimeDisabled();
				AboutActivity.intentTo(SettingActivity.this);
			}
		});

		// Run once after all states are loaded, because the clock listener only reacts to clicks.
		setEnabledSlideShowSetting();
		((TextView)findViewById(R.id.textView_import_count)).setText(getImportFileCount());

		// Recomputes the label when called, and clickImportReset passes it to ImportReset.click.
		mImportResetCallback = new MyCallback() {
			@Override
			public void call() {
				((TextView)findViewById(R.id.textView_import_count)).setText(getImportFileCount());
			}
		};

		// Only direct children of setting_layout get this listener. Touching any of them except
		// the count field dismisses the keyboard, and returning false leaves the touch to the
		// child's normal handling.
		LinearLayout linearLayout = findViewById(R.id.setting_layout);
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			linearLayout.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (view.getId() != R.id.editText_number_of_display) {
						hideImm();
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Uses the layout's window token to hide the keyboard, then moves focus to the layout. It does
	 * nothing if the service lookup returns null.
	 */
	private void hideImm(){
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null){
			LinearLayout linearLayout = findViewById(R.id.setting_layout);
			inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			linearLayout.requestFocus();
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		return super.dispatchTouchEvent(motionEvent);
	}

	/**
	 * Parses the text as a decimal int and clamps it below at min. Anything unparseable, such as
	 * empty text, letters or a value outside int range, gives min. With min 1: "" → 1, "0" → 1,
	 * "250" → 250. There is no upper bound.
	 */
	private int getNumber(EditText editText,int min){
		int number;
		String numberText = editText.getText().toString();
		try {
			number = Integer.parseInt(numberText);
		}catch(Exception e) {
			number = min;
		}
		if (number < min) {
			number = min;
		}
		return number;
	}

	/**
	 * Counts non-directory entries under dirUri recursively, skipping names that My.isThumbnail
	 * accepts. dirRootUri is passed down unchanged so the root level can be recognised by
	 * comparing paths. Only at that root level is a subdirectory named "Guide" skipped, so a
	 * deeper "Guide" folder is still counted.
	 */
	private static int getImportFileCountSub(Context context,Uri dirRootUri,Uri dirUri) {
		int count = 0;
		ArrayList<Directory.Entry> directoryEntryList = Directory.getDirectoryEntries(context, dirUri,null, false,false);
		for (int pos = 0; pos < directoryEntryList.size(); pos++) {
			Directory.Entry entry = directoryEntryList.get(pos);
			if (!entry.mIsDirectory) {
				if (My.isThumbnail(entry.mDecodedName)){
					continue;
				}
				count++;
			} else {
				if (dirRootUri.getPath().equals(dirUri.getPath())){
					if (entry.mEntryName.equals("Guide")) {
						continue;
					}
				}
				// Resolves the child Uri by name through My.findFile before recursing into it.
				Uri uri = My.findFile(context,dirUri, entry.mEntryName);
				count += getImportFileCountSub(context,dirRootUri,uri);
			}
		}
		return count;
	}

	private String getImportFileCount(){
		// The root and start Uri are the same, so the first call is the root level where "Guide"
		// is excluded.
		Uri uri = Uri.fromFile(getFilesDir());
		return String.valueOf(getImportFileCountSub(this,uri,uri));
	}

	/**
	 * Assigned in onCreate before any click can reach clickImportReset.
	 */
	private MyCallback mImportResetCallback;

	private void clickImportReset(){
		// The callback lets the import count label be refreshed after this flow.
		ImportReset.click(this,mCfgManager,My.REQUEST_MENU_IMPORT_RESET,mImportResetCallback);
	}

	private void clickUsbCheck(){
		// The callback shows the check result. The same request code brings the retry path through
		// onActivityResult.
		My.checkUsbAccess(this,mCfgManager, My.REQUEST_MENU_USB_CHECK,new MyCallback() {
			@Override
			public void call() {
				My.showUsbCheckResult(SettingActivity.this,mCfgManager);
			}
		});
	}
	private void clickChangePassword(){
		// When USB access is not yet granted, the check itself is expected to return through
		// onActivityResult with this request code, which calls this method again.
		if (!My.checkUsbAccess(this,mCfgManager,My.REQUEST_MENU_CHANGE_PASSWORD,null)){
			return;
		}
		// Reached only when checkUsbAccess returned true.
		ChangePasswordActivity.intentTo(this);
	}

	@Override
	protected void onPause(){
		// Saves the whole form on every pause, including when this screen opens another activity
		// over itself.
		super.onPause();
		{
			SharedPreferences data = getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = data.edit();
			editor.putBoolean("checkBox_slideShow_showClock", ((CheckBox) findViewById(R.id.checkBox_slideShow_showClock)).isChecked());
			editor.putBoolean("checkBox_slideShow_showSecond", ((CheckBox) findViewById(R.id.checkBox_slideShow_showSecond)).isChecked());
			editor.putBoolean("radioButton_slideShow_font_small", ((RadioButton) findViewById(R.id.radioButton_slideShow_font_small)).isChecked());
			editor.putBoolean("radioButton_slideShow_font_medium", ((RadioButton) findViewById(R.id.radioButton_slideShow_font_medium)).isChecked());
			editor.putBoolean("radioButton_slideShow_font_large", ((RadioButton) findViewById(R.id.radioButton_slideShow_font_large)).isChecked());
			editor.putBoolean("radioButton_slideShow_font_veryLarge", ((RadioButton) findViewById(R.id.radioButton_slideShow_font_veryLarge)).isChecked());
			editor.putBoolean("checkBox_slideShow_enable_fadeIn_fadeOut", ((CheckBox) findViewById(R.id.checkBox_slideShow_enable_fadeIn_fadeOut)).isChecked());
			editor.putBoolean("checkBox_backup_filename_scramble", ((CheckBox) findViewById(R.id.checkBox_backup_filename_scramble)).isChecked());
			// Stored numbers go through getNumber with the same floors as the focus listeners. The
			// count is saved even while the spinner disables its field.
			editor.putInt("editText_switching_sec", getNumber((EditText)findViewById(R.id.editText_switching_sec),0));
			editor.putInt("editText_number_of_display", getNumber((EditText)findViewById(R.id.editText_number_of_display),1));
			// Saved as an index, so reordering the spinner entries would change what stored values
			// mean.
			editor.putInt("spinner_number_of_display", ((Spinner)findViewById(R.id.spinner_number_of_display)).getSelectedItemPosition());
			editor.putBoolean("checkBox_slideShow_enable_random", ((CheckBox) findViewById(R.id.checkBox_slideShow_enable_random)).isChecked());
			editor.putBoolean("radioButton_filelist_view_small", ((RadioButton) findViewById(R.id.radioButton_filelist_view_small)).isChecked());
			editor.putBoolean("radioButton_filelist_view_medium", ((RadioButton) findViewById(R.id.radioButton_filelist_view_medium)).isChecked());
			editor.putBoolean("radioButton_filelist_view_large", ((RadioButton) findViewById(R.id.radioButton_filelist_view_large)).isChecked());
			editor.putBoolean("checkBox_hide_empty_folder", ((CheckBox) findViewById(R.id.checkBox_hide_empty_folder)).isChecked());
			editor.putBoolean("checkBox_count_subfolder_item", ((CheckBox) findViewById(R.id.checkBox_count_subfolder_item)).isChecked());
			// apply writes to disk asynchronously, but the new values are visible at once to other
			// readers of "MainSetting" in this process.
			editor.apply();
		}

		{
			// VideoActivity reads and toggles these keys.
			SharedPreferences data = getSharedPreferences("PlayerSetting", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = data.edit();
			editor.putBoolean("repeat", ((CheckBox) findViewById(R.id.checkBox_player_repeat)).isChecked());
			editor.putBoolean("sound", ((CheckBox) findViewById(R.id.checkBox_player_sound)).isChecked());
			editor.apply();
		}
	}
}
