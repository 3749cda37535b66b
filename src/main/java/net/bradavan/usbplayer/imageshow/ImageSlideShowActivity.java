/*
 * Runs a full-screen image slide show from a tab-separated cache file whose lines hold an image
 * URI, a decoded display name and an optional key. The static builders write that file from a
 * remembered folder or, failing that, the first folder under DCIM that has an image, and intentTo
 * starts the activity with the file path and a start index. onCreate loads the list and the
 * settings, onResume starts a one-second slide timer and a 100 ms clock timer whose tasks post
 * view updates to mHandler, and onStop cancels both while flags make already-queued updates do
 * nothing. The settings dialog writes the preferences that updateSetting reads back into the
 * fields.
 */
package net.bradavan.usbplayer.imageshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.Directory;
import net.bradavan.usbplayer.application.Directory.Entry;
import net.bradavan.usbplayer.application.My;

/**
 * The three lists are filled once in onCreate and only read after that; timers are recreated on
 * each resume or play press because a cancelled java.util.Timer cannot schedule again.
 */
public class ImageSlideShowActivity extends AppCompatActivity {

    /**
     * Parallel lists: index i of each one describes the same slide, in play order with the chosen
     * start image at index 0, and mImagePosition indexes all three.
     */
    private ArrayList<String> mEntryNameWithPathList = new ArrayList<>();
    private ArrayList<String> mDecodedNameList = new ArrayList<>();
    /**
     * Keys are kept as strings and turned back into bytes only for scrambled files; entries
     * without a third field get "".
     */
    private ArrayList<String> mKeyList = new ArrayList<>();

    /**
     * The clock timer runs from onResume to onStop whatever the play state.
     */
    private Timer mClockTimer;
    private ClockTimerTask mClockTimerTask;

    /**
     * Null until the first onResume, then replaced on every resume or play press.
     */
    private Timer mSlideShowTimer;
    private SlideShowTimerTask mSlideShowTimerTask;

    /**
     * Loaded from MainSetting in onCreate, and again in updateSetting after the dialog closes with
     * OK.
     */
    private boolean mEnableFade, mEnableRandom, mShowClock, mShowSecond;
    /**
     * mSwitching_sec is the configured seconds plus 4 when fading; mTimerCounter counts slide
     * ticks within one image; mImagePosition is the next list index to show; mSize is the longer
     * screen side in pixels.
     */
    private int mFontSize, mSwitching_sec, mTimerCounter, mImagePosition, mSize;
    /**
     * Created with the activity on the main thread, so the timer tasks use it to run their view
     * changes there.
     */
    private Handler mHandler = new Handler();
    /**
     * mIsPlay outlives onStop so onResume restarts only a show that was playing; queued runnables
     * check the two cancel flags so none of them touch the views after their timer was cancelled.
     */
    private boolean mIsPlay = true, mSlideShowTimerCancel, mClockTimerCancel;
    private ImageView mImageView;
    private TextView mTextView;
    private LinearLayout mLinearLayout_slideShow;

    /**
     * Intent extra keys shared by intentTo, which writes them, and onCreate, which reads them.
     */
    private final static String SELECTED_INDEX = "SELECTED_INDEX", CACHE_FILE_PATH = "cacheFilePath", CURRENT_URI_STRING = "currentUriString", SELECTED_DECODED_NAME = "selectedDecodedName";

