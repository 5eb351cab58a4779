/*
 * Turns controller commands into network calls on the shared DvcNetwork and coordinates the
 * catalog-entry path with page-load callbacks. For catalog entry, sendCatalogCommandMessage
 * reconnects and then blocks in waitTillPageLoad. Another thread must then call onPageLoadSuccess
 * or onPageLoadError to mark the load done, and only a successful load lets the catalog command go
 * out. The streaming start path reconnects without waiting. Any other streaming mode sends its
 * command and an exit message, then closes the sockets.
 */
package com.ralrara.mobile.controller;

import com.ralrara.mobile.messages.AuthRequestMessage;
import com.ralrara.mobile.messages.CatalogCommandMessage;
import com.ralrara.mobile.messages.NetworkMessage;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageDispatcher {

    private static DvcNetwork network = DvcNetwork.getInstance();
    private static Object lock = new Object();
    private static boolean isPageLoadSuccessful;
    private static boolean isPageLoadDone;
    private static Logger logger = Logger.getLogger(MessageDispatcher.class.getName());

    /**
     * Returns -1 for any command id other than the streaming command. arguments.get(0) must be a
     * Short mode, and mode 1 also sends the toString values of the arguments at indexes 1 to 3.
     */
    public static int sendMessage(int cmdId, List arguments) {
        int status = 0;
        switch (cmdId) {
            case NetworkMessage.PACKET_TYPE_C2S_STREAMING_COMMAND:
                short curMod = ((Short) arguments.get(0)).shortValue();
                if (curMod == 1) {
                    String initialUrl = arguments.get(1).toString();
                    String initialUrlMetaData = arguments.get(2).toString();
                    String phoneInfo = arguments.get(3).toString();
                    logger.log(Level.INFO, "Sending start streaming command on page:" + initialUrl);
                    isPageLoadSuccessful = false;
                    network.setPhoneInfo(phoneInfo);
                    // The start path leaves status at 0, since the result of reconnect is not
                    // consulted.
                    network.reconnect(initialUrl, initialUrlMetaData, AuthRequestMessage.STREAMING_MODE);
                } else {
                    // With a single argument only the mode is sent; a second Short argument is
                    // sent alongside it.
                    if (arguments.size() == 1)
                        status =  network.sendStreamingCommandMessage(curMod);
                    else
                        status = network.sendStreamingCommandMessage(curMod, ((Short) arguments.get(1))
                                .shortValue());

                    network.sendExitMessage();
                    try {
                        // Waits one second between the exit message and closing the sockets; an
                        // interrupt cuts the wait short, and the disconnect still happens.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    network.disconnectSockets();
                }

                break;

            default:
                status = -1;
        }
        return status;
    }

    public static int sendCatalogCommandMessage(short cmdId, List arguments) {
        int status = 0;
        if (cmdId == CatalogCommandMessage.CMD_CATALOG_ENTER) {
            String initialUrl = arguments.get(0).toString();
            String initialUrlMetaData = arguments.get(1).toString();
            logger.log(Level.INFO, "Sending start catalog command on page:" + initialUrl);
            isPageLoadSuccessful = false;
            synchronized (lock) {
                // Cleared before reconnect so that a callback fired during reconnect is not
                // overwritten afterwards, which would leave waitTillPageLoad blocked.
                isPageLoadDone = false;
            }
            network.reconnect(initialUrl, initialUrlMetaData, AuthRequestMessage.CATALOG_MODE);
            waitTillPageLoad();
            logger.log(Level.INFO, "Page waiting over");
            // A failed load, or a wait interrupted before success, gives -1; command ids other
            // than enter and exit return 0.
            status = isPageLoadSuccessful ? network.sendCatalogCommandMessage(cmdId) : -1;
        } else if (cmdId == CatalogCommandMessage.CMD_CATALOG_EXIT) {
            status = network.sendCatalogCommandMessage(cmdId);
        }
        return status;
    }

    public static void waitTillPageLoad() {
        logger.log(Level.INFO, "Waiting for page load");
        synchronized (lock) {
            try {
                // Loops so that a wakeup without isPageLoadDone set goes back to waiting; an
                // interrupt ends the wait at once.
                while (!isPageLoadDone) {
                    lock.wait();
                }
            } catch (InterruptedException ex) {
            }
        }

    }

    public static void onPageLoadSuccess() {
        logger.log(Level.INFO, "Page loaded successfully");
        // Set before isPageLoadDone is published under the lock, so the waiter reads the outcome
        // after it reacquires the lock.
        isPageLoadSuccessful = true;
        synchronized (lock) {
            isPageLoadDone = true;
            lock.notifyAll();
        }
    }

    public static void onPageLoadError() {
        logger.log(Level.INFO, "Page load failed");
        isPageLoadSuccessful = false;
        synchronized (lock) {
            isPageLoadDone = true;
            lock.notifyAll();
        }
    }
}
