/*
 * Wraps one Android MediaPlayer in a lazily created shared instance and routes its callbacks to a
 * MediaPlayerEventListener and a VideoController. The player object is built when the display
 * surface is first created (or again by resetMediaPlayer). startMediaPlayer gives it the stored
 * URL and prepares it asynchronously, and stopMediaPlayer, cleanUp or resetMediaPlayer tear it
 * down. The flags isPlayerStarted and mIsPrepared track that lifecycle: start, pause, touch,
 * trackball and most key handling act only after onPrepared has fired. setVideoController,
 * setMediaPlayerEventListener and setUrl need to be called before the surface appears or playback
 * starts, because createPlayer and most callbacks use them without null checks.
 */
package com.ralrara.browser.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ralrara.browser.utils.MLog;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.io.IOException;

public class MediaPlayerController {

  private static final String tag = MediaPlayerController.class.getName();
  private static MediaPlayerController instance;
  private boolean mIsPrepared;
  private boolean isPlayerStarted;
  private boolean isPlayerPaused;
  private MediaPlayerEventListener mediaPlayerEventListener;
  private VideoController videoController;
  private MediaPlayer mediaPlayer;
  private String _mediaUrl;

  private SurfaceHolder surfaceHolder;
  private long mediaDuration;

  private MediaPlayerController() {
    MLog.enable(tag);
  }

  /**
   * Creates the instance on the first call; every later call returns that same object.
   */
  public static MediaPlayerController getInstance() {
    if (instance == null) {
      instance = new MediaPlayerController();
    }

    return instance;
  }

  public void setUrl(String url) {
    _mediaUrl = url;
  }

  public String getPageUrl() {
    return videoController.getUrl();
  }

