package net.bradavan.usbplayer.widget.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one entry through an IjkMediaPlayer on a SurfaceView child. Preparing does not wait for
 * the surface: the display is set whenever the surface exists.
 */
public class IjkVideoViewCustom extends FrameLayout {
    private static final String TAG = "IjkVideoViewCustom";

    // How long the file name stays visible after the entry is prepared.
    private static final int FILE_NAME_SHOW_TIME = 3000;

    private Uri mUri;
    private String mFileName;
    private IjkMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private VideoControllerView mMediaController;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private TextView mFileNameView;
    private boolean mPrepared;
    private boolean mStartWhenPrepared;
    private boolean mLooping;
    private boolean mSoundOn = true;

    public IjkVideoViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);

        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(mSHCallback);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setMediaController(VideoControllerView controller) {
        mMediaController = controller;
    }

    public void setVideoPath(String path, String decodedName) {
        mUri = Uri.parse(path);
        mFileName = decodedName;
        openVideo();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setFileNameView(TextView view) {
        mFileNameView = view;
    }

    private void openVideo() {
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setLooping(mLooping);
        applyVolume();
        try {
            mMediaPlayer.setDataSource(getContext(), mUri);
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            Log.w(TAG, "Unable to open content: " + mUri, e);
        }
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mPrepared = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mStartWhenPrepared) {
                mp.start();
            }
            if (mMediaController != null) {
                mMediaController.show();
            }
            showFileName();
        }
    };

    private void showFileName() {
        if (mFileNameView == null) return;
        mFileNameView.setText(mFileName);
        mFileNameView.setVisibility(View.VISIBLE);
        mFileNameView.postDelayed(mHideFileName, FILE_NAME_SHOW_TIME);
    }

    private Runnable mHideFileName = new Runnable() {
        @Override
        public void run() {
            mFileNameView.setVisibility(View.GONE);
        }
    };

    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    public IjkMediaPlayer getIjkMediaPlayer(IMediaPlayer mp) {
        if (mp instanceof IjkMediaPlayer) {
            return (IjkMediaPlayer) mp;
        }
        return null;
    }

    // Full screen lets the video fill the group it sits in.
    public void setFullscreen(boolean fullscreen) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        int size = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = size;
        lp.height = size;
        setLayoutParams(lp);
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void setSoundOn(boolean soundOn) {
        mSoundOn = soundOn;
        if (mMediaPlayer != null) {
            applyVolume();
        }
    }

    private void applyVolume() {
        float volume = mSoundOn ? 1.0f : 0.0f;
        mMediaPlayer.setVolume(volume, volume);
    }

    public void start() {
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.start();
        }
        mStartWhenPrepared = true;
    }

    public void pause() {
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.pause();
        }
        mStartWhenPrepared = false;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    public long getDuration() {
        if (mMediaPlayer != null && mPrepared) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public long getCurrentPosition() {
        if (mMediaPlayer != null && mPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(long msec) {
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Releases the player. With cleartargetstate the view also forgets that it was asked to
     * start.
     */
    public void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
        if (cleartargetstate) {
            mStartWhenPrepared = false;
        }
    }

    // A touch brings the controller back, or hides it when it is showing.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mMediaController != null) {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
        return true;
    }
}
