/*
 * Holds the server's reply to authentication. The reply is made of a server id, a result code,
 * human-readable and extra data, the user id, two auto-suggest URLs, an auth point entry and a
 * flag saying whether to keep using that entry. deserialize reads the fields in the same order
 * serialize writes them, and both hand each part to Serializer. The String getters decode the
 * stored bytes with the platform default charset. The URL, entry and flag getters return the
 * nested message objects themselves.
 */
package com.ralrara.mobile.messages;

import com.ralrara.mobile.util.RalraraException;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class AuthResponseMessage implements NetworkMessage {
    /**
     * User authentication was successful
     */
    public static final byte AUTH_RESPONSE_SUCCESS = 0;
    /**
     * Server is full.
     */
    public static final byte AUTH_RESPONSE_SERVER_FULL = 1;
    /**
     * User name password combination is invalid
     */
    public static final byte AUTH_RESPONSE_USER_NAME_PASSWORD_INVALID = 2;
    /**
     * User account is locked
     */
    public static final byte AUTH_RESPONSE_LOGIN_LOCKED = 3;
    /**
     * Client is too old, it must be upgraded to continue
     */
    public static final byte AUTH_RESPONSE_FORCED_UPGRADE = 4;
    /**
     * Client is too old, but an upgrade is optional
     */
    public static final byte AUTH_RESPONSE_OPTIONAL_UPGRADE = 5;
    /**
     * Catch-all for an invalid login, but not user password combination driven
     */
    public static final byte AUTH_RESPONSE_FAIL = 6;
    /**
     * When attempting authentication if the user id is not found this code is
     * returned
     */
    public static final byte AUTH_RESPONSE_UNKNOWN_USER_ID = 7;

    /**
     * When attempting authentication if the user is redirected
     */
    public static final byte AUTH_RESPONSE_REDIRECT = 8;

    /**
     * First value on the wire, read and written as a 32-bit int.
     */
    private int serverID;
    /**
     * A value taken from defines above indicating the result of the
     * authentication ex. AUTH_RESPONSE_LOGIN_LOCKED or AUTH_RESPONSE_SUCCESS
     */
    private short responseCode;

    /**
     * Message containing human readable information about the failed/success
     * state of the authentication
     */
    private BinaryMessage responseMessage;
    /**
     * Extra data being sent or requested.
     */
    private BinaryMessage additionalData;

    /**
     * Uses a 16-bit length prefix, like responseMessage and additionalData.
     */
    private BinaryMessage userId;
    private WStringMessage autoSuggestDataURL;
    private WStringMessage autoSuggestConfigURL;
    private StringMessage authPointEntryAdd;
    /**
     * indicates the client is should use the new auth point entry permanently
     */
    private BooleanMessage useNewAuthPointPermanently;

    public AuthResponseMessage() {
        super();
        // The binary parts start as empty arrays, so the String getters return an empty string
        // before any data is set or read.
        responseMessage = new BinaryMessage();
        responseMessage.set32BitSize(false);
        additionalData = new BinaryMessage();
        additionalData.set32BitSize(false);
        userId = new BinaryMessage();
        userId.set32BitSize(false);
        autoSuggestDataURL = new WStringMessage();
        autoSuggestConfigURL = new WStringMessage();
        authPointEntryAdd = new StringMessage();
        useNewAuthPointPermanently = new BooleanMessage();
    }

    /* Debug */
    public final String toString() {
        StringBuffer sResult = new StringBuffer();
        sResult.append(" Service ID is : " + serverID);
        sResult.append(" Response Code is : " + responseCode);
        sResult.append(" Response Message is : " + responseMessage);
        sResult.append(" Additional data is : " + additionalData);
        sResult.append(" User Id is : " + userId);
        return sResult.toString();
    }

    public int getServerID() {
        return serverID;
    }

    public void setServerID(int serviceID) {
        this.serverID = serviceID;
    }

    /**
     * The code is a short while the constants are bytes; comparisons widen the constant, so
     * AUTH_RESPONSE_REDIRECT matches a code of 8.
     */
    public short getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(short respCode) {
        this.responseCode = respCode;
    }

    public String getResponseMessage() {
        // Decodes with the platform default charset, so bytes written under another charset may
        // not read back as the same text.
        return new String(responseMessage.getBinaryData());
    }

    public void setResponseMessage(String respMsg) throws RalraraException {

        // Encodes with the platform default charset; a null respMsg fails at getBytes with
        // NullPointerException before anything is stored.
        responseMessage.setBinaryData(respMsg.getBytes());
    }

    public String getUserId() {
        return new String(userId.getBinaryData());
    }

    public void setUserId(String uId) throws RalraraException {
        userId.setBinaryData(uId.getBytes());
    }

    public String getAdditionalData() {
        return new String(additionalData.getBinaryData());
    }

    public void setAdditionalData(String addData) throws RalraraException {
        additionalData.setBinaryData(addData.getBytes());
    }

    /**
     * Returns the live object, so changes made through it appear when this message is serialized.
     */
    public WStringMessage getAutoSuggestDataURL() {
        return autoSuggestDataURL;
    }

    /**
     * Replaces the nested message rather than copying into it, so the object passed in is what
     * serialize later writes.
     */
    public void setAutoSuggestDataURL(WStringMessage autoSuggestDataURL) {
        this.autoSuggestDataURL = autoSuggestDataURL;
    }

    public WStringMessage getAutoSuggestConfigURL() {
        return autoSuggestConfigURL;
    }

    public void setAutoSuggestConfigURL(WStringMessage autoSuggestConfigURL) {
        this.autoSuggestConfigURL = autoSuggestConfigURL;
    }

    public StringMessage getAuthPointEntryAdd() {
        return authPointEntryAdd;
    }

    public void setAuthPointEntryAdd(StringMessage authPointEntryAdd) {
        this.authPointEntryAdd = authPointEntryAdd;
    }

    /**
     * Returns the nested flag object, whose value reflects the reply only after deserialize has
     * filled it.
     */
    public BooleanMessage getUseNewAuthPointPermanently() {
        return useNewAuthPointPermanently;
    }

    public void setUseNewAuthPointPermanently(
            BooleanMessage useNewAuthPointPermanently) {
        this.useNewAuthPointPermanently = useNewAuthPointPermanently;
    }

    /**
     * Reads an int, a short, three binaries with 16-bit length prefixes, two wide strings, a
     * string and a boolean, in the order serialize writes them; reordering either method breaks
     * the other.
     */
    public void deserialize(DataInputStream inputStream) throws IOException {
        serverID = Serializer.deserializeInt(inputStream);
        // Read as a short even though the result codes are defined as bytes, so the code takes two
        // bytes on the wire.
        responseCode = Serializer.deserializeShort(inputStream);
        Serializer.deserialize(inputStream, responseMessage);
        Serializer.deserialize(inputStream, additionalData);
        Serializer.deserialize(inputStream, userId);
        Serializer.deserialize(inputStream, autoSuggestDataURL);
        Serializer.deserialize(inputStream, autoSuggestConfigURL);
        Serializer.deserialize(inputStream, authPointEntryAdd);
        Serializer.deserialize(inputStream, useNewAuthPointPermanently);

    }

    public void serialize(DataOutput outputStream) throws IOException {
        Serializer.serialize(outputStream, serverID);
        Serializer.serialize(outputStream, responseCode);
        Serializer.serialize(outputStream, responseMessage);
        Serializer.serialize(outputStream, additionalData);
        Serializer.serialize(outputStream, userId);
        Serializer.serialize(outputStream, autoSuggestDataURL);
        Serializer.serialize(outputStream, autoSuggestConfigURL);
        Serializer.serialize(outputStream, authPointEntryAdd);
        Serializer.serialize(outputStream, useNewAuthPointPermanently);

    }

    public int serializedLength() {
        return Serializer.serializedLength(this);
    }

}
