/*
 * Encodes and decodes the fixed header that precedes each network message: a two-byte header
 * length, a flag byte, a version byte, a four-byte packet length and a four-byte request id, 12
 * bytes in all, followed by a 16-byte session id in the 28-byte form. Two independent paths exist.
 * getByteArray and getObject work on byte arrays and pick the session form by header length, while
 * serialize and deserialize work on streams through Serializer and pick it by the SESSION_ID_AVAIL
 * flag bit.
 */
package com.ralrara.mobile.messages;

import com.ralrara.mobile.util.BytesConversionUtil;
import com.ralrara.mobile.util.RalraraException;
import com.ralrara.mobile.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/*
 * Header that precedes each network message.
 * It carries the sessionId when the SESSION_ID_AVAIL flag is set.
 */
public class TransportHeader implements NetworkMessage {
   /**
    * Each flag value is a single bit, so flags can be ORed into the flag byte and tested with a
    * mask, as deserialize and serialize do with SESSION_ID_AVAIL.
    */
   public static final byte ACK_REQUIRED = 1;

   public static final byte ENCRYPTED = 2;

   public static final byte AVC_VIDEO = 4;

   public static final byte AVC_AUDIO = 8;

   public static final byte SESSION_ID_AVAIL = 0x10;

   public static final byte ACK_RESPONSE = 0x20;
   
   public static final short HEADERLEN_WITHOUT_SESSION = 12;
   
   /**
    * Equals HEADERLEN_WITHOUT_SESSION plus SESSION_ID_LEN: 12 + 16 = 28.
    */
   public static final short HEADERLEN_WITH_SESSION = 28;
   
   private static final short SESSION_ID_LEN = 16;
   
   /**
    * Total header size in bytes, including these two length bytes; it sizes the array built by
    * getByteArray and the number of bytes consumed by deserialize.
    */
   private short headerLength;
   
   private byte flag;
   
   private byte version;
   
   private int packetLength;
   
   private int requestId;
   
   /*
    * Only present when the SESSION_ID_AVAIL flag is set.
    */
   private byte[] sessionId;
   
