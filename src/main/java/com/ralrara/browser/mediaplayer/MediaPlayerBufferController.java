package com.ralrara.browser.mediaplayer;

import com.ralrara.android.utils.ByteUtils;
import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.CommsManager;
import com.ralrara.comms.NetworkInfoUtil;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the stream once a second. It decides when there is enough buffered data to start the
 * player, reports pre-buffering progress, forwards the play position and ends playback once the
 * media is over.
 */
public class MediaPlayerBufferController implements Runnable {

  private static final String tag = MediaPlayerBufferController.class.getName();
  private static final int REFRESH_INTERVAL = 1000; // 1 sec
  private static final int MIN_BUFFER_REQUIRE_TO_START = 50000; // 50 kb
  private static final long BUFFERING_TIME_OUT_DURATION = 30000; // 30 secs
  public static final int UNKNOWN_MEDIA_DURATION = -1;

  private final int sampleTypeInvalid = 0;
  private final int sampleTypeAudio = 1;
  private final int sampleTypeMPEG4V = 2;
  private final int sampleTypeH264 = 4;
  private final int sampleTypeH264SPS = 5;
  private final int sampleTypeH264PPS = 6;
  private final int sampleTypeH264Fill = 7;
  private final int sampleTypeVideoConfig = 8;
  private final int sampleTypeAudioConfig = 9;
  private final int sampleTypeMetaDuration = 16;

  /**
   * Static, so the value set through setInterMediaPlaybackTimeOut applies to every controller.
   */
  private static long interMediaPlaybackTimeOut = 10000; // 10 secs

  public static boolean isPreBufferingEnabled = true;

  /**
   * Scratch buffers reused by every header and field read, so each value must be converted before
   * the next read.
   */
  private byte[] tempShort = new byte[2];
  private byte[] tempBytes = new byte[4];
  private byte sampleType;
  private int sampleLen;

  private TimerTask task;
  private Timer bufferingTimer;

  @SuppressWarnings("unused")
  private final int videoTrack = 0;
  @SuppressWarnings("unused")
  private final int audioTrack = 1;

  private long mediaDuration = 10000; // Total duration of media in ms
  private int mediaBitRate = 300; // in kbps
  private boolean isStarving = true; // Enough data to play ?
  private boolean hasEnoughDataToStart; // Enough data received to start ?
  private boolean hasKnownMediaDuration; // Media duration info available
  private boolean hasMediaInfo; // Is media info available
  private float videoFrameRate;
  private boolean shouldRun;
  private Thread thread;
  private int dummyBuffPercentage;

  public MediaPlayerBufferController() {
    MLog.enable(tag);
  }

