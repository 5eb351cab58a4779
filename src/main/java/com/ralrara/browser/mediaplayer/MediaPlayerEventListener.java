/*
 * Callbacks the player controller forwards to: MediaPlayer events, error and stop notices,
 * buffering progress as a percentage or text, and a query about whether buffering is in progress.
 */
package com.ralrara.browser.mediaplayer;

import android.media.MediaPlayer;

public interface MediaPlayerEventListener {

  
  public boolean onError(MediaPlayer mp, int what, int extra);
  
  public void onBufferingUpdate(MediaPlayer mp, int percent);
  
  public void onPrepared(MediaPlayer mp);
  
  public void onVideoComplete();

  public void showErrorMessage(String message);
  
  public void onPlayerStop();
  
  public void setBufferingProgressText(String progressText); 
  
  public void onBufferingUpdate(int totalPercentage);
  
  public boolean isBuffering();

}
