/*
 * Shows a PDF as a full-screen set of pages you can swipe through. intentTo builds an intent
 * carrying the file path as an extra, and onCreate reads it back and hands it to the inner
 * adapter. The adapter opens the file once to count its pages, then asks PdfShowFragment for one
 * fragment per page position. If the file can't be opened or parsed, the count stays 0 and the
 * pager shows nothing.
 */
package net.bradavan.usbplayer.pdfshow;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.My;

public class PdfShowActivity extends FragmentActivity {
    private static final String ENTRY_NAME_WITH_PATH = "entryNameWithPath";
    private static final String DECODED_NAME = "decodedName";

    private String mEntryNameWithPath;
    private ImagePagerAdapter mAdapter = null;
    private ViewPager mPager = null;

    /**
     * Private, so intentTo is the only way callers get this intent; the path travels under the
     * ENTRY_NAME_WITH_PATH extra key.
     */
    private static Intent newIntent(Context packageContext, String entryNameWithPath) {
        Intent intent = new Intent(packageContext, PdfShowActivity.class);
        intent.putExtra(ENTRY_NAME_WITH_PATH, entryNameWithPath);
        return intent;
    }

    public static void intentTo(Context context, String entryNameWithPath) {
        Intent intent = PdfShowActivity.newIntent(context, entryNameWithPath);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //ActionBarを非表示
        setContentView(R.layout.pdf_show_pager);

        Intent intent = getIntent();
        mEntryNameWithPath = intent.getStringExtra(ENTRY_NAME_WITH_PATH);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  // 全画面

        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mEntryNameWithPath);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin(5);
        // Keeps two pages on each side of the current one alive, so up to five page fragments,
        // each holding its own bitmap, can exist at once.
        mPager.setOffscreenPageLimit(2);
        mPager.setCurrentItem(0);
    }

    /**
     * As a state adapter, it removes fragments that leave the offscreen window and recreates them
     * through getItem when they come back.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private int mPageCount;
        private String mPdfFile;

        public ImagePagerAdapter(FragmentManager fm, String pdfFile) {
            super(fm);
            mPdfFile = pdfFile;

            // A null descriptor skips the whole block, leaving mPageCount at its default of 0.
            ParcelFileDescriptor fd = My.getParcelFileDescriptor(getBaseContext(), mPdfFile);
            if(fd!=null) {
                try{
                    // The renderer is used only to read the page count and is closed right away;
                    // each page fragment is given just the path and its page index.
                    PdfRenderer renderer = new PdfRenderer(fd);
                    mPageCount = renderer.getPageCount();
                    renderer.close();
                } catch (Exception e) {
                    mPageCount = 0;
                }
                try {
                    fd.close();
                } catch (Exception ignore){}
            }
        }
        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return PdfShowFragment.newInstance(mPdfFile, position);
        }
    }
}
