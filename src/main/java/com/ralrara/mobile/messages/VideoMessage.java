package com.ralrara.mobile.messages;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds video data to be decoded.
 */

public class VideoMessage implements NetworkMessage {
   public static final int MEDIA_SUBTYPE_VIDEO_H264 = 0;
   public static final int MEDIA_SUBTYPE_VIDEO_JPEG = 1;
   public static final int MEDIA_SUBTYPE_VIDEO_TOUCH_TILE_CACHE = 2;
   public static final int MEDIA_SUBTYPE_VIDEO_REPEATED = 3;
   
   public static final int MEDIA_FLAGS_H264_FRAME_TYPE_P = 1;
   public static final int MEDIA_FLAGS_H264_FRAME_TYPE_I = 1<<1;
   public static final int MEDIA_FLAGS_TILE_TYPE_T = 1<<2;
   public static final int MEDIA_FLAGS_TILE_TYPE_D = 1<<3;
   public static final int MEDIA_FLAGS_TILE_USE_CACHED_I = 1<<4;
   public static final int MEDIA_FLAGS_TILE_HYBRID = 1<<5;
   public static final int MEDIA_FLAGS_TINY_TILE = 1<<6;
   
   private static final Logger logger = Logger.getLogger( VideoMessage.class.getName() );

   private RtpMessage rtpMessage;
   
   private int mediaSubtype;
   private int playTime;
   private int sendTime;
   private short currentServerState;
   private byte tabIndex;
   private byte ignore1;
   private short zoomLevel;
   private short ignore2;
   private short tileId;
   private short tileLocX;
   private short tileLocY;

   private short validX;
   private short validY;
   private short validWidth;
   private short validHeight;
   private int nalSizes[];
   private int flags;
   private short imageX;
   private short imageY;
   private short imageWidth;
   private short imageHeight;
   private short tileWidth;
   private short tileHeight;
   
   private byte[] videoStream;
   private int checksum;
   private boolean isOccupied;
   private long startTime;
   private final long id;

   public VideoMessage(boolean cacheStream) {
      id = System.currentTimeMillis();
      this.rtpMessage = new RtpMessage();
      if (cacheStream) {
         videoStream = new byte[64000];
      }
   }

   /**
    * Gets the checksum of this packet
    * @return	the checksum
    */
   public long getChecksum() {
   	return checksum;
   }
   
   /**
    * Sets the checksum of this packet
    * @param checksum	the checksum
    */
   public void setChecksum(int checksum) {
   	this.checksum = checksum;
   }
   
   /**
    * Gets the flags of this packet
    * @return	the flags
    */
   public long getFlags() {
   	return flags;
   }
   
   /**
    * Sets the flags of this packet
    * @param flags	the flags
    */
   public void setFlags(int flags) {
   	this.flags = flags;
   }
   
   /**
    * Getting image height.
    * @return
    *       Image Height.
    */
   public short getImageHeight() {
      return imageHeight;
   }

   /**
    * Setting image height.
    * @param   imageHeight
    *       image height.
    */
   public void setImageHeight(short imageHeight) {
      this.imageHeight = imageHeight;
   }

   /**
    * Getting image width.
    * @return
    *       image width.
    * 
    */
   public short getImageWidth() {
      return imageWidth;
   }

   /**
    * Setting image width.
    * @param   imageWidth
    *       image width.
    */
   public void setImageWidth(short imageWidth) {
      this.imageWidth = imageWidth;
   }

   /**
    * Getting image x coordinate.
    * @return
    *       image x coordinate.
    */
   public short getImageX() {
      return imageX;
   }

   /**
    * Setting image x coordinate.
    * @param   imageX
    *       image x coordinate.
    */
   public void setImageX(short imageX) {
      this.imageX = imageX;
   }

   /**
    * Getting image y coordinate.
    * @return
    *       image y coordinate.
    */
   public short getImageY() {
      return imageY;
   }

   /**
    * Setting image y coordinate.
    * @param   imageY
    *       image y coordinate.
    */
   public void setImageY(short imageY) {
      this.imageY = imageY;
   }