  @Override
  public void run() {
    // Milliseconds spent at the end of the media with no new bytes arriving; reset as soon as
    // either changes.
    long totalDelay = 0;
    long totalStreamBytes = 0;
    long playerStartTime = 0;

    while (shouldRun && thread == Thread.currentThread()) {
      try {
        int RefreshInterval = REFRESH_INTERVAL;
        // Bytes received since the previous tick; zero means the stream has gone quiet.
        long bytesStreamed = CommsManager.totalStreamingBytes - totalStreamBytes;
        totalStreamBytes = CommsManager.totalStreamingBytes;
        int networkBitRate = NetworkInfoUtil.getDataRate();
        // Duration in ms times the bitrate shortfall in kbps gives bits; dividing by 8 gives
        // bytes. With 10000 ms, 300 kbps media and 200 kbps network, that is 10000 * 100 / 8 =
        // 125000 bytes. If the network is at least as fast as the media, the value is zero or
        // negative and the byte test below passes at once.
        long requiredBuffLength = (mediaDuration * (mediaBitRate - networkBitRate)) / 8; // in bytes
        // Five seconds of video; at 25 fps that is 125 frames.
        float requiredVideoFrames = 5 * videoFrameRate;

        // Send buffering progress info to UI until the player has been started
        if (!hasEnoughDataToStart) {

          long safeBuffSize = CommsManager.getRtspDataChannel().getSafeBufferLength();

          // Use the smaller value for required buffer length
          if (requiredBuffLength >= safeBuffSize) {
            MLog.i(tag, "Required data length = " + requiredBuffLength + " Buff safe size = "
                + safeBuffSize);
            requiredBuffLength = safeBuffSize;
          }

          // If prebuffering is disabled, no need to wait to accumulate
          // buffer before starting the media player
          if (!isPreBufferingEnabled) {
            isStarving = false;
          } else {
            // If Buffered bytes or num of video frames not enough to start,
            // media player is in starving state

            isStarving = totalStreamBytes < requiredBuffLength
                && CommsManager.totalNumOfVideoFrames < requiredVideoFrames;
          }

          // The start also waits for extractMediaInfo, so bitrate and duration are known before
          // the player is started.
          if (!isStarving && hasMediaInfo) {
            hasEnoughDataToStart = true;
            if (isPreBufferingEnabled && totalStreamBytes >= requiredBuffLength) {
              MLog.i(tag, "Starting media player as we have enough bytes");
            }

            else if (isPreBufferingEnabled
                && CommsManager.totalNumOfVideoFrames >= requiredVideoFrames) {

              MLog.i(tag, "Starting media player as we have enough frames");
            }
            CommsManager.startMediaPlayer();
            // Used only for the underflow log below.
            playerStartTime = System.currentTimeMillis();

          } else if (!hasEnoughDataToStart && requiredBuffLength > 0) {
            int preBuffPercentage = (int) ((CommsManager.totalStreamingBytes * 100) / requiredBuffLength);

            // Send progress info only if buffer percentage is available
            if (preBuffPercentage != 0) {
              CommsManager.notifyBufferingCompleted(preBuffPercentage);
            }
          }

        }

        if (MLog.getGlobalEnabled()) {

          // Display the debug message on the media player control bar
          // which displays bit rate, buffered bytes etc
          CommsManager.setMediaDebugMessage(mediaDuration + "\n Media bitrate = " + mediaBitRate
              + " Network bitrate = " + networkBitRate + " Network Type = "
              + DeviceInfoUtil.getNetworkType() + "\n Total bytes streamed = "
              + CommsManager.totalStreamingBytes + " Req bytes = " + requiredBuffLength
              + " Buff len = "
              + CommsManager.getRtspDataChannel().getAvailableDataLength());
        }

        // Update the media progress bar
        int playPos = 0;
        if (hasKnownMediaDuration) {
          playPos = CommsManager.updateMediaDuration(mediaDuration);
          long bufferedDuration = CommsManager.getRtspServer().getBufferedMediaDuration();
          if (playPos != 0) {
            // TODO - Do not make this call if play pos is not being given
            // to client
            // Update the rtsp server with current player position to do
            // seeking later
            CommsManager.getRtspServer().notifyPlayPosition(playPos);
          }
          // For that player the position is shifted by 13000 ms before the end check, so the end
          // is detected that much earlier. The server already received the unshifted value above.
          if (isHTCFroyoPlayer()) {
            playPos += 13000;
          }
          // Check if last video frame has been played
          if (playPos >= mediaDuration && bytesStreamed == 0) {
            // Check if we have already waited for configured time then
            // give up for this media
            if (totalDelay >= interMediaPlaybackTimeOut) {
              MLog.i(tag, "Video is over. ", "Play pos: " + playPos + " Total duration: "
                  + mediaDuration + " Buff duration: " + bufferedDuration);

              // Stop the media player and rtsp server
              CommsManager.onPlaybackComplete();
              // Ends the polling thread; restart() is needed to poll again.
              return;
            } else {

              // Wait some more time between video playbacks to take
              // care
              // of potential seek request
              MLog.i(tag, "Waiting for " + (interMediaPlaybackTimeOut - totalDelay)
                  + " ms before giving up");
              totalDelay += RefreshInterval;
            }
          } else {
            totalDelay = 0;
          }

        } else if (hasMediaInfo) {

          // If duration is not known at the beginning, progress bar will be
          // shown with no end time. In this case we can show current play
          // time
          playPos = CommsManager.updateMediaDuration(UNKNOWN_MEDIA_DURATION);
          if (playPos != 0)
            CommsManager.getRtspServer().notifyPlayPosition(playPos);
        }

        // Check if player has played the video without interruption
        if (MLog.getGlobalEnabled()) {
          if (playPos != 0
              && (CommsManager.getRtspDataChannel().getAvailableDataLength() == 0)) {
            // Video playback interrupted
            MLog.e(tag,
                "*** Buffer underflow after " + (System.currentTimeMillis() - playerStartTime)
                    + " ms");
          }
        }

        // stop() interrupts this sleep; the exception is swallowed and the loop then sees
        // shouldRun false and exits.
        Thread.sleep(RefreshInterval);

      } catch (InterruptedException e) {
        // Ignore and keep polling while the controller is running
      } catch (Exception e) {
        MLog.e(tag, "Exception in buffer controller: ", e);
        try {
          Thread.sleep(REFRESH_INTERVAL);
        } catch (InterruptedException ie) {
          // Loop condition decides whether to continue
        }
      }

    }

  }

