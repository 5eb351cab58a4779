/*
 * Sends and receives a string as UTF-16LE, prefixed by a short length field and an encoding field.
 */
package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class WStringMessage extends StringMessage {
    public WStringMessage() {
        messageEncoding = ENCODING_UTF16;
    }
    
    public void deserialize( DataInputStream is ) throws IOException {
        short length = Serializer.deserializeShort( is );
        messageEncoding = Serializer.deserializeShort( is );
        stringMessage = Serializer.deserializeWString( is, length );
      }
      
   public void serialize( DataOutput out ) throws IOException {
       // The length field is the string's char count plus 2, so "ab" gives 4, and the string bytes
       // are followed by a two-byte zero terminator.
       short wstringLength = (short)(stringMessage.length()+ 2);
       Serializer.serialize( out, wstringLength );
       Serializer.serialize( out, messageEncoding );
       Serializer.serialize( out, stringMessage.getBytes("UTF-16LE") );
       Serializer.serialize( out, (short)0 );
   }
}