   /**
    * Getting media sub type.
    * @return
    *       media sub type.
    */
   public int getMediaSubtype() {
      return mediaSubtype;
   }

   /**
    * Setting media sub type.
    * @param   mediaSubtype
    *       media sub type.
    */
   public void setMediaSubtype(int mediaSubtype) {
      this.mediaSubtype = mediaSubtype;
   }

   /**
    * Getting nal sizes.
    * @return
    *       int array of nal sizes.
    */
   public int[] getNalSizes() {
      return nalSizes;
   }

   /**
    * Setting nal sizes.
    * @param   nalSizes
    *       int array of nal sizes.
    */
   public void setNalSizes(int[] nalSizes) {
      this.nalSizes = nalSizes;
   }

   /**
    * Getting play time.
    * @return
    *       play time.
    */
   public int getPlayTime() {
      return playTime;
   }

   /**
    * Setting play time.
    * @param   playTime
    *       playTime.
    */
   public void setPlayTime(int playTime) {
      this.playTime = playTime;
   }

   /**
    * Getting send time.
    * @return
    *  send time.
    */
   public int getSendTime() {
      return sendTime;
   }

   /**
    * Setting send time.
    * @param   sendTime
    *       send time.
    */
   public void setSendTime(int sendTime) {
      this.sendTime = sendTime;
   }

   /**
    * Getting tile height.
    * @return
    *       tile height.
    */
   public short getTileHeight() {
      return tileHeight;
   }

   /**
    * Setting tile height.
    * @param   tileHeight
    *       tile height.
    */
   public void setTileHeight(short tileHeight) {
      this.tileHeight = tileHeight;
   }

   /**
    * Getting tile id.
    * @return
    *       tile id.
    */
   public short getTileId() {
      return tileId;
   }

   /**
    * Setting tile id.
    * @param   tileId
    *       tile id.
    */
   public void setTileId(short tileId) {
      this.tileId = tileId;
   }

   /**
    * Getting tile location x co-ordinate.
    * @return
    *       tile location x co-ordinate.
    */
   public short getTileLocX() {
      return tileLocX;
   }

   /**
    * Setting tile location x co-ordinate.
    * @param   tileLocX
    *       tile location x co-ordinate.
    */
   public void setTileLocX(short tileLocX) {
      this.tileLocX = tileLocX;
   }

   /**
    * Getting tile location y co-ordinate.
    * @return
    *       tile location y co-ordinate.
    */
   public short getTileLocY() {
      return tileLocY;
   }

   /**
    * Setting tile location y co-ordinate.
    * @param   tileLocY
    *       tile location y co-ordinate.
    */
   public void setTileLocY(short tileLocY) {
      this.tileLocY = tileLocY;
   }

   /**
    * Getting tile width.
    * @return
    *       tile width.
    */
   public short getTileWidth() {
      return tileWidth;
   }

   /**
    * Setting tile width.
    * @param   tileWidth
    *       tile width.
    */
   public void setTileWidth(short tileWidth) {
      this.tileWidth = tileWidth;
   }

   /**
    * Getting valid tile height.
    * @return
    *       valid tile height.
    */
   public short getValidHeight() {
      return validHeight;
   }

   /**
    * Setting valid tile height.
    * @param   validHeight
    *       valid tile height.
    */
   public void setValidHeight(short validHeight) {
      this.validHeight = validHeight;
   }

   /**
    * Getting valid width.
    * @return
    *       valid width.
    */
   public short getValidWidth() {
      return validWidth;
   }

   /**
    * Setting valid tile width.
    * @param   validWidth
    *       valid tile width.
    */
   public void setValidWidth(short validWidth) {
      this.validWidth = validWidth;
   }

   /**
    * Getting valid tile x co-ordinate.
    * @return
    *       valid tile x co-ordinate.
    */
   public short getValidX() {
      return validX;
   }

   /**
    * Setting valid tile x co-ordinate.
    * @param   validX
    *       valid tile x co-ordinate.
    */
   public void setValidX(short validX) {
      this.validX = validX;
   }

   /**
    * Getting valid tile y co-ordinate.
    * @return
    *       valid tile y co-ordinate.
    */
   public short getValidY() {
      return validY;
   }