  /**
   * Stops the current poll and timer, restores the defaults used before media info arrives, then
   * polls on a fresh thread.
   */
  public void restart() {
    stop();

    // Reset all the variables and active buffering
    shouldRun = true;
    isStarving = true;
    hasMediaInfo = false;
    hasKnownMediaDuration = false;
    hasEnoughDataToStart = false;
    mediaBitRate = 300;
    mediaDuration = 10000;
    videoFrameRate = 0;
    dummyBuffPercentage = 0;

    thread = new Thread(this);
    thread.setDaemon(false);
    thread.start();
  }

  public void stop() {
    stopBufferingTimer();
    shouldRun = false;
    // Cleared so a buffering timer that still fires finds nothing to do.
    isStarving = false;
    if ((thread != null) && thread.isAlive()) {
      thread.interrupt();
    }
  }

  /**
   * One-shot check after 30 s. If still starving, it starts the player when at least 50000 bytes
   * are buffered; otherwise it reports a buffering timeout.
   */
  public void startBufferingTimer() {
    stopBufferingTimer();
    hasEnoughDataToStart = false;
    // A new Timer is created each time, because a cancelled java.util.Timer cannot schedule again.
    bufferingTimer = new Timer();
    task = new TimerTask() {

      @Override
      public void run() {
        if (isStarving) {
          if ((CommsManager.getRtspDataChannel() != null)
              && (CommsManager.getRtspDataChannel().getAvailableDataLength() >= MIN_BUFFER_REQUIRE_TO_START)) {
            hasEnoughDataToStart = true;
            MLog.e(tag, "N/w bandwidth is low but enough data to start");
            CommsManager.startMediaPlayer();
          } else {

            // There is no data to play. Show error message
            CommsManager.onBufferingTimeOut();
          }
        }
      }
    };
    bufferingTimer.schedule(task, BUFFERING_TIME_OUT_DURATION);
  }

  public void stopBufferingTimer() {
    if (bufferingTimer != null)
      bufferingTimer.cancel();
  }

  public boolean isStarving() {
    return isStarving;
  }

  public boolean hasEnoughDataToStartPlayer() {
    return hasEnoughDataToStart;
  }

