/*
 * Shows images full screen in a swipeable pager. onCreate loads a tab-separated cache file, named
 * in the launching intent, into three parallel lists of path, name and key. ImagePagerAdapter
 * turns each entry into an ImageShowFragment sized by the screen's longer edge. The adapter
 * remembers the page set as primary, which onPageScrolled uses to hide that page's menu while
 * swiping, and both setPrimaryItem and onResume reapply immersive full screen. The current page
 * survives recreation via SELECTED_INDEX in the saved state.
 */
package net.bradavan.usbplayer.imageshow;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.bradavan.usbplayer.R;

/**
 * 画像の詳細表示
 */
public class ImageShowActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    public static final String CACHE_FILE_PATH = "CACHE_FILE_PATH";
    public static final String SELECTED_INDEX = "SELECTED_INDEX";
    private ImagePagerAdapter mAdapter = null;
    private ViewPager mPager = null;
    /**
     * This key is private, so callers must launch through intentTo to supply the URI string.
     */
    private static final String CURRENT_URI_STRING = "currentUriString";

    private String mCacheFilePath = null;
    private String mCurrentUriString;

    public static void intentTo(Context context, String cacheFilePath, int selectedIndex, String currentUriString) {
        Intent intent = new Intent(context, ImageShowActivity.class);
        intent.putExtra(CACHE_FILE_PATH, cacheFilePath);
        intent.putExtra(SELECTED_INDEX, selectedIndex);
        intent.putExtra(CURRENT_URI_STRING, currentUriString);
        context.startActivity(intent);
    }
    /**
     * The three lists are parallel and indexed by page position; the page count comes from the
     * path list alone.
     */
    private class ImagePagerAdapter extends FragmentPagerAdapter {

        private final ArrayList<String> mKeyList;
        private final ArrayList<String> mDecodedNameList;
        private final ArrayList<String> mEntryNameWithPathList; // フルパス
        private final int mSize; // 画面の長辺のピクセル数
        /**
         * Null until the pager first calls setPrimaryItem.
         */
        private Fragment mFragment; // 最上層に表示中のフラグメント

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> pathList, ArrayList<String> nameList, ArrayList<String> keyList, int size) {
            super(fm);
            mEntryNameWithPathList = pathList;
            mDecodedNameList = nameList;
            mKeyList = keyList;
            mSize = size;
        }
        @Override
        public int getCount() {
            return mEntryNameWithPathList.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this on each primary-page update, so mFragment tracks the page on
            // top.
            mFragment = (Fragment) object;
            setFullScreen("ImagePagerAdapter.setPrimaryItem");
        }

        public Fragment getFragment() {
            return mFragment;
        }

        @Override
        public Fragment getItem(int position) {
            String fullPath = mEntryNameWithPathList.get(position);
            String decodedName = mDecodedNameList.get(position);
            String key = mKeyList.get(position);
            // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment
            // for that position yet.
            return ImageShowFragment.newInstance(position, mSize, fullPath, decodedName, key, mCacheFilePath, mCurrentUriString);
        }
    }
    /**
     * Each line holds path, decoded name and key separated by tabs, e.g. "a/b.jpg\tb.jpg\tk1";
     * extra fields are ignored, and a line with fewer than three, or an unreadable file, ends
     * reading with the entries added so far.
     */
    private static void getListParameter(String cacheFilePath, ArrayList<String> pathList, ArrayList<String> nameList, ArrayList<String> keyList) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFilePath), "UTF-8"));
            String line;
            while((line = reader.readLine()) != null) {
                final String[] lines = line.split("\t");
                pathList.add(lines[0]);
                nameList.add(lines[1]);
                keyList.add(lines[2]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_detail_pager);

        // リストパラメーター設定
        final ArrayList<String> pathList = new ArrayList<String>();
        final ArrayList<String> nameList = new ArrayList<String>();
        final ArrayList<String> keyList = new ArrayList<String>();
        // A missing extra gives a null path, which the loader catches, leaving zero pages.
        mCacheFilePath = getIntent().getStringExtra(CACHE_FILE_PATH);
        getListParameter(mCacheFilePath, pathList, nameList, keyList);

        mCurrentUriString = getIntent().getStringExtra(CURRENT_URI_STRING);

        // Saved state takes priority, so a recreated activity returns to the page last shown.
        final int position = getIntent().getIntExtra(SELECTED_INDEX, 0);
        final int currentItem = (savedInstanceState == null) ?
            position : savedInstanceState.getInt(SELECTED_INDEX);
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int height = metrics.heightPixels;
        final int width = metrics.widthPixels;
        // The longer edge fits both orientations, so 1080 by 1920 gives 1920.
        int longerEdge = (height > width) ? height : width;
        // Fragmentの世話をしてくれるAdapterのセットアップ
        mAdapter = new ImagePagerAdapter(
                getSupportFragmentManager(), pathList, nameList, keyList, longerEdge);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin(5);
        // Keeps two pages alive on each side, so up to five fragments exist at once.
        mPager.setOffscreenPageLimit(2);
        mPager.setCurrentItem(currentItem);
        mPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putInt(SELECTED_INDEX, mPager.getCurrentItem());
    }

    private void setFullScreen(String where) {
        // Immersive-sticky hides the status and navigation bars and lets them reappear only
        // briefly on an edge swipe.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hidden as well when the window has an action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        setFullScreen("ImageShowActivity.onResume");
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    /**
     * スクロール中は表示中のフラグメントのメニューを隠す
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly while a swipe moves, so logging and menu hiding run on every scroll
        // step.
        Log.d("PageScrolled", String.valueOf(position));
        // The cast holds because getItem creates only ImageShowFragment pages.
        ImageShowFragment fragment = (ImageShowFragment) mAdapter.getFragment();
        if (fragment != null) fragment.hideMenu();
        // Asks the pager's parents not to intercept touches while the swipe continues.
        mPager.requestDisallowInterceptTouchEvent(true);
    }
    @Override
    public void onPageSelected(int position) {
        Log.d("PageSelected", String.valueOf(position));
    }
    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d("PageScrollStateChanged", String.valueOf(state));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