   public final String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(" Header Length : " + headerLength);
      sb.append(" flag :" + flag);
      sb.append(" Version :" + version);
      sb.append(" Packet Length :" + packetLength);
      sb.append(" Request Id :" + requestId);
      if ( sessionId != null ) {
         sb.append(" Session Id :");
         // The 16 session bytes are read as four big-endian ints, so 00 00 01 0A becomes 0x10A and
         // prints as "10a" with no leading zeros; the four values are joined by dashes, and a
         // session id shorter than 16 bytes makes this throw.
         int[] values = new int[4];
         for ( int i = 0; i < values.length; i++ ) {
            values[i] = (sessionId[i * 4 + 3] & 0xFF);
            values[i] += ((sessionId[i * 4 + 2] & 0xFF) << 8);
            values[i] += ((sessionId[i * 4 + 1] & 0xFF) << 16);
            values[i] += ((sessionId[i * 4]     & 0xFF) << 24);
         }
         
         for ( int i = 0; i < values.length; i++ ) {
            String hexValue = Integer.toHexString(values[i]);
            sb.append(hexValue);
            if ( i != values.length - 1  ) {
               sb.append("-");
            }
         }
      }
      return sb.toString();
   }
   
   public byte[] getByteArray() throws RalraraException {      
      // The array length comes from headerLength, so headerLength must be at least 12, and the
      // session form needs exactly 28 with a 16-byte sessionId set.
      byte[]      bytes = new byte[headerLength];
      short offset = 0;
      byte[] tempBytes = BytesConversionUtil.shortToByteArray(headerLength);
      Utils.copyByteArray(tempBytes, bytes, offset, tempBytes.length);
      offset += tempBytes.length;
      bytes[offset++] = flag;
      bytes[offset++] = version;
      tempBytes = BytesConversionUtil.intToByteArray(packetLength);
      Utils.copyByteArray(tempBytes, bytes, offset, tempBytes.length);
      offset += tempBytes.length;
      tempBytes = BytesConversionUtil.intToByteArray(requestId);
      Utils.copyByteArray(tempBytes, bytes, offset, tempBytes.length);
      offset += tempBytes.length;
      // The session id is written based on the length alone; the flag byte is copied as it is and
      // is not consulted here.
      if (headerLength == HEADERLEN_WITH_SESSION) { 
         Utils.copyByteArray(sessionId, bytes, offset, SESSION_ID_LEN);
         offset += SESSION_ID_LEN;
      }
      return bytes;
   }
      
   public static TransportHeader getObject(byte[] message) throws RalraraException {
      TransportHeader   transportHeaderObj;
      short           headerLen;
      short offset = 0;
      byte[] tempBytes;

      // Any input shorter than the 12-byte base header is rejected before indexing starts.
      if ( message == null || 
         ( message != null && message.length < HEADERLEN_WITHOUT_SESSION ) ) {
         throw new RalraraException(" Null object received. ");
      }
      transportHeaderObj = new TransportHeader();
      /* 
       *For header length 2 bytes are checked.
       */
      headerLen = BytesConversionUtil.byteArrayToShort(
            new byte[] {message[offset++], message[offset++]});
      transportHeaderObj.setHeaderLength(headerLen);
      
      transportHeaderObj.setFlag(message[offset++]);
      transportHeaderObj.setVersion(message[offset++]);
      /*
       * For Packet Length 4 bytes are checked.
       */
      transportHeaderObj.setPacketLength(BytesConversionUtil.byteArrayToInt(
            new byte[] {message[offset++], message[offset++], 
                        message[offset++], message[offset++]}));

      /*
       * For Request Id, 4 bytes are checked.
       */
      transportHeaderObj.setRequestId(BytesConversionUtil.byteArrayToInt(
            new byte[] {message[offset++], message[offset++], 
                        message[offset++], message[offset++]}));
      
      // Only a decoded length of exactly 28 reads the session id, starting at offset 12; any other
      // length leaves sessionId null.
      if (headerLen == HEADERLEN_WITH_SESSION) {
         tempBytes = new byte[SESSION_ID_LEN];
         Utils.copyMsgArray(message, tempBytes, offset, SESSION_ID_LEN);
         transportHeaderObj.setSessionId(tempBytes);
      }
      return transportHeaderObj;
   }
   
   /**
    * @return the headerLength
    */
   public short getHeaderLength() {
      return headerLength;
   }

   /**
    * @param headerLength the headerLength to set
    */
   public void setHeaderLength(short headerLength) {
      this.headerLength = headerLength;
   }

   /**
    * @return the flag
    */
   public byte getFlag() {
      return flag;
   }

   /**
    * @param flag the flag to set
    */
   public void setFlag(byte flag) {
      this.flag = flag;
   }

   /**
    * @return the version
    */
   public byte getVersion() {
      return version;
   }

   /**
    * @param version the version to set
    */
   public void setVersion(byte version) {
      this.version = version;
   }

   /**
    * @return the packetLength
    */
   public int getPacketLength() {
      return packetLength;
   }

   /**
    * @param packetLength the packetLength to set
    */
   public void setPacketLength(int packetLength) {
      this.packetLength = packetLength;
   }

   /**
    * @return the requestId
    */
   public int getRequestId() {
      return requestId;
   }

   /**
    * @param requestId the requestId to set
    */
   public void setRequestId(int requestId) {
      this.requestId = requestId;
   }

   /**
    * @return the sessionId
    */
   public byte[] getSessionId() {
      return sessionId;
   }

   /**
    * @param sessionId the sessionId to set
    */
   public void setSessionId(byte[] sessionId) {
      this.sessionId = sessionId;
   }
   
   public void deserialize(DataInputStream is) throws IOException  {
      headerLength = Serializer.deserializeShort(is);
      // The remaining headerLength - 2 bytes are read as one block, so the stream ends exactly
      // after this header even if the header holds bytes beyond the fields parsed below; for
      // example, a length of 28 reads 26 bytes.
      byte[] buf = new byte[headerLength-2];
      Serializer.deserialize(is, buf);
      is = new DataInputStream( new ByteArrayInputStream(buf));
      flag = Serializer.deserializeByte(is);
      version = Serializer.deserializeByte(is); 
      packetLength = Serializer.deserializeInt(is);
      requestId = Serializer.deserializeInt(is);
      // On this path the flag bit, not the length, decides whether the 16 session bytes follow.
      if ((flag & SESSION_ID_AVAIL) != 0) {
         sessionId = new byte[SESSION_ID_LEN];
         Serializer.deserialize(is, sessionId);
      }
   } 

   public void serialize(DataOutput out) throws IOException {
      // headerLength is written as stored and not recomputed, so callers must keep it consistent
      // with the SESSION_ID_AVAIL flag and sessionId.
      Serializer.serialize(out, headerLength);
      Serializer.serialize(out, flag);
      Serializer.serialize(out, version);
      Serializer.serialize(out, packetLength);
      Serializer.serialize(out, requestId);
      if ((flag & SESSION_ID_AVAIL) != 0) {
         Serializer.serialize(out, sessionId);
      }
   }

   public int serializedLength() {
      return Serializer.serializedLength(this);
   }

}
