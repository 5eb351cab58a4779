package com.ralrara.mobile.network.io;

/**
 * The byte codes fit the byte results of the socket methods. The int codes 200–205, 999 and 1000
 * lie outside the byte range, so those methods cannot return them.
 */
public interface DvcResultType {

	public final static int DVC_UNKNOWN_COMMAND = 205;

    public final static int DVC_ERR_UNKNOWN     = 1000;
    public final static int DVC_BAD_BUFFER_PTR  = 999;

    public final static byte DVC_OK              = 0;
    public final static byte DVC_MALLOC_ERR      = 1;
    public final static byte DVC_NULL_PTR        = 2;
    public final static byte DVC_REMALLOC        = 3;
    public final static byte DVC_FOPEN_ERR       = 4;
    public final static byte DVC_FREAD_ERR       = 5;
    public final static byte DVC_FWRITE_ERR      = 6;
    public final static byte DVC_EOF             = 7;
    public final static byte DVC_OVERFLOW        = 10;
    public final static byte DVC_UNDERFLOW       = 11;
    public final static byte DVC_BIND_FAILED     = 12;
    public final static byte DVC_NO_NETWORK      = 13;
    public final static byte DVC_TIMER_NOT_READY = 14;
    public final static byte DVC_NOT_READY       = 15;
    public final static byte DVC_SHUTDOWN        = 16;
    public final static byte DVC_NOT_FOUND       = 17;
    public final static byte DVC_AUTH_FAILED     = 18;
    public final static byte DVC_ALREADY_EXISTS  = 19;
    public final static byte DVC_INVALID_ARGUMENT = 20;
    public final static byte DVC_SO_STARVING     = 21;
    public final static byte DVC_SCROLL_FAILED   = 22;
    public final static byte DVC_CHANGE_APP_SHIM   = 23;
    public final static byte DVC_NET_SERVICE_FULL   = 24;
    public final static byte DVC_NET_UPGRADE_REQUIRED   = 25;
    public final static byte DVC_NOT_INITIALIZED        = 26; /** < DVC Server not ready to accept connections */
    public final static byte DVC_RETRY                  = 27; /** Retry the operation because the server has not processed the request */
    public final static byte DVC_NET_UNAUTHORIZED  = 28; /** Unauthorized access */

    /**
     * Generic failure returned by the connect and write paths.
     */
    public final static byte DVC_FAIL            = -1;
    
    /** encoder open failed */
    public final static byte DVC_ENCODER_OPEN_FAILED = 100;
    /** encoding failed */
    public final static byte DVC_VIDEO_ENCODE_FAIL = 101;
    public final static byte DVC_NAL_ENCODE_OFLOW  = 102;

    /** operation not supported on the server **/
    public final static byte DVC_UNSUPPORTED        = 99;
    
    /****
     * Errors that are return by native module called by
     * Protocol Layer
     * */
    /** unable to open decoder device */
    public final static int DVC_DECODER_OPEN_FAILED = 200;
    /** decoding failed */
    public final static int DVC_DECODE_FAILED       = 201;
    /** no VOP found in the scaned frame */
    public final static int DVC_NO_IMAGE_FOUND      = 202;
    /** Error while playiing encoded stream */
    public final static int DVC_ELEMENT_NOT_FOUND   = 203;
    /** While grabing the screen there is an error */
    public final static int DVC_SCREEN_GRAB_FAILED  = 204;
}
