/*
 * Displays one PDF page, given by path and page index, in an ImageView, with a progress bar shown
 * until the page appears. newInstance stores both values in the arguments bundle, and onCreate
 * reads them and creates a Handler on the main thread. onCreateView finds the two views, and
 * onActivityCreated calls start once they exist. start queues work on an executor shared by every
 * instance, and that work posts the rendering back through the Handler. onDestroyView recycles the
 * bitmap and nulls mImageView, which is the signal the queued work checks before touching views.
 */
package net.bradavan.usbplayer.pdfshow;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.My;

public class PdfShowFragment extends Fragment {
    private static final String PDF_PATH = "pdf_path";
    private static final String PDF_PAGE = "pdf_page";
    private Bitmap mBitmap = null;
    private String mPath;
    private int mPage;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    /**
     * Static and single-threaded, so the tasks of all page fragments run one after another, in the
     * order they were submitted.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Handler handler;

    public static PdfShowFragment newInstance(String pdfPath, int page) {
        PdfShowFragment fragment = new PdfShowFragment();

        Bundle args = new Bundle();
        args.putString(PDF_PATH, pdfPath);
        args.putInt(PDF_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    public PdfShowFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the path is null and the page is 0.
        mPath = (getArguments() != null) ? getArguments().getString(PDF_PATH) : null;
        mPage = (getArguments() != null) ? getArguments().getInt(PDF_PAGE) : 0;

        // Created on the main thread in onCreate, so runnables posted to it run on the main
        // looper.
        handler = new Handler();
    }

    /**
     * The worker thread only checks the view and posts back. The bitmap itself is rendered on the
     * main thread inside the posted runnable, once the view is checked again there because it may
     * have been destroyed meanwhile.
     */
    private void start() {
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                Log.d("Thread", "Primary ThreadID:" + Thread.currentThread().getId());
                if(mImageView != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // メインスレッド
                            if (mImageView != null) {
                                mBitmap = My.getPdfBitmap(getActivity(),mPath, mPage);
                                if (mBitmap != null) {
                                    mImageView.setImageBitmap(mBitmap);
                                    mImageView.invalidate();
                                }
                                // Hidden even when no bitmap came back, so a page that fails to
                                // render shows an empty view instead of a spinner.
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.pdf_show_fragment,container, false);

        mImageView = v.findViewById(R.id.imageView);
        mProgressBar = v.findViewById(R.id.progressbar);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume so the page returns to full screen; sticky mode lets an edge
        // swipe show the system bars only briefly.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called here rather than in onCreate so that mImageView is already set when the worker
        // checks it.
        start();
    }

    @Override
    public void onDestroyView() {
        // The view is detached from the bitmap before it is recycled, since drawing a recycled
        // bitmap fails.
        mImageView.setImageDrawable(null);
        mImageView.setImageBitmap(null);
        if(mBitmap!=null) {
            mBitmap.recycle();
        }
        super.onDestroyView();
        // Nulled after the superclass call so that a runnable still in the queue sees null and
        // skips rendering into a view that is gone.
        mImageView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageView = null;
        System.gc();
    }
}