  public void setMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener) {
    this.mediaPlayerEventListener = mediaPlayerEventListener;
  }

  public void setVideoController(final VideoController videoController) {
    this.videoController = videoController;
  }

  public VideoController getVideoController() {
    return videoController;
  }

  /**
   * Replaces the mediaPlayer reference without releasing any earlier player, so a caller holding
   * an old player releases it first, as resetMediaPlayer does.
   */
  private void createPlayer() {
    mediaPlayer = new MediaPlayer();
    videoController.setMediaPlayer(mediaPlayer);
    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

      @Override
      public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mediaPlayerEventListener.onBufferingUpdate(mp, percent);
      }

    });

    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        if (videoController != null) {
          videoController.hide();
        }
        return mediaPlayerEventListener.onError(mp, what, extra);
      }
    });

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      @Override
      public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        // The duration is read here because it is only meaningful once preparation has finished;
        // it becomes the base for updateMediaDuration(int).
        mediaDuration = (long) mp.getDuration();
        mediaPlayerEventListener.onPrepared(mp);

        // On the device model named here, controls are neither enabled nor shown automatically; on
        // other models they appear as soon as the stream is prepared.
        if ((videoController != null)
            && !(DeviceInfoUtil.getDeviceModelName().equalsIgnoreCase("MB860"))) {
          videoController.setEnabled(true);
          videoController.show();
        }
      }
    });

    mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

      @Override
      public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoController.setOriginalVideoSize(width, height);
        videoController.resizeVideoToFullScreen();
        MLog.i(tag, "Video size:", width, height);
      }
    });

    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer mp) {
        mediaPlayerEventListener.onVideoComplete();
      }
    });

    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
          case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            MLog.i(tag, "Media Info: video is lagging", extra);
            break;
          case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
            MLog.i(tag, "Media Info: Bad Interleaving", extra);
            break;
          case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            MLog.i(tag, "Media Info: Stream is not seekable", extra);
            break;
          case MediaPlayer.MEDIA_INFO_UNKNOWN:
            MLog.i(tag, "Media Info: Unknown", extra);
            break;
          default:
            MLog.i(tag, "Media Info:", what, extra);
            break;
        }
        // Returning true reports every info code as handled, although each one is only logged.
        return true;
      }
    });

  }

  /**
   * The calls follow MediaPlayer's required order: data source first, then configuration, then
   * prepareAsync, whose completion arrives later in onPrepared. If any step throws, the flags
   * below are skipped, so isPlayerStarted stays false and a later startMediaPlayer retries.
   */
  private void initPlayer() {
    try {
      mediaPlayer.setDataSource(_mediaUrl);
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setScreenOnWhilePlaying(true);
      mediaPlayer.prepareAsync();

      isPlayerStarted = true;
      isPlayerPaused = false;

    } catch (IllegalArgumentException e) {
      MLog.e(tag, "Exception in initializing player:" + e);
    } catch (SecurityException e) {
      MLog.e(tag, "Exception in initializing player:" + e);
    } catch (IllegalStateException e) {
      MLog.e(tag, "Exception in initializing player:" + e);
    } catch (IOException e) {
      MLog.e(tag, "Exception in initializing player:" + e);
    }

    catch (Exception e) {
      MLog.e(tag, "Exception in initializing player:" + e);
    }

  }

  public void startMediaPlayer() {
    // The guard keeps a repeated call during preparation or playback from setting a data source on
    // a player that already has one.
    if (!isPlayerStarted) {
      initPlayer();
    }
  }

  public void stopMediaPlayer() {

    if (isPlayerStarted) {
      stopPlayer();
      isPlayerStarted = false;
      mIsPrepared = false;
    }

    // The listener hears onPlayerStop even when no playback had been started.
    mediaPlayerEventListener.onPlayerStop();
  }

  /**
   * Stop applies only while playing; the player is always reset so it can be initialized again.
   */
  private void stopPlayer() {

    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      // reset returns the player to its idle state, which lets initPlayer set a data source on it
      // again.
      mediaPlayer.reset();
    }
  }

  public void setSurfaceHolder(SurfaceHolder surfaceHolder) {

    this.surfaceHolder = surfaceHolder;
    // Push-buffer surfaces are what MediaPlayer renders into on older Android releases.
    this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    this.surfaceHolder.addCallback(new SurfaceCallBackHandler());

  }

  private class SurfaceCallBackHandler implements SurfaceHolder.Callback {

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

      // Controls reappear after a surface change only once the stream is prepared.
      if ((mediaPlayer != null) && mIsPrepared && (videoController != null)) {
        videoController.show();
      }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

      try {
        // A player is created on the first surface creation only; later surfaces reuse it and just
        // rebind the display.
        if (mediaPlayer == null) {
          createPlayer();
        }

        mediaPlayer.setDisplay(holder);
      } catch (Exception e) {
        MLog.e(tag, "Exception in creating player:", e);
      }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

      if (videoController != null) {
        videoController.hide();
      }
    }

  }

  public void cleanUp() {
    if (mediaPlayer != null) {
      // stopMediaPlayer runs first so that the listener is notified before the native resources
      // are released; nulling the field lets surfaceCreated build a new player.
      stopMediaPlayer();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    isPlayerStarted = false;
    mIsPrepared = false;
  }

  /**
   * Releases the old player and immediately builds a new one bound to the last surface holder;
   * unlike stopMediaPlayer, it does not notify the listener.
   */
  public void resetMediaPlayer() {
    if (mediaPlayer != null) {
      if (isPlayerStarted) {
        stopPlayer();
        isPlayerStarted = false;
      }

      mediaPlayer.release();
    }

    isPlayerStarted = false;
    mIsPrepared = false;

    createPlayer();
    mediaPlayer.setDisplay(surfaceHolder);
  }

  public boolean isPlayerStarted() {
    return isPlayerStarted;
  }

  public void showErrorMessage(String message) {
    mediaPlayerEventListener.showErrorMessage(message);
  }

  public boolean onTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      if (mIsPrepared && (mediaPlayer != null) && (videoController != null)) {
        if (!videoController.isShowing()) {
          videoController.show();
        } else {
          videoController.hide();
        }
      }
    }
    // Returning false leaves the touch event unconsumed for other handlers.
    return false;
  }

  public boolean onTrackballEvent(MotionEvent ev) {
    if (mIsPrepared && (mediaPlayer != null) && (videoController != null)) {
      videoController.show();
    }
    return false;
  }

  /**
   * Returns true when the key was consumed. Back always falls through to the caller. Volume keys
   * are handled even before preparation, but they require a videoController. Other keys act only
   * once the stream is prepared.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean isKeyCodeSupported = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      isKeyCodeSupported = false;
    } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || 
               (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      videoController.showVolumeUI();
      videoController.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
    } else if (mIsPrepared && (mediaPlayer != null) && (videoController != null)) {
      if (keyCode == KeyEvent.KEYCODE_MENU) {
        videoController.show();
      } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
          || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

        if (mediaPlayer.isPlaying()) {
          pause();
        } else {
          start();
        }
      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
        stopMediaPlayer();
      } else
        isKeyCodeSupported = false;
    } else {
      isKeyCodeSupported = false;

    }
    return isKeyCodeSupported;
  }

  public void start() {

    if ((mediaPlayer != null) && mIsPrepared) {

      if (!mediaPlayer.isPlaying()) {
        mediaPlayer.start();
        isPlayerPaused = false;
      }
    }
  }

  public void pause() {
    if ((mediaPlayer != null) && mIsPrepared) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        isPlayerPaused = true;
        // Controls are shown after a pause so the user can resume.
        videoController.show();
      }
    }
  }

  public void showBufferingCompleted(int percentage) {
    mediaPlayerEventListener.onBufferingUpdate(percentage);
  }

  /**
   * Stores the total duration so that percentage-based updates can scale it, and returns whatever
   * position the video controller reports.
   */
  public int updateMediaDuration(long totalDuration, long bufferedDuration) {

    mediaDuration = totalDuration;
    return videoController.updateMediaDuration(totalDuration, bufferedDuration);
  }

  /**
   * Converts a buffer percentage to milliseconds: for example, mediaDuration 60000 and
   * buffPercentage 25 give 15000. Before preparation nothing happens, and any exception from the
   * controller is swallowed.
   */
  public void updateMediaDuration(int buffPercentage) {
    try {
      if (mIsPrepared) {
        long bufferedDuration = (mediaDuration * buffPercentage) / 100;
        updateMediaDuration(mediaDuration, bufferedDuration);
      }
    } catch (Exception e) {
      // Ignore
    }
  }
  
  public void setPauseEnable(boolean flag) {
    videoController.setPausable(flag);
  }

  public boolean isPlayerPaused() {
    return isPlayerPaused;
  }

  public void notifyPlaybackCompleted() {
    mediaPlayerEventListener.onVideoComplete();
  }

  public void setBufferingProgressText(String progressText) {
    mediaPlayerEventListener.setBufferingProgressText(progressText);
  }
  
  public boolean isBuffering() {
    return mediaPlayerEventListener.isBuffering();
  }
}