    @SuppressLint("ApplySharedPref")
    private void getSlideShowListFromCache(Context context, String filePath, int selectednumber, boolean enableRandom) {
        BufferedReader br = null;
        SharedPreferences pref = context.getSharedPreferences("MainSetting", MODE_PRIVATE);
        int tmpTotalSlideNumber = pref.getInt("editText_number_of_display", 100);
        if (pref.getInt("spinner_number_of_display", 1) == 0) {
            tmpTotalSlideNumber = 0;
        }
        String str;

        ArrayList<String[]> cacheList = new ArrayList<>();
        ArrayList<String[]> list = new ArrayList<>();

        try {
            // A read failure is only printed, so any lines read before it are still used.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            while ((str = br.readLine()) != null) {
                cacheList.add(str.split("\t"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // total less than requested
        if (tmpTotalSlideNumber == 0 || tmpTotalSlideNumber > cacheList.size()) {
            // A count of 0 (all) or one larger than the file is cut to the line count, so every
            // index below stays in range.
            tmpTotalSlideNumber = cacheList.size();
        }

        // need random
        if ((selectednumber < 0)) {
            // A negative index, passed when no remembered image matched, picks a random start
            // among the first tmpTotalSlideNumber lines.
            final Random rnd = new Random();
            selectednumber = rnd.nextInt(tmpTotalSlideNumber);
            if (selectednumber < 0) {
                selectednumber = 0;
            }
            if (selectednumber >= tmpTotalSlideNumber) {
                selectednumber = tmpTotalSlideNumber - 1;
            }
        }

        // add selected and after
        for (int i = 0; i < tmpTotalSlideNumber - 1; i++) {
            // The selected index and i are both below the line count, so next stays below twice
            // that count and one subtraction is enough to wrap.
            int next = i + selectednumber + 1;
            if (next >= cacheList.size()) {
                next = next - cacheList.size();
            }
            list.add(cacheList.get(next));
        }
        if (enableRandom) {
            Collections.shuffle(list);
        }
        // Inserted after the shuffle so the chosen image is always shown first.
        list.add(0, cacheList.get(selectednumber));

        for (int i = 0; i < list.size(); i++) {
            final String[] strArr = list.get(i);
            mEntryNameWithPathList.add(strArr[0]);
            mDecodedNameList.add(strArr[1]);
            // A line written as "uri\tname\t" splits into only two fields because String.split
            // drops trailing empty strings, so the key falls back to "".
            if (strArr.length > 2) {
                mKeyList.add(strArr[2]);
            } else {
                mKeyList.add("");
            }
        }
    }

    /**
     * Depth-first search, in listing order, for the first folder that directly holds an image by
     * decoded name. A subfolder is searched completely before its later siblings, and the loop
     * stops once a result is non-empty. Returns that folder's URI string, not the image's, or ""
     * when there is none.
     */
    private static String searchImageSub(Context context, Uri uri, byte[] key) {
        String uriStr = "";
        ArrayList<Entry> list = Directory.getDirectoryEntries(context, uri, key, false, false);
        for (int i = 0; i < list.size() && uriStr.equals(""); i++) {
            Entry currentEntry = list.get(i);
            if (currentEntry.mIsDirectory) {
                uriStr = searchImageSub(context, My.withAppendPath(uri, currentEntry.mEntryName), key);
            } else if (My.isImage(currentEntry.mDecodedName)) {
                uriStr = uri.toString();
            }
        }
        return uriStr;
    }

    /**
     * Limits the search to the DCIM folder under the root; returns "" when the root has no DCIM.
     */
    private static String searchImage(Context context, Uri pRootUri, byte[] key,
                                      String pDecodedName) {
        String uriStr = "";
        Uri docUri = My.findFile(context, pRootUri, "DCIM");
        if (docUri != null) {
            uriStr = searchImageSub(context, docUri, key);
        }
        return uriStr;
    }

    /**
     * Chooses the folder: the one remembered in MenuSlideShowSetting if it still exists and holds
     * images, otherwise the result of searchImage. Writes one CRLF-terminated line per image with
     * full URI, decoded name and key, in listing order. Returns -2 when no image folder is found;
     * otherwise the index of the entry whose decoded name equals the remembered one (the last
     * match if there are several), or -1 when none matches, which makes the slide show start at
     * random.
     */
    public static int createImageListCacheFile(Context context, String cacheFilePath, Uri rootUri, byte[] key, String selectedDecodedName) {
        int selectedNumber = -1;
        FileOutputStream outputStream = null;
        SharedPreferences pref = context.getSharedPreferences("MenuSlideShowSetting", MODE_PRIVATE);
        String currentUriString = pref.getString("currentUriString", "");
        String prevSelectedDecodedName = pref.getString("selectedDecodedName", "");
        if (currentUriString.equals("")) {
            currentUriString = searchImage(context, rootUri, key, selectedDecodedName);
        } else {
            if (!My.isExists(context, Uri.parse(currentUriString))) {
                currentUriString = searchImage(context, rootUri, key, selectedDecodedName);
            }
            else if (Directory.getImageDocumentFiles(context, Uri.parse(currentUriString), key).size() == 0) {
                currentUriString = searchImage(context, rootUri, key, selectedDecodedName);
            }
        }
        if (currentUriString.equals("")) {
            // no image
            return -2;
        }
        Uri uri = Uri.parse(currentUriString);
        // Listed here for both paths, since neither branch above keeps the entries it found.
        ArrayList<Entry> list = Directory.getImageDocumentFiles(context, uri, key);
        if (list.size() == 0) {
            return -2;
        }
        try {
            outputStream = new FileOutputStream(new File(cacheFilePath));
            for (int j = 0; j < list.size(); j++) {
                final Entry currentEntry = list.get(j);
                if (currentEntry.mDecodedName.equals(prevSelectedDecodedName)) {
                    selectedNumber = j;
                }
                // The full URI is stored so the slide show needs no root; the key bytes become
                // text here and the timer task turns them back with String.getBytes.
                String str = My.withAppendPath(uri, currentEntry.mEntryName).toString() + '\t' + currentEntry.mDecodedName + '\t' + new String(key) + "\r\n";
                outputStream.write(str.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return selectedNumber;
    }

    // entries are written without a key
    public static int createImageListCacheFileForInternalDCIM(Context context,
                                                              String cacheFilePath) {
        // Writes the same cache format for the remembered folder only, with no search fallback:
        // returns -2 when that folder is missing or holds no images, otherwise the matched index
        // or -1.
        int selectedNumber = -1;
        FileOutputStream outputStream = null;
        ArrayList<Entry> list;
        SharedPreferences pref = context.getSharedPreferences("MenuSlideShowSetting", Context.MODE_PRIVATE);
        String currentUriString = pref.getString("currentUriString", "");
        String prevSelectedDecodedName = pref.getString("selectedDecodedName", "");
        if (!My.isExists(context, Uri.parse(currentUriString))) {
            return -2;
        }
        Uri uri = Uri.parse(currentUriString);
        list = Directory.getImageDocumentFiles(context, uri, null);
        if (list.size() == 0) {
            return -2;
        }
        try {
            outputStream = new FileOutputStream(new File(cacheFilePath));
            for (int j = 0; j < list.size(); j++) {
                final Entry currentEntry = list.get(j);
                if (currentEntry.mDecodedName.equals(prevSelectedDecodedName)) {
                    selectedNumber = j;
                }
                // The trailing tab leaves an empty third field, which is read back as the key "".
                String str = My.withAppendPath(uri, currentEntry.mEntryName).toString() + '\t' + currentEntry.mDecodedName + '\t' + "\r\n";
                outputStream.write(str.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return selectedNumber;
    }

    /**
     * Reads the settings and intent extras, builds the slide list and wires the buttons; the
     * timers start in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("onCreate", Thread.currentThread().getName());
        setContentView(R.layout.image_slideshow);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences pref = getSharedPreferences("MainSetting", MODE_PRIVATE);
        mEnableFade = pref.getBoolean("checkBox_slideShow_enable_fadeIn_fadeOut", true);

        mShowClock = pref.getBoolean("checkBox_slideShow_showClock", true);
        mShowSecond = pref.getBoolean("checkBox_slideShow_showSecond", false);
        // Flags are checked from small to large, so the first true one wins and all false gives
        // the largest size, 3.
        if (pref.getBoolean("radioButton_slideShow_font_small", true)) {
            mFontSize = 0;
        } else if (pref.getBoolean("radioButton_slideShow_font_medium", false)) {
            mFontSize = 1;
        } else if (pref.getBoolean("radioButton_slideShow_font_large", false)) {
            mFontSize = 2;
        } else {
            mFontSize = 3;
        }
        mSwitching_sec = pref.getInt("editText_switching_sec", 5);
        // The extra ticks make room for the fades; SlideShowTimerTask shows how the counter spends
        // them.
        if (mEnableFade) {
            mSwitching_sec += 4;
        }
        // A missing extra means index 0; a negative value from the cache builders makes the list
        // start at random.
        int selectedNumber = getIntent().getIntExtra(SELECTED_INDEX, 0);
        String cacheFilePath = getIntent().getStringExtra(CACHE_FILE_PATH);
        String currentUriString = getIntent().getStringExtra(CURRENT_URI_STRING);
        String selectedDecodedName = getIntent().getStringExtra(SELECTED_DECODED_NAME);
        mEnableRandom = pref.getBoolean("checkBox_slideShow_enable_random", true);
        getSlideShowListFromCache(this, cacheFilePath, selectedNumber, mEnableRandom);
        // Remembers this folder and image so the cache builders can pick them up on the next
        // start.
        saveMenuSlideShowSetting(currentUriString, selectedDecodedName);

        mImageView = findViewById(R.id.imageView_slideShow);
        // Tapping the image toggles the control bar, which starts hidden.
        findViewById(R.id.imageView_slideShow).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLinearLayout_slideShow.getVisibility() == View.VISIBLE) {
                    mLinearLayout_slideShow.setVisibility(View.INVISIBLE);
                } else {
                    mLinearLayout_slideShow.setVisibility(View.VISIBLE);
                }
            }
        });

        mTextView = findViewById(R.id.textView_clock);
        // Must follow the lookup of mTextView just above, which setClockText uses.
        setClockText();
        mTimerCounter = 0;
        mImagePosition = 0;

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // The larger of the two sides is kept, so the value is the same in portrait and landscape.
        mSize = height;
        if (width > mSize)
            mSize = width;

        mLinearLayout_slideShow = findViewById(R.id.linearLayout_slideShow);
        mLinearLayout_slideShow.setVisibility(View.INVISIBLE);

        findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button disables all three for a moment so repeated taps are not taken.
                littleTimeDisabled();
                finish();
            }
        });

        findViewById(R.id.imageButton_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleTimeDisabled();
                ImageButton ib = findViewById(R.id.imageButton_play);
                // Pausing keeps mTimerCounter and mImagePosition, so play resumes the count where
                // it stopped.
                if (mIsPlay) {
                    mIsPlay = false;
                    ib.setImageResource(R.drawable.ic_play_arrow_48dp);
                    // Set before cancel so runnables the task already posted return without
                    // changing the image.
                    mSlideShowTimerCancel = true;
                    mSlideShowTimer.cancel();
                } else {
                    mIsPlay = true;
                    ib.setImageResource(R.drawable.ic_pause_48dp);
                    mSlideShowTimerCancel = false;
                    mSlideShowTimer = new Timer();
                    mSlideShowTimerTask = new SlideShowTimerTask();
                    mSlideShowTimer.schedule(mSlideShowTimerTask, 0, 1000);
                }
            }
        });

        findViewById(R.id.imageButton_setting).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                littleTimeDisabled();
                mLinearLayout_slideShow.setVisibility(View.INVISIBLE);
                final LayoutInflater inflater = LayoutInflater.from(ImageSlideShowActivity.this);
                final View view = inflater.inflate(R.layout.slideshow_setting_dialog, null);
                putSetting(view);
                // Locking the current orientation keeps a rotation from recreating the activity
                // while the dialog is open.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                new AlertDialog.Builder(ImageSlideShowActivity.this)
                        .setTitle(getString(R.string.slideshow_setting))
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Writes the dialog values to preferences first; updateSetting
                                // then reloads the fields from them.
                                getSetting(view);
                                // update
                                updateSetting();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @SuppressLint("InlinedApi")
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                final View decorView = getWindow().getDecorView();
                                // Restores the same immersive full-screen flags that onResume
                                // sets, and releases the orientation lock.
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        }
                        ).create().show();
            }
        });
    }

    /**
     * Turns the back, play and settings buttons on or off together.
     */
    private void setEnabledButton(boolean v) {
        findViewById(R.id.imageButton_back).setEnabled(v);
        findViewById(R.id.imageButton_play).setEnabled(v);
        findViewById(R.id.imageButton_setting).setEnabled(v);
    }

    /**
     * The Handler is made on the main thread during a click, so the re-enable runs there after 500
     * ms.
     */
    private void littleTimeDisabled() {
        setEnabledButton(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setEnabledButton(true);
            }
        }, 500);
    }

    /**
     * Options that only affect the clock are enabled only while show-clock is ticked; runs on each
     * click of that box and once when the dialog is filled.
     */
    private void setEnabledSlideShowSetting(View view) {
        CheckBox cb = view.findViewById(R.id.checkBox_slideShow_showClock);
        boolean b = cb.isChecked();
        view.findViewById(R.id.checkBox_slideShow_showSecond).setEnabled(b);
        view.findViewById(R.id.textView_font_size).setEnabled(b);
        view.findViewById(R.id.spinner_font_size).setEnabled(b);
    }

    /**
     * Fills the dialog from MainSetting; the show-second box takes the field, which updateSetting
     * keeps equal to the stored value.
     */
    private void putSetting(final View v) {
        SharedPreferences pref = getSharedPreferences("MainSetting", MODE_PRIVATE);
        CheckBox cb = v.findViewById((R.id.checkBox_slideShow_showClock));
        cb.setChecked(pref.getBoolean("checkBox_slideShow_showClock", true));
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                setEnabledSlideShowSetting(v);
            }
        });
        cb = v.findViewById((R.id.checkBox_slideShow_showSecond));
        cb.setChecked(mShowSecond);

        Spinner spinner = v.findViewById(R.id.spinner_font_size);
        // A later true flag overrides an earlier one; getSetting always stores exactly one as
        // true.
        if (pref.getBoolean("radioButton_slideShow_font_small", true)) {
            spinner.setSelection(0);
        }
        if (pref.getBoolean("radioButton_slideShow_font_medium", false)) {
            spinner.setSelection(1);
        }
        if (pref.getBoolean("radioButton_slideShow_font_large", false)) {
            spinner.setSelection(2);
        }
        if (pref.getBoolean("radioButton_slideShow_font_veryLarge", false)) {
            spinner.setSelection(3);
        }

        cb = v.findViewById((R.id.checkBox_slideShow_enable_fadeIn_fadeOut));
        cb.setChecked(pref.getBoolean("checkBox_slideShow_enable_fadeIn_fadeOut", true));
        NumberPicker np = v.findViewById((R.id.numberPicker_switching_sec));
        // Range 0 to 999 seconds; 0 with fading off changes the image on every tick.
        np.setMaxValue(999);
        np.setMinValue(0);
        np.setValue(pref.getInt("editText_switching_sec", 5));

        setEnabledSlideShowSetting(v);
    }

    /**
     * Writes the dialog choices back to MainSetting; the spinner position 0 to 3 sets exactly one
     * of the four font flags.
     */
    private void getSetting(View v) {
        Editor e = getSharedPreferences("MainSetting", MODE_PRIVATE).edit();

        CheckBox cb = v.findViewById(R.id.checkBox_slideShow_showClock);
        e.putBoolean("checkBox_slideShow_showClock", cb.isChecked());
        cb = v.findViewById(R.id.checkBox_slideShow_showSecond);
        e.putBoolean("checkBox_slideShow_showSecond", cb.isChecked());

        Spinner sp1 = v.findViewById(R.id.spinner_font_size);
        int num = sp1.getSelectedItemPosition();
        e.putBoolean("radioButton_slideShow_font_small", num == 0);
        e.putBoolean("radioButton_slideShow_font_medium", num == 1);
        e.putBoolean("radioButton_slideShow_font_large", num == 2);
        e.putBoolean("radioButton_slideShow_font_veryLarge", num == 3);

        cb = v.findViewById(R.id.checkBox_slideShow_enable_fadeIn_fadeOut);
        e.putBoolean("checkBox_slideShow_enable_fadeIn_fadeOut", cb.isChecked());
        NumberPicker np = v.findViewById(R.id.numberPicker_switching_sec);
        e.putInt("editText_switching_sec", np.getValue());
        e.apply();

        // Runs before updateSetting, so it still uses the old fields; updateSetting calls it again
        // with the new ones.
        setClockText();
    }

    /**
     * Uses the same keys and defaults as the loading in onCreate, so both give the same fields for
     * the same preferences.
     */
    private void updateSetting() {
        SharedPreferences pref = getSharedPreferences("MainSetting", MODE_PRIVATE);
        mEnableFade = pref.getBoolean("checkBox_slideShow_enable_fadeIn_fadeOut", true);

        mShowClock = pref.getBoolean("checkBox_slideShow_showClock", true);
        mShowSecond = pref.getBoolean("checkBox_slideShow_showSecond", false);
        if (pref.getBoolean("radioButton_slideShow_font_small", true)) {
            mFontSize = 0;
        } else if (pref.getBoolean("radioButton_slideShow_font_medium", false)) {
            mFontSize = 1;
        } else if (pref.getBoolean("radioButton_slideShow_font_large", false)) {
            mFontSize = 2;
        } else {
            mFontSize = 3;
        }
        mSwitching_sec = pref.getInt("editText_switching_sec", 5);
        if (mEnableFade) {
            mSwitching_sec += 4;
        }
        setClockText();
        // Detaches the last fade animation from the view once the settings change.
        mImageView.setAnimation(null);
    }

    /**
     * Hides the clock or shows it empty at the chosen size in scaled pixels; ClockTimerTask fills
     * in the text within 100 ms.
     */
    private void setClockText() {
        if (!mShowClock) {
            mTextView.setVisibility(View.INVISIBLE);
        } else {
            mTextView.setText("");
            mTextView.setVisibility(View.VISIBLE);
            switch (mFontSize) {
                case 0:
                    mTextView.setTextSize(30);
                    break;
                case 1:
                    mTextView.setTextSize(50);
                    break;
                case 2:
                    mTextView.setTextSize(70);
                    break;
                default:
                    mTextView.setTextSize(90);
                    break;
            }
        }
    }

    /**
     * Each resume hides the system bars again and starts new timers, since onStop cancels them;
     * the slide timer starts only when not paused, with its first tick at once.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onResume() {
        super.onResume();
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        if (mIsPlay) {
            mSlideShowTimerCancel = false;
            mSlideShowTimer = new Timer();
            mSlideShowTimerTask = new SlideShowTimerTask();
            mSlideShowTimer.schedule(mSlideShowTimerTask, 0, 1000);
        }
        mClockTimerCancel = false;
        mClockTimer = new Timer();
        mClockTimerTask = new ClockTimerTask();
        mClockTimer.schedule(mClockTimerTask, 0, 100);
    }

    /**
     * Both fades last 2 seconds and keep their end state, so a faded-out image stays invisible
     * until fadein runs.
     */
    private void fadeout() {
        AlphaAnimation alpha = new AlphaAnimation(1F, 0F);
        alpha.setDuration(2000);
        alpha.setFillAfter(true);
        mImageView.startAnimation(alpha);
    }

    private void fadein() {
        AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
        alpha.setDuration(2000);
        alpha.setFillAfter(true);
        mImageView.startAnimation(alpha);
    }

    /**
     * Runs once per second on the Timer's own thread. Each tick compares and then increments
     * mTimerCounter, and resets it to 0 once it passes mSwitching_sec, so one image lasts
     * mSwitching_sec + 1 ticks. Example: 5 seconds set with fading gives mSwitching_sec 9; the
     * image loads when the counter is 0, the 2-second fade-out starts at 7, and the next image
     * loads 10 ticks after the last one.
     */
    class SlideShowTimerTask extends TimerTask {
        public void run() {
            if ((mTimerCounter == (mSwitching_sec - 2)) && mEnableFade) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mSlideShowTimerCancel) {
                            return;
                        }
                        fadeout();
                    }
                });
            }
            if (mTimerCounter++ == 0) {
                // Reading and decoding happen here on the timer thread; only the results are
                // posted to the main thread.
                String filePath = mEntryNameWithPathList.get(mImagePosition);
                String key = mKeyList.get(mImagePosition);
                String decodedName = mDecodedNameList.get(mImagePosition);
                mImagePosition++;
                String str;
                // A name containing .scramble., in any case, is decoded with the entry's key
                // through My.makeDecodedCacheFile into a cache file named slideshow.tmp, and that
                // path is loaded instead.
                if (decodedName.toLowerCase().contains(".scramble.")) {
                    Uri docUri = Uri.parse(filePath);
                    str = My.makeDecodedCacheFile(getBaseContext(), docUri, key.getBytes(), "slideshow.tmp").toString();
                } else {
                    str = filePath;
                }
                final Bitmap bm;
                // GIFs get no bitmap here; Glide loads them from the path in the posted runnable
                // below.
                if (!My.isGif(decodedName)) {
                    bm = My.getBitmap(str, getBaseContext(), mSize);
                } else {
                    bm = null;
                }
                if (mImageView != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mSlideShowTimerCancel) {
                                return;
                            }
                            if (bm != null) {
                                mImageView.setImageBitmap(bm);
                            } else if (My.isGif(decodedName)) {// GIFs are shown with Glide
                                DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(mImageView);
                                Glide.with(ImageSlideShowActivity.this).load(str).into(imageViewTarget);
                            }
                        }
                    });
                    // Posted after the image update on the same handler, so the fade-in starts
                    // only once the new image is set.
                    if (mEnableFade) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (mSlideShowTimerCancel) {
                                    return;
                                }
                                fadein();
                            }
                        });
                    }
                }
            }
            // Resets after the increment above, so mTimerCounter is between 0 and mSwitching_sec
            // at the start of each tick.
            if (mTimerCounter > mSwitching_sec) {
                mTimerCounter = 0;
            }
            // Wraps to the start of the list, so the show repeats in the same order, shuffled part
            // included.
            if (mImagePosition >= mEntryNameWithPathList.size()) {
                mImagePosition = 0;
            }
        }
    }

    /**
     * Date in the device's locale format, then 24-hour time on a second line, with seconds when
     * mShowSecond is set.
     */
    public String getNowDate() {
        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getBaseContext());
        final DateFormat timeFormat;
        if (mShowSecond) {
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        } else {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        final Date now = new Date(System.currentTimeMillis());
        return dateFormat.format(now) + "\n" + timeFormat.format(now);
    }

    // update time
    class ClockTimerTask extends TimerTask {
        /**
         * Ticks every 100 ms so the displayed minute or second changes soon after it turns;
         * nothing is posted while the clock is hidden.
         */
        public void run() {
            if (!mShowClock) {
                return;
            }
            mHandler.post(new Runnable() {
                public void run() {
                    if (mClockTimerCancel) {
                        return;
                    }
                    mTextView.setText(getNowDate());
                }
            });
        }
    }

    /**
     * The slide timer is cancelled only while playing, since a pause has already cancelled it; the
     * clock timer is always cancelled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mIsPlay) {
            mSlideShowTimerCancel = true;
            mSlideShowTimer.cancel();
        }
        mClockTimerCancel = true;
        if (mClockTimer != null) {
            mClockTimer.cancel();
        }
        Log.d("MainActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "onDestroy");
    }

    /**
     * Stores the folder URI and image name that the cache builders read to pick the folder and
     * start index next time. Only a content URI, or a string whose last five characters,
     * upper-cased, equal "/" plus the dcim_import_folder string, is stored, and only with a
     * non-empty name.
     */
    @SuppressLint("ApplySharedPref")
    private void saveMenuSlideShowSetting(String pCurrentUriString, String pSelectedDecodedName) {
        // only content URIs or the imported DCIM folder are remembered
        boolean isTarget = "content".equals(Uri.parse(pCurrentUriString).getScheme())
                || (pCurrentUriString.length() > 5
                && pCurrentUriString.substring(pCurrentUriString.length() - 5).toUpperCase().equals("/" + getString(R.string.dcim_import_folder)));
        if (isTarget && !pSelectedDecodedName.equals("")) {
            SharedPreferences.Editor editor = getSharedPreferences("MenuSlideShowSetting", MODE_PRIVATE).edit();
            editor.putString("currentUriString", pCurrentUriString);
            editor.putString("selectedDecodedName", pSelectedDecodedName);
            editor.apply();
        }
    }

    /**
     * Starts the slide show for a cache file written by one of the builders; pPosition is their
     * return value or any index below the line count, and a negative value means a random start.
     */
    public static void intentTo(Context context, String pCacheFilePath, int pPosition, String pCurrentUriString, String pSelectedDecodedName) {
        Log.d("intentTo", Thread.currentThread().getName());
        Intent intent = new Intent(context, ImageSlideShowActivity.class);
        intent.putExtra(CACHE_FILE_PATH, pCacheFilePath);
        intent.putExtra(SELECTED_INDEX, pPosition);
        intent.putExtra(CURRENT_URI_STRING, pCurrentUriString);
        intent.putExtra(SELECTED_DECODED_NAME, pSelectedDecodedName);
        context.startActivity(intent);
    }
}
