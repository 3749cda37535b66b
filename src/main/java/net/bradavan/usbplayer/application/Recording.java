/*
 * Keeps at most one microphone AudioRecord in a static field: start opens and starts it, stop
 * releases it, and checkPermission asks for the audio permission.
 */
package net.bradavan.usbplayer.application;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.bradavan.usbplayer.R;

public class Recording
{
    /**
     * Non-null only while a recorder started by start is held; stop and a failed start reset it to
     * null.
     */
    private static AudioRecord mAudioRecord = null;

    /**
     * Returns true when a recorder is held, reusing an existing one untouched. A new recorder
     * succeeds only if it was stopped before startRecording and reports RECORDSTATE_RECORDING
     * afterwards; otherwise it is stopped when initialized and then released.
     */
    public static boolean start()
    {
        if (mAudioRecord == null) {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    44100,                          // サンプルレート 44.1kHz
                    AudioFormat.CHANNEL_IN_MONO,    // モノラル
                    AudioFormat.ENCODING_DEFAULT,   // デフォルトのエンコーディング
                    44100                           // バッファサイズ
            );

            if (mAudioRecord != null) {
                boolean ok = false;
                try {
                    boolean stoppedBefore = (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
                    mAudioRecord.startRecording();
                    if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        mAudioRecord.stop();
                    } else {
                        ok = stoppedBefore;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (! ok) {
                    // stop() throws IllegalStateException on an uninitialized AudioRecord, hence
                    // the state check.
                    if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                        mAudioRecord.stop();
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
            }
        }
        return (mAudioRecord != null);
    }

    public static void stop()
    {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * True when the permission is held or the system predates Android 6, where it is granted at
     * install. Otherwise it shows a rationale and returns false at once; Yes requests the
     * permission with requestCode, and the answer arrives in the activity's permission result
     * callback.
     */
    public static boolean checkPermission(Activity activity, int requestCode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.need_audio_reason)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, requestCode);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();

                return false;
            }
        }
        return true;
    }
}