  /**
   * Runs only until media info has been taken once per restart. If parsing throws, hasMediaInfo
   * stays false and the next call tries again.
   */
  public void extractMediaInfo(byte[] data) {
    if (!hasMediaInfo) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      try {
        if (in.available() != -1) {
          getSampleTypeAndLength(in);
          // Config samples (SPS, PPS, video and audio config) may come in any order before the
          // optional duration sample.
          while (sampleType == sampleTypeH264SPS || sampleType == sampleTypeH264PPS
              || sampleType == sampleTypeVideoConfig || sampleType == sampleTypeAudioConfig) {
            readMetaSample(in);
            getSampleTypeAndLength(in);
          }

          if (sampleType == sampleTypeMetaDuration) {
            // Duration sample body: 4-byte big-endian duration in ms, then 4 bytes of version.
            in.read(tempBytes);
            mediaDuration = ByteUtils.toBEInt(tempBytes);
            in.read(tempBytes); // version
            MLog.i(tag, "Media duration = ", mediaDuration);
            hasKnownMediaDuration = true;
            // Pausing is enabled only when the duration is known.
            CommsManager.setPauseEnable(true);
          } else {
            MLog.i(tag, "Media duration = Unknown");
          }

          hasMediaInfo = true;
        }
      } catch (Exception e) {
        MLog.e(tag, "Exception in extracting media info: ", e);
      }
    }
  }

  private void readMetaSample(DataInputStream in) throws Exception {
    if (sampleType == sampleTypeH264SPS) {
      // Rejects a negative length or one longer than the remaining bytes before allocating the
      // array.
      checkSampleLength(in);
      byte[] h264SPS = new byte[sampleLen];
      in.read(h264SPS, 0, sampleLen);
    } else if (sampleType == sampleTypeH264PPS) {
      checkSampleLength(in);
      byte[] h264PPS = new byte[sampleLen];
      in.read(h264PPS, 0, sampleLen);
    } else if (sampleType == sampleTypeVideoConfig) {
      // Video config body is 14 bytes: frame rate numerator and denominator (4 each), width,
      // height and bitrate (2 each).
      int videoFrameRateNum = (int) GetUInt32FromStream(in);
      int videoFrameRateDen = (int) GetUInt32FromStream(in);
      GetUInt16FromStream(in); // video width
      GetUInt16FromStream(in); // video height
      int videoBitrate = GetUInt16FromStream(in);
      // For example, a coded bitrate of 400 gives 500.
      mediaBitRate = (int) (videoBitrate * 1.25);
      MLog.i(tag, "Media bitrate = ", mediaBitRate);

      // Integer division, so 30000 / 1001 yields 29.
      videoFrameRate = videoFrameRateNum / videoFrameRateDen;
      MLog.i(tag, "Video Framerate = ", videoFrameRate);
    } else if (sampleType == sampleTypeAudioConfig) {
      // Audio config body is 7 bytes: 4, 2 and 1. The fields are read only to move past them.
      int metaValue = (int) GetUInt32FromStream(in);
      int metaBitRate = GetUInt16FromStream(in); // Bitrate(kbps)
      byte metaFlags = (byte) (in.read() & 0xFF);
    } else {
      // Any other type aborts extraction, leaving the media info unset.
      throw new Exception("Error processing meta data. Invalid type" + sampleType); // Invalid
      // media
    }
  }

  /**
   * Reads the 11-byte sample header: type (1), PTS (2), time scale (4) and signed length (4), all
   * big-endian.
   */
  public void getSampleTypeAndLength(DataInputStream in) throws Exception {
    // At end of data read() returns -1, which becomes type -1, so the config loop stops.
    sampleType = (byte) (in.read() & 0xFF);

    if (sampleType == sampleTypeAudio) {
    }

    in.read(tempShort);
    int samplePTS = ByteUtils.toBEUShort(tempShort);

    in.read(tempBytes);
    ByteUtils.toBEUInt(tempBytes); // sample time scale

    in.read(tempBytes);
    sampleLen = ByteUtils.toBEInt(tempBytes);
  }

  private void checkSampleLength(DataInputStream in) throws Exception {
    if (sampleLen < 0 || sampleLen > in.available()) {
      throw new Exception("Error processing meta data. Invalid length" + sampleLen);
    }
  }

  private long GetUInt32FromStream(DataInputStream in) throws Exception {
    in.read(tempBytes);
    return ByteUtils.toBEUInt(tempBytes);
  }

  private int GetUInt16FromStream(DataInputStream in) throws Exception {
    in.read(tempShort);
    return ByteUtils.toBEUShort(tempShort);
  }

  public static long getInterMediaPlaybackTimeOut() {
    return interMediaPlaybackTimeOut;
  }

  public static void setInterMediaPlaybackTimeOut(long interMediaPlaybackTimeOut) {
    MediaPlayerBufferController.interMediaPlaybackTimeOut = interMediaPlaybackTimeOut;
  }

  private boolean isHTCFroyoPlayer() {
    // Check the user agent of media player and disallow seeking for certain
    // HTC devices running android 2.2 build
    // To do this, we will compare the user agent with generic known value.
    // E.g.
    // "HTC Streaming Player/2.3-A30.6.99.5-CL69152 release-keys CL69152 Mozilla/5.0 (Linux; U; Android 2.2; en-us)"
    // is an example of a user agent for which seek should not be enabled.

    String clientUserAgent = CommsManager.getRtspServer().getPlayerUserAgent().toLowerCase();

    return (clientUserAgent.contains("htc streaming player") && clientUserAgent.contains("2.2"));
  }
}
