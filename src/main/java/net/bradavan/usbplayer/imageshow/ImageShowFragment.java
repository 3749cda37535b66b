/*
 * Displays one image: newInstance packs its position, size, paths, name, key and URI into the
 * argument bundle, onCreate copies them into fields, and onActivityCreated calls start once the
 * view exists. start decodes the image on a shared background executor, then posts back through a
 * Handler created in onCreate to show a bitmap or pass a GIF to Glide, hide the progress bar and
 * go full screen. Tapping the image toggles the slideshow bar, which every resume hides again.
 * onDestroyView recycles the bitmap and onDestroy nulls the view and handler, so a load finishing
 * later skips its UI step.
 */
package net.bradavan.usbplayer.imageshow;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.My;

public class ImageShowFragment extends Fragment {

    private static final String IMAGE_POSITION = "image_position";
    private static final String IMAGE_SIZE = "image_size";
    private static final String ENTRY_NAME_WITH_PATH = "entryNameWithPath";
    private static final String CACHE_FILE_PATH = "cacheFilePath";
    private static final String DECODED_NAME = "decodedName";
    private static final String KEY = "key";
    private static final String CURRENT_URI_STRING = "currentUriString";

    /**
     * Static, so every instance shares one worker thread and image loads from all fragments run
     * one at a time in submission order.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private int mImagePosition;
    private int mImageSize;
    private String mEntryNameWithPath;
    private String mDecodedName;
    private String mKey;
    /**
     * Written by the worker thread, read by the posted main-thread runnable and recycled in
     * onDestroyView; it stays null for GIFs or when My.getBitmap returns null.
     */
    private Bitmap mBitmap = null;
    private String mCacheFilePath;
    private TouchImageView mImageView;
    private ProgressBar mProgressBar;
    private LinearLayout mLinearLayout_slideShow;
    private String mCurrentUriString;
    private Handler mHandler;


    /**
     * Keeping the values in the arguments bundle rather than only in fields lets them be read back
     * when the framework recreates the fragment.
     */
    public static ImageShowFragment newInstance(int imagePosition, int imageSize, String entryNameWithPath,
                                                String decodedName, String key, String cacheFilePath, String currentUriString) {

        final ImageShowFragment f = new ImageShowFragment();

        final Bundle args = new Bundle();
        args.putInt(IMAGE_POSITION, imagePosition);
        args.putInt(IMAGE_SIZE, imageSize);
        args.putString(ENTRY_NAME_WITH_PATH, entryNameWithPath);
        args.putString(DECODED_NAME, decodedName);
        args.putString(KEY, key);
        args.putString(CACHE_FILE_PATH, cacheFilePath);
        args.putString(CURRENT_URI_STRING, currentUriString);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments each field falls back to 0 or null.
        mImagePosition = getArguments() != null ? getArguments().getInt(IMAGE_POSITION) : 0;
        mImageSize = getArguments() != null ? getArguments().getInt(IMAGE_SIZE) : 0;
        mEntryNameWithPath = getArguments() != null ? getArguments().getString(ENTRY_NAME_WITH_PATH) : null;
        mDecodedName = getArguments() != null ? getArguments().getString(DECODED_NAME) : null;
        mKey = getArguments() != null ? getArguments().getString(KEY) : null;
        mCacheFilePath = getArguments() != null ? getArguments().getString(CACHE_FILE_PATH) : null;
        mCurrentUriString = getArguments() != null ? getArguments().getString(CURRENT_URI_STRING) : null;

        // A Handler built without a Looper binds to the thread calling onCreate, the main thread
        // here, so runnables posted from the worker touch views on the UI thread.
        mHandler = new Handler();
    }

