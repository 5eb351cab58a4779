/*
 * Drives the on-screen controls of the video player activity: it binds touch buttons, an info bar,
 * a duration bar and a volume bar from a given layout, and hides them five seconds after the last
 * input. Each button or panel touch calls show(), which makes the controls visible and restarts a
 * delayed FADE_OUT message that the handler turns into hide(). Pause, resume and position reads go
 * to the MediaPlayer passed to setMediaPlayer, so that must be set before those paths run; volume
 * goes through the system music stream. The activity supplies the video size, URL, info text and
 * periodic progress through updateMediaDuration, which moves the view updates onto the UI thread.
 */
package com.ralrara.browser.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrara.browser.toolbar.ResourceMappings.drawable;
import com.ralrara.browser.toolbar.ResourceMappings.id;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.TouchButton;
import com.ralrara.browser.widget.VolumeBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class VideoController {

	private static final String TAG = VideoController.class.getName();
	private MediaPlayerActivity activity;

	private TouchButton	_ctrl_stop;
	private TouchButton	_ctrl_rewind;
	private TouchButton	_ctrl_forward;
	private TouchButton	_ctrl_play;
	private TouchButton	_ctrl_fullscreen;
	private TouchButton	_ctrl_audio;
	private TouchButton _ctrl_share;
	private TouchButton	_ctrl_info;
	private SurfaceView _playerView;
	private View _controls;	
	private View _infoBar;
	private TextView _infoView;
	
	private View _durationBar;
	private TextView _playPosView;
	private TextView _durationView;
	private ProgressBar _progressBar;
	
	private View _volumeControls;
	private VolumeBar _volumeBar;

	/**
	 * Starts true, so the first fullscreen click switches to the original video size and shows the
	 * expand icon.
	 */
	private boolean isFullScreenOn = true;
	/**
	 * When true, the stop button acts as pause/resume and shows play or pause icons; when false,
	 * it finishes the activity.
	 */
	private boolean isPausable;
	
	/**
	 * Delay in milliseconds before FADE_OUT hides the controls after the latest show().
	 */
	private static final int defaultTimeout = 5000;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	
	/**
	 * Set by show() and cleared by hide(), so hide() does its work only once per showing.
	 */
	private boolean mShowing;
	private int originalVideoHeight;
	private int originalVideoWidth;
	private int screenHeight;
	private int screenWidth;

	private AudioManager audioManager;

	private int maxVolume;
	private int currentVolume;

	/**
	 * Set by updateMediaDuration when a total duration is known; show() reads it to decide whether
	 * the duration bar appears.
	 */
	private boolean showMediaProgress = false;
	private MediaPlayer mediaPlayer;
	private View _debugView;
	private TextView _debugText;
	
	/**
	 * Touching any control panel restarts the hide timer and consumes the event so it does not
	 * reach the views underneath.
	 */
	private OnTouchListener ctrlTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			show();
			return true;
		}
	};

	/**
	 * Maps the touch height on the volume bar to a stream volume. For example, with a bar height
	 * of 120 and a touch at y=70, yr is 50, and with maxVolume 15 the volume is 15*50/100 = 7.5,
	 * truncated to 7.
	 */
	private OnTouchListener vTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			show();
			float y = event.getY();
			
			// Distance from the bottom of the bar, clamped to 0..100
			float yr = ((VolumeBar)v).getBarHeight() - y;

			if(yr < 0) yr = 0;
			if(yr > 100) yr = 100;
			
			// Uses maxVolume read once in the constructor, so the level is always a fraction of
			// the stream's maximum.
			currentVolume = (int)((float)(maxVolume) * yr / 100.0);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_VIBRATE);
			setVolumeUI();
			return true;
		}
	};

	/**
	 * Reads the screen size once, so later resizes use these dimensions even if the display
	 * changes.
	 */
	public VideoController(MediaPlayerActivity activity, View _mainView) {
		this.activity = activity;
		MLog.enable(TAG);
		
		DisplayMetrics metrics = new DisplayMetrics();
	    ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
	    screenWidth  = metrics.widthPixels;
	    screenHeight = metrics.heightPixels;
		
	    audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume is stored in stream units here; setVolumeUI converts it to a percentage for the
		// bar.
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    
		_playerView = (SurfaceView)_mainView.findViewById(id.mplayer_mplayer);
		
		_controls = _mainView.findViewById(id.mplayer_controls);
		_mainView.findViewById(id.mplayer_controls1).setOnTouchListener(ctrlTouchListener);

		_ctrl_info = (TouchButton)_mainView.findViewById(id.mplayer_info);
		_ctrl_info.setDrawables(activity.getResources().getDrawable(drawable.info_1),
				activity.getResources().getDrawable(drawable.info_3),
				activity.getResources().getDrawable(drawable.info_2));

		_ctrl_share = (TouchButton)_mainView.findViewById(id.mplayer_share);
		_ctrl_share.setDrawables(activity.getResources().getDrawable(drawable.share_1),
				activity.getResources().getDrawable(drawable.share_3),
				activity.getResources().getDrawable(drawable.share_2));

		_ctrl_stop = (TouchButton)_mainView.findViewById(id.mplayer_stop);
		_ctrl_stop.setDrawables(activity.getResources().getDrawable(drawable.stop_1),
				activity.getResources().getDrawable(drawable.stop_3),
				activity.getResources().getDrawable(drawable.stop_2));

		_ctrl_fullscreen = (TouchButton)_mainView.findViewById(id.mplayer_fullscreen);
		_ctrl_fullscreen.setDrawables(activity.getResources().getDrawable(drawable.collapse_1),
				activity.getResources().getDrawable(drawable.collapse_3),
				activity.getResources().getDrawable(drawable.collapse_2));

		_ctrl_audio = (TouchButton)_mainView.findViewById(id.mplayer_volume);
		
		_ctrl_info.setOnClickListener(_infoHandler);
		_ctrl_share.setOnClickListener(_shareHandler);
		_ctrl_stop.setOnClickListener(_stopHandler);
		_ctrl_audio.setOnClickListener(_volumeHandler);
		_ctrl_fullscreen.setOnClickListener(_fullscreenHandler);
		
		_infoBar = _mainView.findViewById(id.mplayer_infobar);
		_infoBar.setOnTouchListener(ctrlTouchListener);
		
		_infoView = (TextView)_mainView.findViewById(id.mplayer_infotext);
		
		_durationBar = _mainView.findViewById(id.mplayer_durationbar);
		_playPosView = (TextView)_mainView.findViewById(id.mplayer_playpos);
		_durationView = (TextView)_mainView.findViewById(id.mplayer_duration);
		_progressBar = (ProgressBar)_mainView.findViewById(id.mplayer_progressBar);
		_durationBar.setOnTouchListener(ctrlTouchListener);
		
		_volumeControls = _mainView.findViewById(id.mplayer_volumecontrol);
		_volumeControls.setOnTouchListener(ctrlTouchListener);
		
		_volumeBar = (VolumeBar)_mainView.findViewById(id.volumebar);
		// Raw stream level; the setVolumeUI call at the end of the constructor replaces it with a
		// percentage.
		_volumeBar.setLevel(currentVolume);
		_volumeBar.setOnTouchListener(vTouchListener);
		
		_debugView = _mainView.findViewById(id.mplayer_debugbar);
		_debugText = (TextView)_mainView.findViewById(id.mplayer_debugtext);
		// The debug bar stays visible only while global logging is enabled; setDebugInfo checks
		// this visibility before writing.
		if(!MLog.getGlobalEnabled())
			_debugView.setVisibility(View.INVISIBLE);
		
		_infoBar.setBackgroundColor(0xBC000000);

		// All panels start hidden; the first show() reveals the control row only.
		_controls.setVisibility(View.GONE);
		_infoBar.setVisibility(View.GONE);
		_durationBar.setVisibility(View.GONE);
		_volumeControls.setVisibility(View.GONE);

		String manufacturer = android.os.Build.MODEL;
		// MANUFACTURER is read through reflection; if the field is missing or the read fails,
		// manufacturer keeps the MODEL value used as the default.
		try {
			Field field = android.os.Build.class.getDeclaredField("MANUFACTURER");
			manufacturer = field.get(null).toString();
		} catch (Exception e) {}
		// On the device model and manufacturer matched here, the fullscreen button is disabled.
		if(android.os.Build.MODEL.equalsIgnoreCase("Nexus One") || manufacturer.equalsIgnoreCase("Samsung")) {
			_ctrl_fullscreen.setEnabled(false);
		}
		
		setVolumeUI();
	}
	
	public void setTitle(String title) {
	}

	/**
	 * A null info disables the info button; a non-null value sets the text but does not enable the
	 * button again.
	 */
	public void setInfo(String info) {
		if(info != null) {
			_infoView.setText(info);
		} else {
			_ctrl_info.setEnabled(false);
		}
	}
	
	/**
	 * Does nothing unless the debug bar is visible, posts the text to the UI thread, and prefixes
	 * the player position while playing. Exceptions from the player are swallowed, so the text may
	 * stay unchanged.
	 */
	public void setDebugInfo(final String info) {
		if(_debugView.getVisibility() == View.VISIBLE) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String msg = info;
					try {
						if(mediaPlayer != null && mediaPlayer.isPlaying()) {
							msg = "curr pos="+mediaPlayer.getCurrentPosition()+" : "+info;
						}
						_debugText.setText(msg);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Each call restarts the fade timer, so controls stay up for five seconds after the latest
	 * interaction.
	 */
	public void show() {
		_controls.setVisibility(View.VISIBLE);
		if(showMediaProgress)
			_durationBar.setVisibility(View.VISIBLE);
		updatePausePlay();
		
		mShowing = true;

		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	
		// obtainMessage only builds the message without queueing it, so removeMessages clears
		// earlier FADE_OUT messages and leaves this one intact.
		Message msg = mHandler.obtainMessage(FADE_OUT);
		mHandler.removeMessages(FADE_OUT);
		mHandler.sendMessageDelayed(msg, defaultTimeout);
	}

	
	/**
	 * Hides the info and volume panels too, so reopening the controls shows only the control row
	 * until those buttons are pressed again.
	 */
	public void hide() {
		if (mShowing) {
			try {
				mHandler.removeMessages(SHOW_PROGRESS);

				_controls.setVisibility(View.GONE);
				_infoBar.setVisibility(View.GONE);
				_durationBar.setVisibility(View.GONE);
				_volumeControls.setVisibility(View.GONE);
				
			} catch (IllegalArgumentException ex) {
			}
			mShowing = false;
		}
	}

	public void setEnabled(boolean enabled) {
		_controls.setEnabled(enabled);
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the controller, and
	 * FADE_OUT runs hide() there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			}
		}
	};
	
	private View.OnClickListener _backHandler = new View.OnClickListener() {
		public void onClick(View view) {
			show();
		}
	};

	private View.OnClickListener _forwardHandler = new View.OnClickListener() {
		public void onClick(View view) {
			show();
		}
	};

	private View.OnClickListener _playHandler = new View.OnClickListener() {
		public void onClick(View view) {
			doPauseResume();
			show();
		}
	};

	private View.OnClickListener _escapeHandler = new View.OnClickListener() {
		public void onClick(View view) {
			// Log events for flurry
			FlurryHelper.logEvent("MEDIA_CLICK_EXIT");
	        activity.finish();
		}
	};

	/**
	 * show() runs first and makes the controls visible, so the toggle effectively depends only on
	 * whether the info bar is currently gone.
	 */
	private View.OnClickListener _infoHandler = new View.OnClickListener() {
		public void onClick(View view) {
			show();
			if(_infoBar.getVisibility() == View.GONE && _controls.getVisibility() == View.VISIBLE) {
				_infoBar.setVisibility(View.VISIBLE);
			} else {
				_infoBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Shares the URL set through setUrl. The three-argument sendString is looked up reflectively
	 * and invoked as a static method, hence the null receiver.
	 */
	private View.OnClickListener _shareHandler = new View.OnClickListener() {
		public void onClick(View view) {
			show();

			// Log events for flurry
			FlurryHelper.logEvent("MEDIA_CLICK_SHARE");
			
			// Fall back to the two-argument sendString when the three-argument form is missing
			try {
				Method meth = Browser.class.getMethod("sendString", Context.class, String.class, String.class);
				if (meth != null) {
					meth.invoke(null, activity, url, "Share video via...");
				}
			} catch(SecurityException e) {
			} catch(NoSuchMethodException e) {
				Browser.sendString(activity, url);
			} catch(Exception e) {
			}
		}
	};

	/**
	 * When pausable, the pause event is logged only if the player was playing before the toggle.
	 * This path needs a non-null mediaPlayer.
	 */
	private View.OnClickListener _stopHandler = new View.OnClickListener() {
		public void onClick(View view) {
			show();
			if(isPausable) {
				if(mediaPlayer.isPlaying()) {
					FlurryHelper.logEvent("MEDIA_CLICK_PAUSE");
				}
				doPauseResume();
			} else {
				// Log events for flurry
				FlurryHelper.logEvent("MEDIA_CLICK_STOP");
				activity.finish();
			}
		}
	};

	/**
	 * Like the info button, this toggles the volume panel; show() has already made the control row
	 * visible.
	 */
	private View.OnClickListener _volumeHandler = new View.OnClickListener() {
		public void onClick(View view) {
			show();
			if(_volumeControls.getVisibility() == View.GONE && _controls.getVisibility() == View.VISIBLE) {
				_volumeControls.setVisibility(View.VISIBLE);
			} else {
				_volumeControls.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Flips the mode first, then resizes and swaps the icon: the collapse icon is shown while in
	 * full screen and the expand icon while at original size.
	 */
	private View.OnClickListener _fullscreenHandler = new View.OnClickListener() {
		public void onClick(View view) {
			show();

			isFullScreenOn = !isFullScreenOn;
			// Log events for flurry
			addToEventMap("Mode",isFullScreenOn?"ON":"OFF");
			FlurryHelper.logEvent("MEDIA_CLICK_FULL_SCREEN", VideoController.eventMap);
			
			if(isFullScreenOn) {
				resizeVideoToFullScreen();
				_ctrl_fullscreen.setDrawables(activity.getResources().getDrawable(drawable.collapse_1),
						activity.getResources().getDrawable(drawable.collapse_3),
						activity.getResources().getDrawable(drawable.collapse_2));
			} else {
				resizeVideoToOriginalSize();
				_ctrl_fullscreen.setDrawables(activity.getResources().getDrawable(drawable.expand_1),
						activity.getResources().getDrawable(drawable.expand_3),
						activity.getResources().getDrawable(drawable.expand_2));
			}
		}
	};

	/**
	 * Only changes the stop button icons when pausable. isPlaying can throw IllegalStateException
	 * when the player is in an invalid state; that case leaves the icons unchanged.
	 */
	private void updatePausePlay() {
		try {
			if(isPausable) {
				if(mediaPlayer != null && mediaPlayer.isPlaying()) {
					_ctrl_stop.setDrawables(	
							activity.getResources().getDrawable(drawable.mplayer_pause1),
							activity.getResources().getDrawable(drawable.mplayer_pause3),
							activity.getResources().getDrawable(drawable.mplayer_pause2));
				} else {
					_ctrl_stop.setDrawables(	
							activity.getResources().getDrawable(drawable.mplayer_play1),
							activity.getResources().getDrawable(drawable.mplayer_play3),
							activity.getResources().getDrawable(drawable.mplayer_play2));
				}
			}
		} catch(IllegalStateException e) {
		}
	}

	/**
	 * Toggles on the player's own state rather than a stored flag, then refreshes the icon to
	 * match.
	 */
	private void doPauseResume() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
		updatePausePlay();
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}
	
	private String url;
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return this.url;
	}

	/**
	 * Scales the video to fill the screen along one axis while keeping its aspect ratio. For
	 * example, with an 800x480 screen and a 320x240 video, widthRatio is 2.5 and heightRatio is
	 * 2.0; the smaller ratio wins, so finalX = 320*2.0 = 640 and finalY = 480. The original size
	 * must be set first through setOriginalVideoSize.
	 */
	public void resizeVideoToFullScreen() {
		String manufacturer = android.os.Build.MODEL;
		try {
			Field field = android.os.Build.class.getDeclaredField("MANUFACTURER");
			manufacturer = field.get(null).toString();
		} catch (Exception e) {}
		if(!manufacturer.equalsIgnoreCase("Samsung")) {
			double widthRatio = (double)screenWidth/(double)originalVideoWidth;
			double heightRatio = (double)screenHeight/(double)originalVideoHeight;

			int finalX = screenWidth;
			int finalY = screenHeight;
			// A ratio at or below 1 disables the fullscreen button, but the resize below still
			// runs.
			if(widthRatio <= 1.0 || heightRatio <= 1.0) {
				MLog.i(TAG, "Video size is grater than screen size");
				_ctrl_fullscreen.setEnabled(false);
			}

			if(widthRatio < heightRatio) finalY = (int)Math.abs(originalVideoHeight * widthRatio);
			else finalX = (int)Math.abs(originalVideoWidth * heightRatio);
			MLog.i(TAG, "Screen size : "+screenWidth+" : "+screenHeight);
			MLog.i(TAG, "Original video size : "+originalVideoWidth+" : "+originalVideoHeight);
			MLog.i(TAG, "Stretching to : "+finalX+" : "+finalY);

			LayoutParams videoParams = _playerView.getLayoutParams();
			videoParams.width = finalX;
			videoParams.height = finalY;
			_playerView.setLayoutParams(videoParams);
			// Setting the surface holder's fixed size as well as the layout keeps the drawing
			// buffer at the same dimensions as the view.
			_playerView.getHolder().setFixedSize(finalX, finalY);
		}
	}

	public void resizeVideoToOriginalSize() {
		LayoutParams videoParams = _playerView.getLayoutParams();
		videoParams.width = originalVideoWidth;
		videoParams.height = originalVideoHeight;
		_playerView.setLayoutParams(videoParams);
		_playerView.getHolder().setFixedSize(originalVideoWidth, originalVideoHeight);
	}

	public void setOriginalVideoSize(int w, int h) {
		this.originalVideoWidth = w;
		this.originalVideoHeight = h;
	}

	/**
	 * Moves the music stream by one step, then reads the actual level back, because the system
	 * decides the step size and the limits.
	 */
	public void adjustVolume(boolean up) {
		audioManager.adjustStreamVolume(
				AudioManager.STREAM_MUSIC,
				((up)?(AudioManager.ADJUST_RAISE):(AudioManager.ADJUST_LOWER)),
				AudioManager.FLAG_VIBRATE);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		setVolumeUI();
	}

	/**
	 * Unlike the volume button, this always shows the volume panel and never toggles it off.
	 */
	public void showVolumeUI() {
		show();
		_volumeControls.setVisibility(View.VISIBLE);
	}	

	/**
	 * Converts the stream level to a percentage. For example, a volume of 7 with a maximum of 15
	 * gives 700/15 = 46. A level of zero switches the audio button to the mute icons.
	 */
	private void setVolumeUI() {
		_volumeBar.setLevel(currentVolume * 100 / maxVolume);
		if(currentVolume != 0) {
			_ctrl_audio.setDrawables(activity.getResources().getDrawable(drawable.unmute_1),
					activity.getResources().getDrawable(drawable.unmute_3),
					activity.getResources().getDrawable(drawable.unmute_2));
		} else {
			_ctrl_audio.setDrawables(activity.getResources().getDrawable(drawable.mute_1),
					activity.getResources().getDrawable(drawable.mute_3),
					activity.getResources().getDrawable(drawable.mute_2));
		}
	}
	
	// Map to hold events to be passed on to Flurry
	private static final Map<String,String> eventMap = new HashMap<String,String>();

	/**
	 * Takes alternating key and value arguments; the index advances twice per pass. For example,
	 * ("Mode", "ON") yields {Mode=ON}.
	 */
	private static void addToEventMap(String... strings) {
		eventMap.clear();
		for (int i=0;i<strings.length;i++) {
			eventMap.put(strings[i], strings[++i]);
	    }
	}

	/**
	 * Reads the position only while the activity reports playing, and otherwise uses 0. A
	 * totalDuration of -1 means unknown and hides the duration bar. The position is returned even
	 * when the UI update is skipped.
	 */
	public int updateMediaDuration(final long totalDuration, final long bufferedDuration) {
		int currPos = 0;
		if(activity.isPlaying()) {
			try {
			currPos = mediaPlayer.getCurrentPosition(); 
			} catch (Exception e) {
			}
		}
		final int playPos = currPos;
		// A position beyond the total duration is not shown
		if(totalDuration != -1 && playPos > totalDuration) 
			return playPos;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(totalDuration == -1) {
					showMediaProgress = false;
					_durationBar.setVisibility(View.GONE);
				} else {
					showMediaProgress = true;
					_durationView.setText(getReadableTimeString(totalDuration));
					// The progress bar works in milliseconds, so the duration is cast to int for
					// its maximum.
					_progressBar.setMax((int)totalDuration);
					_playPosView.setText(getReadableTimeString(playPos));
					_progressBar.setProgress(playPos);
					_progressBar.setSecondaryProgress((int)bufferedDuration);
				}
			}
		});
		return playPos;
	}

	/**
	 * Formats milliseconds as two-digit fields and drops the hour field when it is zero. For
	 * example, 3725000 ms gives 3725 s, which becomes "01:02:05", and 65000 ms becomes "01:05".
	 */
	private String getReadableTimeString(long timeInMS) {
		String fmt = "%0"+2+"d";
		long sec = (timeInMS / 1000);
		String secs  = String.format(fmt, sec % 60);
		String mins  = String.format(fmt, (sec % 3600) / 60);
		String hours = String.format(fmt, sec / 3600);
		String ret;
		if(Integer.parseInt(hours) > 0) 
			ret = hours + ":" + mins + ":" + secs;
		else
			ret = mins + ":" + secs;
		return ret;
	}

	public boolean isPausable() {
		return isPausable;
	}

	/**
	 * Turning pausable off restores the stop icons; turning it on shows play or pause icons based
	 * on the player's current state.
	 */
	public void setPausable(boolean isPausable) {
		this.isPausable = isPausable;
		if(isPausable) updatePausePlay();
		else {
			_ctrl_stop.setDrawables(activity.getResources().getDrawable(drawable.stop_1),
					activity.getResources().getDrawable(drawable.stop_3),
					activity.getResources().getDrawable(drawable.stop_2));
		}
	}

}
