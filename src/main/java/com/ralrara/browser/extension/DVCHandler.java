/*
 * Connects the browser extension to the remote catalog server through the shared DvcNetwork
 * instance, and turns the server's packets into page-load signals and catalog results. The
 * constructor loads the properties file and registers this object as both the packet processor and
 * the UI handler. sendEnterCatalogCommand reconnects on a timer thread, then blocks in
 * waitTillPageLoad until processPacket, handleAuthResponse or showErrorDialog ends the wait
 * through the lock-guarded flags. Only after a successful load does it send the enter command.
 * Catalog data packets are passed to the result receiver as strings. The exit methods send their
 * messages and then drop the sockets.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ralrara.application.ResourceManager;
import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.AndroidDeviceInfoProvider;
import com.ralrara.db.PersistentManager;
import com.ralrara.db.provider.DefaultPersistentContentProvider;
import com.ralrara.mobile.controller.DvcNetwork;
import com.ralrara.mobile.messages.AuthRequestMessage;
import com.ralrara.mobile.messages.AuthResponseMessage;
import com.ralrara.mobile.messages.CatalogCommandMessage;
import com.ralrara.mobile.messages.CatalogDataMessage;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.ServerStateInfoMessage;
import com.ralrara.mobile.network.io.DvcSocketConnection;
import com.ralrara.mobile.network.io.response.ResponsePacket;
import com.ralrara.mobile.util.DeviceInfoUtil;
import com.ralrara.mobile.util.INetworkPacketProcessor;
import com.ralrara.mobile.util.RemoteLogUtil;
import com.ralrara.mobile.util.UIHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

public class DVCHandler implements INetworkPacketProcessor, UIHandler
{
    //static
    static final String TAG = "DVCHandler";

    //instance vars
    DvcNetwork mNetwork;
    /**
     * Receives the string form of each catalog data packet's id list, on whichever thread calls
     * processPacket.
     */
    CatalogResult.ResultReceiver mResultReceiver;
    ContextWrapper mContext;
    boolean isPageLoaded;
    /**
     * Set by the enter-catalog task before it reconnects, so the screen-size message sent for the
     * new connection carries them; they are cast to short when sent.
     */
    int mVideoWidth;
    int mVideoHeight;
    /**
     * Monitor for pageLoadDone and pageLoadResets. waitTillPageLoad waits on it, and the three
     * page-load methods notify it.
     */
    Object lock = new Object();
    boolean pageLoadDone;
    /**
     * Counts calls to resetPageLoad, so a waiter can tell that a newer load attempt has replaced
     * the one it was waiting for.
     */
    int pageLoadResets;
    /**
     * Holds the single pending enter-catalog task. A new request cancels it and replaces it.
     */
    Timer timer;

    /**
     * @param c
     * @param receiver
     */
    public DVCHandler(ContextWrapper c, CatalogResult.ResultReceiver receiver)
    {
        mContext = c;
        mResultReceiver = receiver;
        MLog.enable(TAG);

        // init reads mContext, so both fields must be assigned before it runs.
        init();
    }


    public void stop()
    {
        mNetwork.disconnectSockets();
    }


    /**
     * @param userAgentString
     */
    public void setUserAgent(String userAgentString)
    {
        DeviceInfoUtil.setUserAgent(userAgentString);
    }


    /**
     * @param url
     * @param urlMetaData
     * @param videoWidth
     * @param videoHeight
     */
    public void sendEnterCatalogCommand(final String url, final String urlMetaData, final int videoWidth, final int videoHeight)
    {
        // Cancelling discards a task that has not started yet, so only the latest request
        // reconnects. A task that is already running is not stopped.
        if(timer != null)
            timer.cancel();
        
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    // Stored before the reconnect because sendScreenSize reads them when the first
                    // non-auth packet of the new connection arrives.
                    mVideoWidth = videoWidth;
                    mVideoHeight = videoHeight;
                    
                    MLog.i(TAG, "Sending start catalog command on page:"+url);
                    // Clears the outcome of any earlier load before reconnecting, so a stale
                    // PAGE_LOADED cannot end this wait. The counter bump also releases a task
                    // still waiting on the previous load.
                    resetPageLoad();
                    mNetwork.reconnect(url, urlMetaData, AuthRequestMessage.CATALOG_MODE);
                    waitTillPageLoad();
                    
                    MLog.i(TAG, "Page waiting over");
                    // The enter command goes out only on success. On an error, or when a newer
                    // reset ends the wait, nothing is sent.
                    if(isPageLoaded)
                        mNetwork.sendCatalogCommandMessage(CatalogCommandMessage.CMD_CATALOG_ENTER);
                }
                catch(Exception e)
                {
                    MLog.e(TAG, "Exception in sending enter catalog", e);
                }
            }
        };
        // Runs the task once, 500 ms later, on the Timer's own thread, so the blocking wait never
        // holds up the caller.
        timer.schedule(task, 500);
    }


    public int sendExitCatalogCommand()
    {
        // The window id is whatever DvcNetwork returns for the exit command and is passed through
        // unchanged.
        int windowId = mNetwork.sendCatalogCommandMessage(CatalogCommandMessage.CMD_CATALOG_EXIT);

        return windowId;
    }

    /**
     * Sends the exit message and waits up to a second for it to go out
     * before disconnecting.
     */
    public int sendExitCommand()
    {
        int windowId = mNetwork.sendExitMessage();
        long start = System.currentTimeMillis();
        // Polls every 100 ms. If the message never goes out, the loop ends after about ten sleeps,
        // once 1000 ms have passed, and the sockets are disconnected anyway.
        while (!mNetwork.isExitCommandSend())
        {
            long curr = System.currentTimeMillis();

            if ((curr - start) >= 1000)
            {
                break;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            MLog.i(TAG, "Exiting!!!");
        }
        mNetwork.disconnectSockets();
        return windowId;
    }

    /**
     * Initializes the dvcnetwork class and other utility classes
     */
    private void init()
    {
        mNetwork = DvcNetwork.getInstance();
        // Must come first because the property reads below depend on what it loads into
        // ResourceManager.
        readPropFromCard(mContext);
        /**
         * read the config params
         */
        MLog.i(TAG, "server ip: ", ResourceManager.getProperty("SERVER_IP", "entry.server.example"));

        DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(mContext));
        RemoteLogUtil.setEnabled(ResourceManager.getPropertyAsBoolean("UNCLE_SERVER_LOG_ENABLED", true));
        PersistentManager persistentManager = PersistentManager.getInstance(new DefaultPersistentContentProvider());
        // Clears persisted state every time a handler is created.
        persistentManager.reset();
        // Registering last means packets are only handled once the utilities above are configured.
        mNetwork.setNetworkPacketProcessor(this);
        mNetwork.setUIHandler(this);
    }

    // ----------------- implementations ------------------
    /*
     * (non-Javadoc)
     * @see com.ralrara.mobile.util.INetworkPacketProcessor#processPacket
     * (com.ralrara.mobile.network.io.response.ResponsePacket)
     */
    @Override
    public void processPacket(ResponsePacket oResPacket)
    {
        int packetType = oResPacket.getMultiplexHeader().getPacketType();
        // the screen size goes out with the first non-auth packet
        if (!DvcNetwork.firstConnEstablished && packetType != NetworkMessage.PACKET_TYPE_S2C_AUTH_RESPONSE)
        {
            DvcNetwork.firstConnEstablished = true;
            sendScreenSize();
        }

        if (oResPacket != null)
        {
            switch (oResPacket.getMultiplexHeader().getPacketType())
            {
                case NetworkMessage.PACKET_TYPE_S2C_AUTH_RESPONSE:
                {
                    AuthResponseMessage authResponseMessage = (AuthResponseMessage) oResPacket.getMessageData();

                    int responseCode = authResponseMessage.getResponseCode();
                    MLog.i(TAG, "Unsuccessful auth response code:", responseCode);

                    // On success the user id is stored and the session is dropped, and the network
                    // reconnects. Clearing the flag makes the next connection send the screen size
                    // again.
                    if (responseCode == AuthResponseMessage.AUTH_RESPONSE_SUCCESS)
                    {
                        PersistentManager.getInstance().persistUserId(authResponseMessage.getUserId());
                        PersistentManager.getInstance().resetSessionId();
                        DvcSocketConnection.setSessionId(null);
                        DvcNetwork.firstConnEstablished = false;
                        mNetwork.reconnect();
                    }
                    else
                    {
                        // Failure codes go to handleAuthResponse, which may end the page-load
                        // wait.
                        handleAuthResponse(authResponseMessage);
                    }
                }
                    break;
                case NetworkMessage.PACKET_TYPE_S2C_SERVER_STATE:
                {

                    ServerStateInfoMessage oServerStateInfoMessage = (ServerStateInfoMessage) oResPacket.getMessageData();

                    int oState = oServerStateInfoMessage.getServerState();
                    // Any server state other than PAGE_LOADED is ignored.
                    if (oState == ServerStateInfoMessage.PAGE_LOADED)
                    {
                        onPageLoadSuccess();
                    }
                    break;
                }

                case NetworkMessage.PACKET_TYPE_S2C_CATALOG_DATA:
                    MLog.i(TAG, "received catalog data msg");
                    CatalogDataMessage cdm = (CatalogDataMessage) oResPacket.getMessageData();
                    // The receiver gets the id list's toString result, not structured data.
                    String xmldata = cdm.getIdList().toString();
                    MLog.i(TAG, "data: "+xmldata);
                    mResultReceiver.onCatalogResult(xmldata);
                    break;
            }
        }
    }

    private void handleAuthResponse(AuthResponseMessage authResponseMessage)
    {
        int responseCode = authResponseMessage.getResponseCode();
        String responseMessage = authResponseMessage.getResponseMessage();
        if (responseCode != AuthResponseMessage.AUTH_RESPONSE_SUCCESS)
        {

            // send to Server
            if (RemoteLogUtil.isEnabled())
            {
                // The reported error code is the base failure code plus the server's response
                // code. For example, response code 3 is sent as base + 3. log adds the device
                // details and posts the report to the log server.
                RemoteLogUtil.log("NetworkError", String.valueOf(RemoteLogUtil.AUTH_RESPONSE_FAILURE_ERROR_CODE.intValue() + responseCode), "Msg", responseMessage, "Case 1");
            }
            // Forced and optional upgrade codes leave the page-load wait running. Every other
            // failure code ends it as an error.
            if(responseCode != AuthResponseMessage.AUTH_RESPONSE_FORCED_UPGRADE && responseCode != AuthResponseMessage.AUTH_RESPONSE_OPTIONAL_UPGRADE)
            {
                onPageLoadError();
            }
        }
    }


    @Override
    public NetworkMessage getMessage(int messageId)
    {
        // Always returns null for every message id.
        return null;
    }


    @Override
    public void showErrorDialog(String msg)
    {
        // Any error dialog the network layer requests becomes a failed page load, which wakes the
        // waiting enter task.
        onPageLoadError();
    }
    
    /**
     * Blocks the caller until onPageLoadSuccess or onPageLoadError has run, or resetPageLoad runs
     * again. An interrupt also ends the wait and is swallowed.
     */
    public void waitTillPageLoad()
    {
        MLog.i(TAG, "Waiting for page load");
        synchronized (lock)
        {
            // Snapshot of the reset count. If resetPageLoad runs during the wait, the count
            // differs and the loop ends even though pageLoadDone is still false.
            int resets = pageLoadResets;
            try { while (!pageLoadDone && resets == pageLoadResets) lock.wait();}catch(InterruptedException e){}
            return ;
        }
    }
    
    private void resetPageLoad()
    {
        // isPageLoaded is written outside the lock. The enter task reads it only after the wait
        // returns.
        isPageLoaded = false;
        synchronized (lock)
        {
            pageLoadDone = false;
            pageLoadResets++;
            lock.notifyAll();
        }
    }
    
    private void onPageLoadSuccess()
    {
        MLog.i(TAG, "Page loaded successfully");
        isPageLoaded = true;
        synchronized (lock)
        {
            pageLoadDone = true;
            lock.notifyAll();
        }
    }
    
    private void onPageLoadError()
    {
        MLog.i(TAG, "Page load failed");
        isPageLoaded = false;
        synchronized (lock)
        {
            pageLoadDone = true;
            lock.notifyAll();
        }
    }

    /*
     * -------------------------------------------------------------------------
     * - UTILITY FUNCTIONS
     */
    private void sendScreenSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);

        short Screen2ScreenWidth58 = 320;
        short Screen2ScreenHeight58 = 480;
        short Screen2ScreenWidth72 = 320;
        short Screen2ScreenHeight72 = 480;
        short InnerScreenWidth = 320;
        short InnerScreenHeight = 480;
        boolean HasTouchscreen = true;
        short WidgetScreenWidth = 320;
        short WidgetScreenHeight = 480;
        // Converts the scale factor to dots per inch, rounded. For example, density 1.5 gives
        // 1.5*160+0.5 = 240.5, truncated to 240; density 2.0 gives 320.
        short ScreenDensity = (short) (int) ((metrics.density * 160.0F) + 0.5F);

        mNetwork.sendScreenSizeMessage(Screen2ScreenWidth58, Screen2ScreenHeight58, Screen2ScreenWidth72, Screen2ScreenHeight72, InnerScreenWidth, InnerScreenHeight, HasTouchscreen, WidgetScreenWidth, WidgetScreenHeight, ScreenDensity, (short) mVideoWidth, (short) mVideoHeight);
    }


    /**
     * Copies ralrara.properties from the assets into the app's files folder
     * if it is not there yet and loads it; falls back to the assets copy.
     * 
     * @return true if the properties were loaded from the files folder
     */
    public static boolean readPropFromCard(ContextWrapper c)
    {
        InputStream dis = null;
        File propFile = null;
        InputStream assetInput = null;
        boolean copying = false;
        try
        {
            // The copy lives in the app's private files folder, and the asset stream is opened
            // whether or not a copy is needed.
            propFile = new File(c.getFilesDir() + File.separator + "ralrara.properties");
            assetInput = c.getAssets().open("ralrara.properties");
            // An existing copy is never refreshed from the assets, so edits to that file persist
            // across calls.
            if (!propFile.exists())
            {
                MLog.i(TAG, "no props file");
                // Marks the copy as in progress, so a failure part-way removes the partial file
                // instead of leaving a truncated copy for later calls.
                copying = true;
                propFile.createNewFile();
                
                // copy it from assets
                BufferedReader br = new BufferedReader(new InputStreamReader(assetInput));
                PrintWriter pw = new PrintWriter(new FileWriter(propFile));
                
                String line = null;
                while((line = br.readLine()) != null)
                    pw.println(line);
                pw.flush();
                pw.close();
                copying = false;
                
                assetInput.close();
            }
            // now read the copied file
            dis = new FileInputStream(propFile);
            ResourceManager.loadTextFile(dis);
            return true;
        }
        catch (Exception e)
        {
            MLog.i(TAG, "Not able to copy config file into SDCard:", e);
            // propFile is set before anything that can set copying, so it is non-null here.
            if (copying)
                propFile.delete();
            try
            {
                // Falls back to the bundled asset. The method still returns false, even when this
                // load succeeds.
                InputStream assetStream = c.getAssets().open("ralrara.properties");
                try
                {
                    ResourceManager.loadTextFile(assetStream);
                }
                finally
                {
                    assetStream.close();
                }
            }
            catch (Exception ae)
            {
                MLog.e(TAG, "Not able to get config file from assets:", ae);
            }
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
            if (assetInput != null)
            {
                try
                {
                    assetInput.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        // Reached only through the catch path.
        return false;
    }
}