    private void start() {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Checked when the task actually runs, which can be after the view was destroyed
                // if the task waited behind other fragments' loads.
                if (mImageView != null) {
                    String decodedName = mDecodedName;
                    String entryNameWithPath = mEntryNameWithPath;
                    String key = mKey;
                    // The match is case-insensitive through toLowerCase, so "Photo.SCRAMBLE.jpg"
                    // takes this branch and the path from My.makeDecodedCacheFile replaces the
                    // entry path, always under the fixed name "image.tmp".
                    if (decodedName.toLowerCase().contains(".scramble.")) {
                        Uri uri = Uri.parse(entryNameWithPath);
                        entryNameWithPath = My.makeDecodedCacheFile(getContext(), uri, key.getBytes(), "image.tmp").toString();
                    }

                    // Skipping GIFs leaves mBitmap null, and that null is what sends the
                    // main-thread step into the Glide branch below.
                    if (!(My.isGif(decodedName))) {//get bitmap
                        mBitmap = My.getBitmap(entryNameWithPath, getContext(), mImageSize);
                    }

                    // Null once onDestroy has run, in which case nothing is posted.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reapplied after every load so the window stays full screen when
                                // pages are swapped.
                                setFullScreen("ImageShowFragment.start");

                                // The view may have been nulled between the post and this run.
                                if (mImageView != null) {
                                    if (mBitmap != null) {
                                        mImageView.setImageBitmap(mBitmap);
                                    } else {
                                        String decodedName = mDecodedName;
                                        if (My.isGif(decodedName)) {
                                            String entryNameWithPath = mEntryNameWithPath;
                                            String key = mKey;
                                            // The GIF is decoded again on the main thread under
                                            // a temp name of its own file, because the worker step
                                            // skips decoding into a bitmap for GIFs and Glide
                                            // caches what it loads by path.
                                            if (decodedName.toLowerCase().contains(".scramble.")) {
                                                Uri uri = Uri.parse(entryNameWithPath);
                                                entryNameWithPath = My.makeDecodedCacheFile(getContext(), uri, key.getBytes(), "gif" + entryNameWithPath.hashCode() + ".tmp").toString();
                                            }
                                            DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(mImageView);
                                            Glide.with(ImageShowFragment.this).load(entryNameWithPath).into(imageViewTarget);
                                        }
                                    }

                                    // Hidden whether a bitmap, a GIF or nothing was shown, so a
                                    // failed decode does not leave the spinner running.
                                    mProgressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                }
            }
        });
    }


    /**
     * Applies sticky immersive flags that hide the status and navigation bars, sets the window
     * full-screen flag and hides the action bar; when the fragment is detached or has no window it
     * only logs.
     */
    private void setFullScreen(String where) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            } else {
                Log.d("setFullScreen", "window==null");
            }
        } else {
            Log.d("setFullScreen", "activity==null");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v;

        v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = v.findViewById(R.id.imageView);
        mProgressBar = v.findViewById(R.id.progressbar);
        mLinearLayout_slideShow = v.findViewById(R.id.linearLayout_slideShow);
        // The slideshow bar starts hidden and is shown only by tapping the image.
        mLinearLayout_slideShow.setVisibility(View.INVISIBLE);

        v.findViewById(R.id.button_slideShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hands the slideshow the same cache path, position, URI and name this fragment
                // was created with.
                ImageSlideShowActivity.intentTo(getActivity(), mCacheFilePath, mImagePosition, mCurrentUriString, mDecodedName);

            }
        });


        v.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap on the image flips the bar between visible and invisible.
                if (mLinearLayout_slideShow.getVisibility() == View.VISIBLE) {

                    mLinearLayout_slideShow.setVisibility(View.INVISIBLE);

                } else {
                    mLinearLayout_slideShow.setVisibility(View.VISIBLE);
                }
            }
        });


        v.findViewById(R.id.imageButton_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the bar again whenever the fragment returns to the foreground.
        mLinearLayout_slideShow.setVisibility(View.INVISIBLE);
    }

    /**
     * The null check covers calls from the host before onCreateView has found the bar.
     */
    public void hideMenu() {
        if (mLinearLayout_slideShow != null) {
            mLinearLayout_slideShow.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLinearLayout_slideShow.setVisibility(View.INVISIBLE);

        // Started here rather than in onCreate so mImageView is already set when the worker checks
        // it.
        start();
    }

    @Override
    public void onDestroyView() {
        // Both image references are cleared before recycling so the view never draws a recycled
        // bitmap.
        mImageView.setImageDrawable(null);
        mImageView.setImageBitmap(null);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroyView();
        // Nulled after the superclass call so pending worker tasks and posted runnables see null
        // and skip their work.
        mImageView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageView = null;
        // With the handler gone, a worker task that finishes later no longer posts back to this
        // fragment.
        mHandler = null;
        System.gc();
    }
}
