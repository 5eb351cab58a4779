package com.ralrara.mobile.util;

/**
 * State listener which handles state requests and reports the resulting state.
 */
public interface StateListener {

    /**
     * None is the no state available value.
     */
    final byte STATE_NONE = -1;

    /**
     * These are numbered 0 to 9 in the order listed. All fit in a byte, and none collides with
     * STATE_NONE (-1).
     */
    final byte STATE_NEW = 0;
    final byte STATE_CONNECTING = 1;
    final byte STATE_AUTHENTICATING = 2;
    final byte STATE_AUTH_RESPONSE = 3;
    final byte STATE_SEND_CAPABILITIES = 4;
    final byte STATE_WAIT_FOR_SERVER_READY = 5;
    final byte STATE_SERVER_READY = 6;
    final byte STATE_CONNECTED = 7;
    final byte STATE_DISCONNECTED = 8;
    final byte STATE_WAIT_FOR_USER_CONFIRMATION = 9;


    /**
     * Handles a state request and returns the resulting state.
     * 
     * @param code either an opcode constant or ID of the UI message to handle
     * @param data optional associated data
     * 
     * @return the state resulting from the operation
     */
    byte handleState(int code, Object data);
}
