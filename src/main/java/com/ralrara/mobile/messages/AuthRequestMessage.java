/*
 * Builds and encodes the authentication request a client sends when connecting. It carries the
 * client version, user and device identifiers, user name bytes and phone information. These are
 * followed by a four-short auxiliary index, the initial URL and its metadata, a flags word and the
 * initial mode. The constructor fills every part with fresh or empty values, so a request can be
 * serialized after only some setters are called. serialize and deserialize walk the fields in one
 * fixed order, which both must keep.
 */
package com.ralrara.mobile.messages;

import com.ralrara.mobile.util.MD5;
import com.ralrara.mobile.util.RalraraException;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class AuthRequestMessage implements NetworkMessage {
    private static final int E_URL_IS_NOT_SEARCH = 1 << 0;

    public static final int TILING_MODE = 1;

    public static final int STREAMING_MODE = 2;

    public static final int CATALOG_MODE = 3;

    public static final int OFFLINE_TURK_MODE = 4;

    /**
     * Starts with only E_URL_IS_NOT_SEARCH (bit 0) set, giving the value 1, and goes on the wire
     * as a 32-bit int.
     */
    private int bitFlags1;

    /**
     * The client's software version
     */
    private ClientVersion cVersion;
    /**
     * User Identifier
     */
    private BinaryMessage userID;
    /**
     * Device MD5 Hash
     */
    private BinaryMessage deviceID;
    /**
     * User name bytes; the password is not included
     */
    private BinaryMessage usernamePasswordHash;
    /**
     * Phone Information
     */
    private BinaryMessage phoneInfo;

    /**
     * Four shorts sent in declaration order; no setter here fills them, so an outgoing request
     * carries zeros unless deserialize populated them.
     */
    public class AuxilaryIndex {
        public short nameIndex;
        public short type;
        public short category;
        public short unused;
    }

    private AuxilaryIndex campaignId;

    /**
     * URL that the user initially was navigating to.
     */
    private StringMessage initialUrl;

    /**
     * The initial meta data that the user was navigating to.
     */
    private StringMessage initialUrlMetaData;

    /**
     * The initial mode that the client performs at startup
     */
    private int initialMode = TILING_MODE;

    public AuthRequestMessage() {
        cVersion = new ClientVersion();
        userID = new BinaryMessage();
        // The identifier fields use a 16-bit length prefix, while phoneInfo keeps BinaryMessage's
        // default 32-bit prefix.
        userID.set32BitSize(false);
        deviceID = new BinaryMessage();
        deviceID.set32BitSize(false);
        usernamePasswordHash = new BinaryMessage();
        usernamePasswordHash.set32BitSize(false);
        usernamePasswordHash.setBinaryData(new byte[0]);
        phoneInfo = new BinaryMessage();
        initialUrl = new StringMessage();
        initialUrl.setString("");
        initialUrlMetaData = new StringMessage();
        initialUrlMetaData.setString("");
        campaignId = new AuxilaryIndex();
        bitFlags1 = 0;
        bitFlags1 = bitFlags1 | E_URL_IS_NOT_SEARCH;
        initialMode = TILING_MODE;
    }

    public final String toString() {
        StringBuffer sResult = new StringBuffer();
        sResult.append(" Client Version : " + cVersion.toString());
        sResult.append(" User ID :" + userID);
        sResult.append(" Device ID :" + deviceID);
        sResult.append(" Username Password is :" + usernamePasswordHash);
        sResult.append(" Phone Info :" + phoneInfo);
        return sResult.toString();
    }

    public void setUserID(String userid) throws RalraraException {
        // Allocates one extra byte that stays zero, so "abc" becomes the four bytes a, b, c, 0;
        // the string is encoded with the platform default charset.
        userID.setBinaryData(userid.getBytes(), 1);
    }

    public void setDeviceIDHash(String deviceid) throws RalraraException {
        // Stores the Final result of the MD5 class, run over the default-charset bytes of the
        // device id, rather than the id itself.
        MD5 md5Digest = new MD5();
        md5Digest.Init();
        md5Digest.Update(deviceid.getBytes());
        deviceID.setBinaryData(md5Digest.Final());
    }

    public void setUsernamePasswordHash(String userName, String passwd)
            throws RalraraException {
        // Only the user name's bytes are stored and passwd is not used; a null name stores an
        // empty array, which is serialized as length 0.
        if (userName != null) {
            usernamePasswordHash.setBinaryData(userName.getBytes());
        } else {
            usernamePasswordHash.setBinaryData(new byte[0]);
        }
    }

    public ClientVersion getCVersion() {
        return cVersion;
    }

    public void setCVersion(ClientVersion version) {
        cVersion = version;
    }

    public void setInitialUrl(String url) {
        initialUrl.setString(url);
    }

    public void setInitialUrlMetaData(String urlMetaData) {
        initialUrlMetaData.setString(urlMetaData);
    }

    public int getInitialMode() {
        return initialMode;
    }

    /**
     * Any int is accepted without checking; the mode constants above run from 1 to 4.
     */
    public void setInitialMode(int initMod) {
        initialMode = initMod;
    }

    public void setPhoneInfo(String phoneinfo) throws RalraraException {
        try {
            // Encodes as UTF-8 with no extra bytes; if the encoding is unavailable, the stack
            // trace is printed and the previous value stays.
            phoneInfo.setBinaryData(phoneinfo.getBytes("UTF-8"), 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void deserialize(DataInputStream inputStream) throws IOException {
        // The field order must match serialize exactly, since neither side writes tags or names.
        Serializer.deserialize(inputStream, cVersion);
        Serializer.deserialize(inputStream, userID);
        Serializer.deserialize(inputStream, deviceID);
        Serializer.deserialize(inputStream, usernamePasswordHash);
        Serializer.deserialize(inputStream, phoneInfo);

        /* Deserialize auxillary index */
        campaignId.nameIndex = Serializer.deserializeShort(inputStream);
        campaignId.type = Serializer.deserializeShort(inputStream);
        campaignId.category = Serializer.deserializeShort(inputStream);
        campaignId.unused = Serializer.deserializeShort(inputStream);

        Serializer.deserialize(inputStream, initialUrl);
        Serializer.deserialize(inputStream, initialUrlMetaData);

        bitFlags1 = Serializer.deserializeInt(inputStream);
        initialMode = Serializer.deserializeInt(inputStream);
    }

    public void serialize(DataOutput outputStream) throws IOException {
        Serializer.serialize(outputStream, cVersion);
        Serializer.serialize(outputStream, userID);
        Serializer.serialize(outputStream, deviceID);
        Serializer.serialize(outputStream, usernamePasswordHash);
        Serializer.serialize(outputStream, phoneInfo);

        Serializer.serialize(outputStream, campaignId.nameIndex);
        Serializer.serialize(outputStream, campaignId.type);
        Serializer.serialize(outputStream, campaignId.category);
        Serializer.serialize(outputStream, campaignId.unused);

        Serializer.serialize(outputStream, initialUrl);
        Serializer.serialize(outputStream, initialUrlMetaData);

        Serializer.serialize(outputStream, bitFlags1);
        Serializer.serialize(outputStream, initialMode);
    }

    public int serializedLength() {
        return Serializer.serializedLength(this);
    }
}
