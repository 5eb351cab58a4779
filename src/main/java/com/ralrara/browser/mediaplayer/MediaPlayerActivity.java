/*
 * Full-screen video activity that sends the requested URL to a comms service and points the shared
 * player at a fixed loopback RTSP endpoint instead. onCreate wires MediaPlayerController to this
 * listener and the surface. onResume then runs init and shows a buffering dialog, and player
 * callbacks move that dialog's progress forward. Pre-buffering fills the lower half of the bar and
 * native buffering the upper half; a separate spinner dialog covers rebuffering once playback
 * runs. Pausing, destroying or cancelling a dialog all go through exitFromStreamingMode, which a
 * flag limits to one run per instance.
 */
package com.ralrara.browser.mediaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrara.application.ResourceManager;
import com.ralrara.browser.core.BaseActivity;
import com.ralrara.browser.extension.DLImageView;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.SessionManager;
import com.ralrara.comms.client.CommsServiceAdaptor;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.util.List;

/**
 * Receives the MediaPlayerEventListener callbacks from the shared MediaPlayerController and turns
 * them into dialog, analytics and comms-service updates.
 */
public class MediaPlayerActivity extends BaseActivity implements
        MediaPlayerEventListener {

    private View _mainView;
    private SurfaceView _playerView;
    private MediaPlayerController mediaPlayerController;

    private Dialog statusDialog;
    private TextView progressVal, dialogTitle;
    private ProgressBar progressBar;
    private ProgressDialog rebufferingDialog;

    private static final String TAG = MediaPlayerActivity.class.getName();

    private VideoController videoController;

    /**
     * One-shot guard for exitFromStreamingMode, which onPause, onDestroy and both dialog cancel
     * listeners can each call.
     */
    private boolean isDestroyed = false;

    private static final String INTENT_EXTRA_THUMBNAIL = "thumbnail_url";
    private static final String INTENT_EXTRA_TITLE = "title";
    private static final String INTENT_EXTRA_DESCRIPTION = "description";
    private static final String INTENT_EXTRA_TYPE = "type";
    private static final String TYPE_RELATED = "related";
    private static final String TYPE_MISSING = "missing";

    /**
     * The player always streams from this local address; the real media URL only goes to
     * CommsServiceAdaptor.
     */
    private static final String MEDIA_URL = "rtsp://127.0.0.1:9554/trailer.avi";

    /**
     * True only when this activity switched Wi-Fi on itself, so cancelDialog and onDestroy turn it
     * off again only in that case.
     */
    private boolean wifiTurnedOn;
    private WifiManager wifiManager;
    /**
     * Makes CommsServiceAdaptor.onBufferingStarted fire once per buffering run; it is reset after
     * completion or cancellation.
     */
    private boolean isBufferingStarted;

    /**
     * Start time for the time-to-start measurement in cancelDialog, taken in onResume after the
     * status dialog appears.
     */
    private long timestamp;

    /**
     * Set only when the status dialog is dismissed after a successful start, and never cleared
     * afterwards.
     */
    private boolean isPlaying;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.enable(TAG);
        initLayout();

        setContentView(_mainView);
        setKeepScreenOn(true);
        // Listener, surface and video controller are attached here, before onResume's init gives
        // the controller its URL.
        mediaPlayerController =  MediaPlayerController.getInstance();
        mediaPlayerController.setMediaPlayerEventListener(this);
        mediaPlayerController.setSurfaceHolder(_playerView.getHolder());
        mediaPlayerController.setVideoController(videoController);

        // On this device, turn wifi on and disable all configured networks
        if (Build.MODEL.equalsIgnoreCase("PC36100")
                && DeviceInfoUtil.getOsVersionNumber() > 7) {
            wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            boolean isEnabled = wifiManager.isWifiEnabled();
            if (!isEnabled) {

                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                // Set before Wi-Fi is enabled, so teardown can undo the change even if it fails.
                wifiTurnedOn = true;

                // Runs on each matching broadcast. Once the state reads enabled, it disables every
                // configured network, leaving the radio on without joining saved networks.
                BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        MLog.i(TAG, "Got intent: ", intent, " Wifi State = ",
                                wifiManager.getWifiState());
                        if (wifiManager.getWifiState()
                                == wifiManager.WIFI_STATE_ENABLED) {
                            List<WifiConfiguration> list = wifiManager
                                    .getConfiguredNetworks();
                            for (WifiConfiguration wifiConfiguration : list) {
                                MLog.i(TAG, "Disabling active n/w: ",
                                        wifiConfiguration);
                                wifiManager
                                        .disableNetwork(wifiConfiguration.networkId);
                            }
                            MLog.i(TAG, "Active wifi connection: ",
                                    wifiManager.getConnectionInfo());
                        }
                    }
                };
                registerReceiver(wifiReceiver, filter);
                // Enabling the radio produces the WIFI_STATE_CHANGED broadcasts the receiver above
                // reacts to.
                wifiManager.setWifiEnabled(true);
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-attaches the already inflated view rather than inflating a new one, so the surface
        // and VideoController keep their references.
        setContentView(_mainView);
    }

    /**
     * Missing title or description extras reach VideoController as null. Video size defaults to
     * 320x240, and client info stays empty unless SessionManager is enabled.
     */
    public void init(Intent intent) {
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        videoController.setTitle(title);
        String description = intent.getStringExtra("description");
        videoController.setInfo(description);
        videoController.setUrl(url);
        MLog.i(TAG, "Url=" + url);
        FlurryHelper.logEvent("MEDIA_LAUNCH");
        Uri uri = Uri.parse(url);
        MLog.i(TAG, "Host=" + uri.getHost());

        String urlMetaData = intent.getStringExtra("json");
        String phoneInfo = "";
        if (SessionManager.isEnable()) {
            phoneInfo = SessionManager.getInstance().getClientInfo().toString();
        }

        int videoWidth = intent.getIntExtra("videoWidth", 320);
        int videoHeight = intent.getIntExtra("videoHeight", 240);

        // The player gets the loopback endpoint, while the original URL, JSON metadata, client
        // info and size go to the comms service below.
        mediaPlayerController.setUrl(MEDIA_URL);

        CommsServiceAdaptor.sendEnterIntoStreamingCommand(url, urlMetaData,
                phoneInfo, videoWidth, videoHeight);
    }

    private void initLayout() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature must come before any content is set, which is why onCreate calls
        // initLayout before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        _mainView = getLayoutInflater().inflate(
                ResourceMappings.layout.mplayer_main, null);

        videoController = new VideoController(this, _mainView);
        _playerView = (SurfaceView) _mainView
                .findViewById(ResourceMappings.id.mplayer_mplayer);

        // Touches on the video surface go to the controller, whose return value decides whether
        // the event is consumed.
        _playerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mediaPlayerController.onTouchEvent(event);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        // Each resume rebuilds the stream request and a fresh status dialog.
        init(intent);
        showStatusDialog();
        timestamp = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground ends streaming and closes the activity, so playback does not
        // continue in the background.
        exitFromStreamingMode();
        finish();
    }

    @Override
    protected void onDestroy() {
        // If onPause already ran, this call does nothing because isDestroyed is already set.
        exitFromStreamingMode();
        if (wifiTurnedOn && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        super.onDestroy();
    }

    /**
     * The synchronized check-and-set lets the exit command and cleanup happen once.
     * cancelDialog(true) counts this as a failure, so no start-time event is logged.
     */
    private synchronized void exitFromStreamingMode() {
        if (!isDestroyed) {
            isDestroyed = true;
            CommsServiceAdaptor
                    .sendExitFromStreamingCommand(CommsServiceAdaptor
                            .getStreamingErrorCode());
            mediaPlayerController.cleanUp();
            cancelDialog(true);
        }
    }

    /**
     * Builds the initial buffering dialog in indeterminate mode with the percentage hidden; the
     * first setBufferingStatus call switches it to determinate. Cancelling it ends streaming and
     * clears the buffering flag.
     */
    public void showStatusDialog() {
        statusDialog = new Dialog(MediaPlayerActivity.this);
        statusDialog.getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(
                ResourceMappings.layout.mbuffering_dialog, null);

        dialogTitle = (TextView) contentView
                .findViewById(ResourceMappings.id.title);
        getIntent().getStringExtra(INTENT_EXTRA_TYPE);
        dialogTitle.setText("Loading video...");

        TextView videoTitle = (TextView) contentView
                .findViewById(ResourceMappings.id.videoTitle);
        String videoTitleString = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
        // Quotes are added only when a title extra exists; otherwise the layout's default text
        // stays.
        if (videoTitleString != null)
            videoTitle.setText("\"" + videoTitleString + "\"");

        DLImageView thumbnail = (DLImageView) contentView
                .findViewById(ResourceMappings.id.thumbnailImg);
        // The thumbnail is fetched with caching turned off.
        thumbnail.setUseCache(false);
        thumbnail.setURL(getIntent().getStringExtra(INTENT_EXTRA_THUMBNAIL));

        progressVal = (TextView) contentView
                .findViewById(ResourceMappings.id.progressVal);

        progressBar = (ProgressBar) contentView
                .findViewById(ResourceMappings.id.ProgressBar);
        progressBar.setIndeterminate(true);
        progressVal.setVisibility(View.INVISIBLE);

        statusDialog.setContentView(contentView);
        statusDialog.setCancelable(true);
        statusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                FlurryHelper.logEvent("MEDIA_BUFFERING_CANCELLED");
                exitFromStreamingMode();
                isBufferingStarted = false;
            }
        });
        statusDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only key-down volume presses are consumed and applied to the music stream with
                // the system volume UI. All other keys, and key-up events, return false and get
                // default handling.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
                        AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audiomanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        return true;
                    }
                    else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
                        AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audiomanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                        return true;
                    }
                }
                return false;
            }
        });
        statusDialog.show();
    }

    /**
     * Spinner dialog for rebuffering during playback, with a max of 100 so it accepts raw
     * percentages. onBufferingUpdate creates it only while the field is null, and cancelDialog
     * resets the field to null.
     */
    public void showReBufferingDialog() {
        rebufferingDialog = new ProgressDialog(this);
        rebufferingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        rebufferingDialog.setTitle("Please wait");
        rebufferingDialog.setMessage("Buffering video...");
        rebufferingDialog.setCancelable(true);
        rebufferingDialog.setMax(100);
        rebufferingDialog.setIndeterminate(false);
        rebufferingDialog.show();
        rebufferingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                FlurryHelper.logEvent("MEDIA_BUFFERING_CANCELLED");
                exitFromStreamingMode();
            }
        });
    }

    /**
     * The status-dialog bar only moves forward: at 60, a call with 55 is ignored and a call with
     * 70 sets 70 and shows "70%". The rebuffering dialog takes any value. If neither dialog is
     * showing, the call does nothing.
     */
    public void setBufferingStatus(int percentage) {
        if (statusDialog.isShowing()) {
            int prevProgress = progressBar.getProgress();
            if (prevProgress <= percentage) {
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                    progressVal.setVisibility(View.VISIBLE);
                    dialogTitle.setText("Buffering video...");
                }
                progressBar.setProgress(percentage);
                progressVal.setText(percentage + "%");
            }
        } else if (rebufferingDialog != null && rebufferingDialog.isShowing()) {
            rebufferingDialog.setProgress(percentage);
            rebufferingDialog.setMessage("Buffering completed " + percentage
                    + "%");
        }

    }

    /**
     * With isFail false, playback is marked as started and one timing bucket is logged, with
     * inclusive bounds (8500 ms falls in 7–10 s, exactly 10000 ms still counts as 7–10). Wi-Fi
     * enabled by this activity is switched off once the status dialog closes.
     */
    public void cancelDialog(boolean isFail) {
        if (statusDialog.isShowing()) {
            statusDialog.dismiss();
            if (!isFail) {
                isPlaying = true;
                long timeToStartVideo = System.currentTimeMillis()-timestamp;
                if(timeToStartVideo <= 7000){
                    FlurryHelper.logEvent("VIDEO_STARTS_WITHIN_7_SEC");
                }else if(timeToStartVideo <= 10000){
                    FlurryHelper.logEvent("VIDEO_STARTS_BET_7_TO_10_SEC");
                }else if(timeToStartVideo <= 14000){
                    FlurryHelper.logEvent("VIDEO_STARTS_BET_10_TO_14_SEC");
                }else{
                    FlurryHelper.logEvent("VIDEO_STARTS_AFTER_14_SEC");
                }
            }
            if (wifiTurnedOn && wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        } else if (rebufferingDialog != null && rebufferingDialog.isShowing()) {
            rebufferingDialog.dismiss();
            // Clearing the field lets the next rebuffering episode create a new dialog.
            rebufferingDialog = null;
        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        MLog.i(TAG, "Native Buffering completed:" + percent);
         String model = DeviceInfoUtil.getDeviceModelName();

        if (!statusDialog.isShowing() && mp.isPlaying()) {
            // means we already playing, but some rebuffering happens, show
            // another progress bar
            if (rebufferingDialog == null) {
                showReBufferingDialog();
            }

        }
        if (rebufferingDialog != null && rebufferingDialog.isShowing()) {
            setBufferingStatus(percent);
        } else {
            if(model.equalsIgnoreCase("MB860")){
                percent = mp.getCurrentPosition();

            }
            setBufferingStatus(percent / 2 + 50);
        }
        // The first update of a buffering run reports the start to the comms service.
        if(!isBufferingStarted) {
            isBufferingStarted = true;
            CommsServiceAdaptor.onBufferingStarted();
        }
        if(percent == 100 || (model.equalsIgnoreCase("MB860") && mp.getCurrentPosition() > 100 && isBufferingStarted) ){
            cancelDialog(false);
            isBufferingStarted = false;
            CommsServiceAdaptor.onBufferingCompleted();
            if(model.equalsIgnoreCase("MB860")){
                videoController.show();
            }
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setBufferingStatus(percent / 2);
            }
        });

        MLog.i(TAG, "Pre Buffering completed:" + percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        MLog.e(TAG, "Error while playing media:" + what + ":" + extra);
        if(!mp.isPlaying()){
            FlurryHelper.logError("MEDIAPLAYER_ERROR", "what="+what+" : extra="+extra, TAG);
            CommsServiceAdaptor.notifyPlayerError(what, extra);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == 48) {
                        AlertDialog ad = new AlertDialog.Builder(MediaPlayerActivity.this)
                                .setTitle("Error")
                                .setMessage("Oops, seems like you do not have adequate network bandwidth to stream video.")
                                .create();
                        ad.setCancelable(true);
                        ad.setCanceledOnTouchOutside(true);
                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        ad.show();
                    } else {
                        Toast.makeText(MediaPlayerActivity.this,
                                "Media Error: " + what + " : " + extra, Toast.LENGTH_LONG)
                                .show();
                        finish();
                    }
                }
            });
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int apiVersion = DeviceInfoUtil.getOsVersionNumber();
        String model = Build.MODEL;
        if ((model.equalsIgnoreCase("X10i") || apiVersion > 8)
        		&& statusDialog.isShowing()) {
            setBufferingStatus(100);
            mp.start();
        	Thread th = new Thread()  {
                @Override
                public void run() {
                    cancelDialog(false);
                    isBufferingStarted = false;
                    CommsServiceAdaptor.onBufferingCompleted();
                }
            };
            th.start();
        }
        mp.start();
    }

    @Override
    public void onPlayerStop() {
        finish();
    }

    @Override
    public void showErrorMessage(String message) {
        String msg = "";
        // Without the SHOW_DEBUG property (default false) users see the generic failure string;
        // the raw message appears only when the property is true.
        if (!ResourceManager.getPropertyAsBoolean("SHOW_DEBUG", false)) {
            msg = getResources().getString(ResourceMappings.string.video_fail_message);
        } else {
            msg = message;
        }
        runOnUiThread(new MediaErrorHandler(this, msg));
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return mediaPlayerController.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller sees key presses first; anything it does not handle falls through to the
        // default activity handling.
        if (mediaPlayerController.onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onVideoComplete() {
        FlurryHelper.logEvent("MEDIA_VIDEO_COMPLETED");
        finish();
    }

    @Override
    public void setBufferingProgressText(final String text) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialogTitle.setText(text);
            }
        });
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public boolean isBuffering() {
        return !isPlaying;
    }

}