   /**
    * Setting valid tile y co-ordinate.
    * @param   validY
    *       valid tile y co-ordinate.
    */
   public void setValidY(short validY) {
      this.validY = validY;
   }

   /**
    * Getting video stream.
    * @return
    *       video stream.
    */
   public byte[] getVideoStream() {
      return videoStream;
   }

   /**
    * Setting video stream.
    * @param   videoStream
    *       video stream.
    */
   public void setVideoStream(byte[] videoStream) {
      this.videoStream = videoStream;
   }
   
   /**
    * returns packet type; always 0.
    */
   public int getPacketType() {
      return 0;
   }
   
   /**
    * to get the payload message;
    */
   public RtpMessage getRtpMessage() {
      return rtpMessage;
   }

   public boolean isDesktopTile() {
      return VideoMessage.isDesktopTile(flags);
   }
   
   public boolean isThumbnailTile() {
      return VideoMessage.isThumbnailTile(flags);
   }
   
   public boolean isIFrame() {
      return VideoMessage.isIFrame(flags);
   }
   
   public boolean isPFrame() {
      return VideoMessage.isPFrame(flags);
   }
   
   public boolean isTileCacheUsed() {
      return VideoMessage.isTileCacheUsed(flags);
   }
   
   public boolean isTinyTile() {
      return VideoMessage.isTinyTile(flags);
   }
   
   public static boolean isDesktopTile(long flags) {
      return (flags & MEDIA_FLAGS_TILE_TYPE_D) != 0;
   }
   
   public static boolean isThumbnailTile(long flags) {
      return (flags & MEDIA_FLAGS_TILE_TYPE_T) != 0;
   }
   
   public static boolean isIFrame(long flags) {
      return (flags & MEDIA_FLAGS_H264_FRAME_TYPE_I) != 0;
   }
   
   public static boolean isPFrame(long flags) {
      return (flags & MEDIA_FLAGS_H264_FRAME_TYPE_P) != 0;
   }
   
   public static boolean isTileCacheUsed(long flags) {
      return (flags & MEDIA_FLAGS_TILE_USE_CACHED_I) != 0;
   }
   
   public static boolean isTinyTile(long flags) {
      return (flags & MEDIA_FLAGS_TINY_TILE) != 0;
   }

   
   
   public void deserialize(DataInputStream is) throws IOException {
      Serializer.deserialize(is, rtpMessage);
      mediaSubtype = Serializer.deserializeInt(is);
      playTime = Serializer.deserializeInt(is);
      sendTime = Serializer.deserializeInt(is);
      currentServerState = Serializer.deserializeShort(is);
      tabIndex = Serializer.deserializeByte(is);
      ignore1 = Serializer.deserializeByte(is);
      zoomLevel = Serializer.deserializeShort(is);
      ignore2 = Serializer.deserializeShort(is);
      tileId = Serializer.deserializeShort(is);
      tileLocX = Serializer.deserializeShort(is);
      tileLocY = Serializer.deserializeShort(is);
      validX = Serializer.deserializeShort(is);
      validY = Serializer.deserializeShort(is);
      validWidth = Serializer.deserializeShort(is);
      validHeight = Serializer.deserializeShort(is);
      int numNal = Serializer.deserializeInt(is);
      if (numNal < 0) {
         throw new IOException("Invalid NAL count: " + numNal);
      }
      long nalSizeTotal = 0;
      int[] sizes = new int[Math.min(numNal, 16)];
      for(int i = 0; i < numNal; ++i){
         int nalSize = Serializer.deserializeInt(is);
         if (nalSize < 0) {
            throw new IOException("Invalid NAL size: " + nalSize);
         }
         nalSizeTotal += nalSize;
         if (nalSizeTotal > Integer.MAX_VALUE - 16) {
            throw new IOException("NAL sizes too large: " + nalSizeTotal);
         }
         if (i == sizes.length) {
            int[] grown = new int[(int) Math.min((long) numNal, sizes.length * 2L + 1)];
            System.arraycopy(sizes, 0, grown, 0, sizes.length);
            sizes = grown;
         }
         sizes[i] = nalSize;
      }
      nalSizes = sizes;
      int nalSizeSum = (int) nalSizeTotal;
      flags = Serializer.deserializeInt(is);
      imageX = Serializer.deserializeShort(is);
      imageY = Serializer.deserializeShort(is);
      imageWidth = Serializer.deserializeShort(is);
      imageHeight = Serializer.deserializeShort(is);
      tileWidth = Serializer.deserializeShort(is);
      tileHeight = Serializer.deserializeShort(is);
      if(this.videoStream == null || this.videoStream.length < nalSizeSum){
         this.videoStream = new byte[nalSizeSum + 16];
      }
      try {
         Serializer.deserialize(is, this.videoStream, nalSizeSum);
      } catch (Throwable t) {
         logger.log( Level.WARNING, "Exception in video message serialization:" + nalSizes[0], t );        
         throw new IOException("Video payload could not be read", t);
      }
      this.checksum = Serializer.deserializeInt(is);  
      startTime = System.currentTimeMillis();
   }
   /**
    * @return the currentServerState
    */
   public short getCurrentServerState() {
      return currentServerState;
   }

