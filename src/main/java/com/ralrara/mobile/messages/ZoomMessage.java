package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/*
 * 
 * Holds Data for ZOOM Message.
 * Contains the zoom value that needs be sent from client to server
 * to handle Zoom Out or Zoom In Operation.
 * 
 */
public class ZoomMessage implements NetworkMessage {

   private short          zoomValue;

   public final String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(" Zoom Value is : " + zoomValue);
      return sb.toString();
   }
   
   public short getZoomValue() {
      return zoomValue;
   }

   public void setZoomValue(short zoomValue) {
      this.zoomValue = zoomValue;
   }

   public void deserialize(DataInputStream is) throws IOException {
      zoomValue = Serializer.deserializeShort(is);
   }

   public void serialize(DataOutput out) throws IOException {
      Serializer.serialize( out, zoomValue );
   }

   public int serializedLength() {
      return Serializer.serializedLength(this);
   }        
}
