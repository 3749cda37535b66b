// Stand-in for ijkplayer's IjkMediaPlayer (native player, not served by any registry): reads the first bytes of the source through the mask and keeps the playback state in fields; it decodes nothing.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;

public class IjkMediaPlayer implements IMediaPlayer {

    // Process-wide, like the native mask: set or cleared before every playback.
    private static byte[] sMask;

    private Context mContext;
    private Uri mUri;
    private SurfaceHolder mSurfaceHolder;
    private OnPreparedListener mOnPreparedListener;
    private int mVideoDecoder;
    private boolean mPlaying;
    private boolean mLooping;
    private long mPosition;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;

    // The stand-in has no native libraries to load.
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public static void native_setMask(byte[] key) {
        sMask = key;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mContext = context;
        mUri = uri;
    }

    /**
     * Opens the source and reads its first 8 bytes through the mask (byte i XOR key[i % length]).
     * An ISO media 'ftyp' box there counts as video. The prepared listener is posted to the main
     * thread.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        byte[] header = new byte[8];
        int length = 0;
        // The source is opened and read on the calling thread, and a read failure throws here;
        // ijkplayer prepares on its own native threads.
        try (InputStream in = mContext.getContentResolver().openInputStream(mUri)) {
            int n;
            while (length < header.length && (n = in.read(header, length, header.length - length)) > 0) {
                length += n;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] mask = sMask;
        if (mask != null && mask.length > 0) {
            for (int i = 0; i < length; i++) {
                header[i] = (byte) (header[i] ^ mask[i % mask.length]);
            }
        }
        boolean ftyp = length == 8 && header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p';
        mVideoDecoder = ftyp ? 1 : 0;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    // Nonzero when the source holds video, 0 otherwise.
    public int getVideoDecoder() {
        return mVideoDecoder;
    }

    @Override
    public void start() throws IllegalStateException {
        mPlaying = true;
    }

    @Override
    public void stop() throws IllegalStateException {
        mPlaying = false;
    }

    @Override
    public void pause() throws IllegalStateException {
        mPlaying = false;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        mPosition = msec;
    }

    @Override
    public long getCurrentPosition() {
        // The position stays wherever seekTo left it, while in ijkplayer it advances as playback
        // runs.
        return mPosition;
    }

    // Nothing is decoded, so the duration is unknown (0).
    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void release() {
        mPlaying = false;
        mOnPreparedListener = null;
        mSurfaceHolder = null;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    @Override
    public boolean isLooping() {
        return mLooping;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }
}