   /**
    * @param currentServerState the currentServerState to set
    */
   public void setCurrentServerState(short currentServerState) {
      this.currentServerState = currentServerState;
   }

   /**
    * @return the tabIndex
    */
   public byte getTabIndex() {
      return tabIndex;
   }

   /**
    * @param tabIndex the tabIndex to set
    */
   public void setTabIndex(byte tabIndex) {
      this.tabIndex = tabIndex;
   }

   /**
    * @return the zoomLevel
    */
   public short getZoomLevel() {
      return zoomLevel;
   }

   /**
    * @param zoomLevel the zoomLevel to set
    */
   public void setZoomLevel(short zoomLevel) {
      this.zoomLevel = zoomLevel;
   }

   public void serialize(DataOutput out) throws IOException {
      throw new IOException("Not Implemented!");
   }

   public int serializedLength() {
      return 0;
   }
   
   public String toString(){
      return "video_message: id" + getTileId()  
         + "tx=" + getTileLocX()
         + " ty=" + getTileLocY()
         + " tw=" + getTileWidth()
         + " th=" + getTileHeight()
         + " ix=" + getImageX()
         + " iy=" + getImageY()
         + " iw=" + getImageWidth()
         + " ih=" + getImageHeight()
         + " vx=" + getValidX()
         + " vy=" + getValidY()
         + " vw=" + getValidWidth()
         + " vh=" + getValidHeight()
         + " numNals=" + (this.getNalSizes() == null ? 0 : this.getNalSizes().length);
   }

   /**
    * @return the isOccupied
    */
   public boolean isOccupied() {
      return isOccupied;
   }

   /**
    * @param isOccupied the isOccupied to set
    */
   public void setOccupied(boolean isOccupied) {
      this.isOccupied = isOccupied;
   }
   
   /**
    * @return id of this packet
    */
   public long getId(){
      return id;
   }
   
   public long getStartTime() {
      return startTime;
   }
   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }
   
   /**
    * Reads the header up to the tile id, resets the stream and
    * reports whether the message is for tile 0.
    */
   public static boolean isCachable(DataInputStream is) {
      try {
         RtpMessage rtpMessage = new RtpMessage();
         Serializer.deserialize(is, rtpMessage);
         int mediaSubtype = Serializer.deserializeInt(is);
         int playTime = Serializer.deserializeInt(is);
         int sendTime = Serializer.deserializeInt(is);
         short currentServerState = Serializer.deserializeShort(is);
         byte tabIndex = Serializer.deserializeByte(is);
         byte ignore1 = Serializer.deserializeByte(is);
         short zoomLevel = Serializer.deserializeShort(is);
         short ignore2 = Serializer.deserializeShort(is);
         short tileId = Serializer.deserializeShort(is);
         is.reset();
         return (tileId == 0);
      } catch ( Exception e ) {
         logger.log( Level.WARNING, "Exception reading video message header", e );
         try {
            is.reset();
         } catch ( IOException re ) {
            logger.log( Level.WARNING, "Could not reset stream", re );
         }
      } 
      return false;
   }
}
