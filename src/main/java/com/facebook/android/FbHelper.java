/*
 * Wraps the Facebook SDK objects for the browser: login through the authorize dialog (optionally
 * preceded by a benefit popup), web login that syncs WebView cookies before authorizing, logout,
 * notification counts and page sharing. init must run first, because it creates the Facebook,
 * AsyncFacebookRunner and Handler that the login, logout and request methods use, restores the
 * saved session and registers this object with SessionEvents. After a successful authorize,
 * onAuthSucceed saves the session and asks for "me". SampleRequestListener then stores the
 * returned id, tells the MainActivity and calls the current loginListener. The loginListener and
 * loginDialog fields are shared by all these flows, so a new login replaces any earlier listener.
 */
package com.facebook.android;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class FbHelper implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

    private static final String TAG = FbHelper.class.getName();

    /**
     * Receives the unseen notification count from fetchNotification, posted through mHandler.
     */
    public interface NotificationListener {
        public void notify(int count);
    }

    /**
     * Called once a login's "me" request has stored the user id; only one is held at a time, in
     * loginListener.
     */
    public interface LoginListener {
        public void onLoginSuccess();
    }

    private LoginListener loginListener;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    private MainActivity context;
    /**
     * The authorize or web-login dialog last opened, kept so onConfigurationChanged can resize it;
     * LoginDialogListener resets it to null when the authorize dialog ends.
     */
    private FbDialog loginDialog;
    /**
     * The popup and its view are kept so onConfigurationChanged can resize them after a rotation.
     */
    private Dialog benefitDialog;
    private View benefitDialogView;
    private NotificationListener notificationListener;
    private Timer notificationTimer;
    public static final String WWW_LOGIN_URL = "https://www.facebook.com/login.php?display=popup";
    public static final String SIGN_UP_URL = "https://www.facebook.com/campaign/landing.php";
    public static final String PROFILE_URL = "https://www.facebook.com/profile.php";
    public static final String TOUCH_LOGIN_URL = "https://www.facebook.com/connect/uiserver.php";
    /**
     * A Handler made with no Looper argument binds to the thread that ran init; request callbacks
     * post through it to get back onto that thread.
     */
    private Handler mHandler;

    public void init(MainActivity context) {
        MLog.enable(TAG);
        this.context = context;
        mFacebook = new Facebook();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        mHandler = new Handler();
        SessionStore.restore(mFacebook, context);
        SessionEvents.addAuthListener(this);
        SessionEvents.addLogoutListener(this);
    }

    public boolean isLoggedIn() {
        return mFacebook.isSessionValid();
    }

    public void doLogin(LoginListener loginListener) {
        doLogin(loginListener, true);
    }

    /**
     * With showBenefitPopup false the authorize dialog opens at once. Otherwise a popup is built
     * and authorize opens only when its continue button is pressed; the listener is stored only
     * then, so cancelling the popup leaves the previous loginListener in place. While the popup is
     * already showing, the call does nothing.
     */
    public void doLogin(final LoginListener loginListener, boolean showBenefitPopup){

        if (!showBenefitPopup) {
            this.loginListener = loginListener;
            loginDialog = mFacebook.authorize(context, "YOUR_FACEBOOK_APP_ID",
                    ConfigConsts.FACEBOOK_PERMISSIONS, new LoginDialogListener());   
        }
        else if (benefitDialog == null || !benefitDialog.isShowing()) {
            benefitDialog = new Dialog(context);
            // The no-title feature has to be requested before setContentView below, because
            // Android rejects window features once content has been added.
            benefitDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            benefitDialogView = context.getLayoutInflater().inflate(ResourceMappings.layout.fb_benefit_dialog, null);
            Button cont = (Button) benefitDialogView.findViewById(ResourceMappings.id.cont);
            cont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    benefitDialog.cancel();
                    FbHelper.this.loginListener = loginListener;
                    loginDialog = mFacebook.authorize(context, "YOUR_FACEBOOK_APP_ID",
                            ConfigConsts.FACEBOOK_PERMISSIONS, new LoginDialogListener());
                }
            });
            Button cancel = (Button) benefitDialogView.findViewById(ResourceMappings.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    benefitDialog.cancel();
                }
            });
            // Size comes from the dp table for the orientation, converted to pixels and rounded:
            // at density 1.5, portrait gives 280*1.5+0.5 = 420.5 → 420 by 450*1.5+0.5 = 675.5 →
            // 675. A square display counts as landscape, since width < height is false.
            Display display = benefitDialog.getWindow().getWindowManager().getDefaultDisplay();
            boolean isPortrait = display.getWidth() < display.getHeight();
            float scale = context.getResources().getDisplayMetrics().density;
            float[] f = isPortrait?DIMENSIONS_PORTRAIT:DIMENSIONS_LANDSCAPE;
            benefitDialog.setContentView(benefitDialogView,
                    new FrameLayout.LayoutParams((int) (f[0]* scale + 0.5f), (int) (f[1]* scale + 0.5f)));
            benefitDialog.show();
        }
        
    }
    
    /**
     * Turns the authorize dialog's outcome into a SessionEvents login success or error, and clears
     * loginDialog so onConfigurationChanged stops resizing a closed dialog.
     */
    private class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            loginDialog = null;
            SessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error) {
            loginDialog = null;
            SessionEvents.onLoginError(error.getMessage());
        }
        
        public void onError(DialogError error) {
            loginDialog = null;
            SessionEvents.onLoginError(error.getMessage());
        }
    
        public void onCancel() {
            loginDialog = null;
            // Cancelling is reported as a login error with a fixed message, not as a separate
            // event.
            SessionEvents.onLoginError("Action Canceled");
        }

        @Override
        public void onBackKeyPressed() {
            // The back key asks the activity to confirm exiting instead of only closing the
            // dialog.
            context.confirmExit();
        }
    }

    /**
     * Shows FbLoginDialog on the given URL. When it completes, authorize follows at once without
     * the benefit popup; failures, cancels and the back key are only logged, and loginDialog keeps
     * pointing at the web dialog.
     */
    public void doLoginToWww(String url, final LoginListener loginListener) {
        this.loginListener = loginListener;
        loginDialog = new FbLoginDialog(context, url, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // Writes the cookies from the login page to storage before the authorize dialog
                // starts loading.
                CookieSyncManager.getInstance().sync();
                doLogin(loginListener, false);
            }

            @Override
            public void onFacebookError(FacebookError e) {
                MLog.i(TAG, "Login failed: " + e);
            }

            @Override
            public void onError(DialogError e) {
                MLog.i(TAG, "Login failed: " + e);
            }

            @Override
            public void onCancel() {
                MLog.i(TAG, "Login cancelled");
            }

            @Override
            public void onBackKeyPressed() {
                MLog.i(TAG, "Dialog cancelled");
            }
        });
        loginDialog.show();
    }

    /**
     * Logout takes two requests: auth.revokeAuthorization first, then sendLogoutRequest only after
     * it completes. If the revoke fails, the error is only logged, so SessionEvents.onLogoutFinish
     * is not posted.
     */
    public void doLogOut() {
        SessionEvents.onLogoutBegin();
        Bundle b = new Bundle();
        b.putString("method", "auth.revokeAuthorization");
        mAsyncRunner.request(b, new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onRequestComplete(String response) {
                sendLogoutRequest();
            }
            @Override
            public void onMalformedURLException(MalformedURLException e) {
                MLog.e(TAG, "auth.revokeAuthorization failed", e);
            }
            @Override
            public void onIOException(IOException e) {
                MLog.e(TAG, "auth.revokeAuthorization failed", e);
            }
            @Override
            public void onFileNotFoundException(FileNotFoundException e) {
                MLog.e(TAG, "auth.revokeAuthorization failed", e);
            }
            @Override
            public void onFacebookRequestError(FacebookError e) {
                MLog.e(TAG, "auth.revokeAuthorization failed", e);
            }
        });   
    }

    /**
     * Each error path logs and then calls onRequestComplete(null), so SessionEvents.onLogoutFinish
     * is posted to the Handler's thread whether or not the server call succeeded.
     */
    private void sendLogoutRequest(){
        mAsyncRunner.logout(context, new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onRequestComplete(String response) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SessionEvents.onLogoutFinish();
                    }
                });
            }

            @Override
            public void onMalformedURLException(MalformedURLException e) {
                MLog.e(TAG, "logout failed", e);
                onRequestComplete(null);
            }
            @Override
            public void onIOException(IOException e) {
                MLog.e(TAG, "logout failed", e);
                onRequestComplete(null);
            }
            @Override
            public void onFileNotFoundException(FileNotFoundException e) {
                MLog.e(TAG, "logout failed", e);
                onRequestComplete(null);
            }
            @Override
            public void onFacebookRequestError(FacebookError e) {
                MLog.e(TAG, "logout failed", e);
                onRequestComplete(null);
            }
        });
    }

    /**
     * Saves the new session and asks for the "me" object; SampleRequestListener completes the
     * login from its response.
     */
    @Override
    public void onAuthSucceed() {
        SessionStore.save(mFacebook, context);
        mAsyncRunner.request("me", new SampleRequestListener());
    }

    @Override
    public void onAuthFail(String error) {
    }

    @Override
    public void onLogoutBegin() {
    }

    /**
     * Clears the stored session data that getId and getAccessToken read.
     */
    @Override
    public void onLogoutFinish() {
        SessionStore.clear(context);
    }

    /**
     * Reads the id saved by SampleRequestListener rather than asking the service.
     */
    public String getId() {
        return SessionStore.getId(context);
    }

    public String getAccessToken() {
        return SessionStore.getAccessToken(context);
    }

    public void setOnNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Asks the service for the user's notifications and hands the unseen count to the listener,
     * on the thread init ran on. Without a session or a listener nothing is asked.
     */
    public void fetchNotification() {
        if (notificationListener == null || !isLoggedIn()) {
            return;
        }
        mAsyncRunner.request("me/notifications", new SampleRequestListener() {
            @Override
            public void onRequestComplete(String response) {
                try {
                    // The count is read from summary.unseen_count. If the key is missing, a
                    // JSONException is thrown and the listener is not called. The value is final
                    // so the Runnable can capture it.
                    final int count = Util.parseJson(response).getJSONObject("summary").getInt("unseen_count");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notificationListener.notify(count);
                        }
                    });
                } catch (JSONException e) {
                    MLog.e(TAG, "JSON Error in notifications");
                } catch (FacebookError e) {
                    MLog.e(TAG, "Facebook Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Benefit popup size in dp, width then height, for each orientation.
     */
    private static final float[] DIMENSIONS_LANDSCAPE = {460, 260};
    private static final float[] DIMENSIONS_PORTRAIT = {280, 450};

    /**
     * Stores the current time in whole seconds; for example, 12,345 ms is stored as 12.
     */
    public void markNotificationRead() {
        SessionStore.saveTimestamp(context, System.currentTimeMillis()/1000);
    }

    /**
     * Handles the "me" request after login; fetchNotification reuses it with onRequestComplete
     * overridden. Its error callbacks do nothing, so a failed request ends the login silently.
     */
    public class SampleRequestListener implements AsyncFacebookRunner.RequestListener {
        @Override
        public void onRequestComplete(String response) {
            try {
                MLog.i(TAG, "Response: " + response.toString());
                JSONObject json = Util.parseJson(response);
                String id = json.getString("id");
                SessionStore.saveId(context, id);
                // The answer comes on the runner's thread; the extensions reload their WebViews.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.onFBLogin();
                    }
                });
                // This runs on the runner's thread, not through runOnUiThread, so a listener that
                // touches views must post itself, as the one in sharePage does. The field is not
                // cleared, so a later login that sets no new listener runs the same one again.
                if (loginListener != null)
                    loginListener.onLoginSuccess();
            } catch (JSONException e) {
                MLog.e(TAG, "JSON Error in response");
            } catch (FacebookError e) {
                MLog.e(TAG, "Facebook Error: " + e.getMessage());
            }
        }

        @Override
        public void onFacebookRequestError(FacebookError e) {
        }

        @Override
        public void onIOException(IOException e) {
        }

        @Override
        public void onMalformedURLException(MalformedURLException e) {
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e) {
            
        }
    }

    /**
     * Resizes whichever dialogs are showing to the current orientation, using the same dp-to-pixel
     * rounding as doLogin.
     */
    public void onConfigurationChanged() {
        if(loginDialog!=null && loginDialog.isShowing()){
            loginDialog.onConfigurationChanged();
        }
        if (benefitDialog!=null && benefitDialog.isShowing()) {
            Display display = benefitDialog.getWindow().getWindowManager().getDefaultDisplay();
            boolean isPortrait = display.getWidth() < display.getHeight();
            float scale = context.getResources().getDisplayMetrics().density;
            float[] f = isPortrait?DIMENSIONS_PORTRAIT:DIMENSIONS_LANDSCAPE;
            // The cast holds because doLogin gave this view FrameLayout.LayoutParams; only width
            // and height change.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)benefitDialogView.getLayoutParams();
            params.width = (int) (f[0]* scale + 0.5f);
            params.height = (int) (f[1]* scale + 0.5f);
            benefitDialogView.setLayoutParams(params);
        }
    }

    public void sharePage(String title, String url) {
        MLog.i(TAG, "Facebook share: ", title, " : ", url);
        final Bundle parameters = new Bundle();
        // values are quoted so that quotes in titles or URLs keep the JSON valid
        parameters.putString("attachment", "{\"name\":" + JSONObject.quote(title) + ",\"href\":" + JSONObject.quote(url) + ",\"caption\":" + JSONObject.quote(Uri.parse(url).getHost()) + "}");
        if (isLoggedIn()) {
            sharePage(parameters);
        }
        else {
            loginListener = new LoginListener() {

                @Override
                public void onLoginSuccess() {
                    // onLoginSuccess arrives on the request's callback thread, so the share dialog
                    // is posted back to the Handler's thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            sharePage(parameters);                                
                        }
                    });
                }
            };
            loginDialog = mFacebook.authorize(context, "YOUR_FACEBOOK_APP_ID",
                    ConfigConsts.FACEBOOK_PERMISSIONS, new LoginDialogListener());
        }
    }
    
    /**
     * Only a completed share logs the SHARE_VIA_FACEBOOK event through FlurryHelper; cancel and
     * back are ignored.
     */
    private void sharePage(Bundle parameters){
        mFacebook.dialog(context, "stream.publish", parameters, new Facebook.DialogListener() {

            @Override
            public void onComplete(Bundle values) {
                FlurryHelper.logEvent("SHARE_VIA_FACEBOOK");
            }

            @Override
            public void onFacebookError(FacebookError e) {
                MLog.e(TAG, "Facebook error in share", e);
            }

            @Override
            public void onError(DialogError e) {
                MLog.e(TAG, "Error in sharing page", e);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onBackKeyPressed() {
            }
        });
    }
}
