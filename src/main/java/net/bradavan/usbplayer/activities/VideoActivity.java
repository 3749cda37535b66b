/*
 * Plays one media entry with the Ijk player. onCreate reads the path, decoded name and key extras,
 * sets the player mask based on the decoded name, connects IjkVideoViewCustom to a
 * VideoControllerView and starts playback, and onStop tears it down. Repeat and sound live in the
 * "PlayerSetting" preferences shared with SettingActivity, and the popup menu opened through
 * showSetting changes both the stored value and the running view. The decoded name also turns on
 * TV mode when it contains ".stream.", and the window is flagged secure.
 */
package net.bradavan.usbplayer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import net.bradavan.usbplayer.R;
import net.bradavan.usbplayer.application.Recording;
import net.bradavan.usbplayer.widget.media.IjkVideoViewCustom;
import net.bradavan.usbplayer.widget.media.VideoControllerView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoActivity extends AppCompatActivity {
	private static final String TAG = "VideoActivity";

	/**
	 * decodedName must be non-null whenever entryPath is set, because onCreate calls toLowerCase
	 * on it. key is only used when that name contains ".scramble.".
	 */
	public static Intent newIntent(Context context,String entryPath,String decodedName,byte[] key){
		Intent intent = new Intent(context, VideoActivity.class);
		intent.putExtra("entryPath",entryPath);
		intent.putExtra("decodedName",decodedName);
		intent.putExtra("key",key);
		return intent;
	}

	public static void intentTo(Context context,String entryPath,String decodedName,byte[] key){
	context.startActivity(newIntent(context,entryPath,decodedName,key));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.activity_player);

		setting = getSharedPreferences("PlayerSetting", Context.MODE_PRIVATE);
		mEntryPath = getIntent().getStringExtra("entryPath");
		mDecodedName = getIntent().getStringExtra("decodedName");

		mMediaController = new VideoControllerView(this, false);
		mMediaController.setGroupView((FrameLayout) findViewById(R.id.video_view_group));
		// Gives the controller a direct reference back to this activity.
		mMediaController.mVideoActivity = this;
		mToastTextView = findViewById(R.id.toast_text_view);

		// init player
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");

		mVideoView = findViewById(R.id.video_view);
		mVideoView.setMediaController(mMediaController);

		if (mEntryPath != null) {
			// The match ignores case, so "Clip.SCRAMBLE.mp4" matches. The mask is set on the
			// class, not the instance, so it is explicitly reset to null for other files.
			if (mDecodedName.toLowerCase().contains(".scramble.")){
				IjkMediaPlayer.native_setMask(getIntent().getByteArrayExtra("key"));
			}else{
				IjkMediaPlayer.native_setMask(null);
			}
			mVideoView.setVideoPath(mEntryPath,mDecodedName);
			mVideoView.setOnPreparedListener(mOnPreparedListener);
			mVideoView.setFileNameView(mToastTextView);
			mMediaController.setMediaPlayer(mVideoView);
			// Repeat and sound are applied before start, so the first playback already uses the
			// stored values.
			applyPreference();
			mMediaController.setTvMode(isTvMode());
			mVideoView.start();
		} else {
			// Without a path there is nothing to play, so the activity finishes and skips the
			// remaining setup.
			Log.e(TAG, "Null Data Source\n");
			finish();
			return;
		}
	}

	private boolean isTvMode() {
		// Case-sensitive, unlike the ".scramble." test in onCreate.
		return mDecodedName.indexOf(".stream.") != -1;
	}

	@Override
	public void onBackPressed() {
		mBackPressed = true;

		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops playback, releases the view's player, ends the native profile begun in onCreate,
		// then stops Recording.
		mVideoView.stopPlayback();
		mVideoView.release(true);
		IjkMediaPlayer.native_profileEnd();
		Recording.stop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus){
			mMediaController.setFullscreen();
		}
	}

	// リスナー
	private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(IMediaPlayer mp) {
			// When the player reports a non-zero video decoder, the view goes full screen and the
			// screen is locked to landscape. Otherwise the controller's timeout is set to 0.
			IjkMediaPlayer player = mVideoView.getIjkMediaPlayer(mp);

			if (player != null && player.getVideoDecoder() != 0) {
				mVideoView.setFullscreen(true);
				mMediaController.setFullscreen();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				mMediaController.setTimeout(0);
			}
		}
	};

	private void applyPreference() {
		mVideoView.setLooping(isRepeatOn());
		mVideoView.setSoundOn(isSoundOn());
	}
	public void showSetting(final View view){
		// Posting to the view's queue builds the popup after the current event has finished.
		view.post(new Runnable() {
			@Override
			public void run() {
				showPopupMenu(view);
			}
		});
	}

	private VideoControllerView mMediaController;
	
	private IjkVideoViewCustom mVideoView;

	private TextView mToastTextView;
	private String mEntryPath;
	private String mDecodedName;
	private boolean mBackPressed;

	private SharedPreferences setting;

	private boolean isRepeatOn() {
		return setting.getBoolean("repeat",true);
	}

	private boolean isSoundOn() {
		return setting.getBoolean("sound",true);
	}

	/**
	 * commit writes synchronously, so the new value is already stored when control returns.
	 */
	private void applyRepeat(boolean repeat) {
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean("repeat",repeat);
		editor.commit();
	}

	private void applySound(boolean sound) {
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean("sound",sound);
		editor.commit();
	}

	private void showPopupMenu(View view) {
		PopupMenu popupMenu = new PopupMenu(this, view);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.play_setting_popup, popupMenu.getMenu());
		popupMenu.getMenu().findItem(R.id.action_repeat).setChecked(isRepeatOn());
		popupMenu.getMenu().findItem(R.id.action_sound).setChecked(isSoundOn());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				boolean ret = true;
				switch (menuItem.getItemId()) {
					case R.id.action_repeat: {
						// The new state is the inverse of the check mark, which showPopupMenu set
						// from the stored preference.
						boolean repeat = !menuItem.isChecked();
						applyRepeat(repeat);
						mVideoView.setLooping(repeat);
						break;
					}
					case R.id.action_sound: {
						boolean sound = !menuItem.isChecked();
						applySound(sound);
						mVideoView.setSoundOn(sound);
						break;
					}
					case R.id.action_exit:
						finish();
						break;
					default:
						// Returning false leaves unknown items to other handlers.
						ret = false;
						break;
				}
				return ret;
			}
		});
		popupMenu.show();
	}
}
