/*
 * Shows a video on its own surface and plays it while the view has focus. The surface callback
 * builds a MediaPlayer and binds it to the surface when the surface is created, then releases it
 * and clears both state flags when the surface is destroyed. start() loads and prepares the path
 * given by setVideoPath on first use, then plays once the prepared callback has run. The focus
 * listener calls start() when the view gains focus and pause() when it loses focus.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ralrara.browser.utils.MLog;

import java.io.IOException;

public class ThumbnailVideo extends SurfaceView {

	static final String tag = ThumbnailVideo.class.getName();
	/**
	 * Null until the surface has been created and again after it is destroyed; start(), pause()
	 * and the focus listener check it before any use.
	 */
	MediaPlayer mediaPlayer;
	String videoPath;
	private boolean isAttached;
	/**
	 * Set only after the source is loaded and prepare() returns without error; while it is false,
	 * each start() tries loading again.
	 */
	private boolean mIsInitialized;
	/**
	 * Set only by the prepared callback; until then start() and pause() leave playback untouched.
	 */
	private boolean mIsPrepared;

    public ThumbnailVideo(Context context) {
        super(context);
        init();
    }

    public ThumbnailVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ThumbnailVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
	private void createPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
    
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mIsPrepared = true;
			}
		});
	}
	
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn only once surfaceCreated has run.
        if (isAttached) {
            super.dispatchDraw(canvas);
        }
    }
    
    private void init() {
    	
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(new SurfaceCallBackHandler());
    	setOnFocusChangeListener(focusChangeListener);
    }
    
    private class SurfaceCallBackHandler implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                int h) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                isAttached = true;
                createPlayer();
                mediaPlayer.setDisplay(holder);        
            } catch (Exception e)
            {
                // If creation or binding fails, the error is only logged, so the player may exist
                // without being attached to the surface.
                MLog.e(tag, "Exception in creating player:", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
	        if (mediaPlayer != null) {
	       	 	mediaPlayer.release();
	       	 	// The released player can't be reused; a new one is set up when the surface comes back
	       	 	mediaPlayer = null;
	       	 	mIsInitialized = false;
	       	 	mIsPrepared = false;
	        }
        }

    }
  
    public void setVideoPath(String path) {
    	videoPath = path;
    }
    
    private void initMediaPlayer() {

        try {
			// Back to idle, so a retry after a failed attempt can set the source again.
			mediaPlayer.reset();
			mediaPlayer.setDisplay(getHolder());
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
			// prepare() blocks until the file is ready. Any failure is logged and leaves
			// mIsInitialized false, so the next start() begins again from reset().
			mediaPlayer.prepare();
			mIsInitialized = true;
		} catch (IllegalArgumentException e) {
			MLog.e(tag, "Exception in initializing player:" + e);
		} catch (SecurityException e) {
			MLog.e(tag, "Exception in initializing player:" + e);
		} catch (IllegalStateException e) {
			MLog.e(tag, "Exception in initializing player:" + e);
		} catch (IOException e) {
			MLog.e(tag, "Exception in initializing player:" + e);
		} catch (Exception e) {
			MLog.e(tag, "Exception in initializing player:" + e);
		} 

    }
    
    public void start() {
    	if ((mediaPlayer != null) && (!mIsInitialized)) {
			initMediaPlayer();
    	}
    	// If the prepared callback has not run yet, nothing plays, so an early start() may only
    	// load the video.
    	if (mediaPlayer != null && mIsPrepared) {
			mediaPlayer.start();
    	}
    }
    
    public void pause() {
		// Checking isPlaying() means pause() is called only on a player that is actually playing.
		if (mediaPlayer != null && mIsPrepared && mediaPlayer.isPlaying()) {
        	mediaPlayer.pause();
		}
    }
    
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
            // With no player there is no surface yet, so focus changes that arrive before
            // surfaceCreated are ignored.
            if (mediaPlayer != null) {
			    if (hasFocus) {
				    start();
			    } else {
			    	pause();
			    }
            }
	    }
    };
}
