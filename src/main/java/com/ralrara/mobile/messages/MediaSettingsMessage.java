/*
 * Sends client media settings to the peer as one string of comma-separated key=value pairs rather
 * than as binary fields. serialize builds that string from the instance's video and audio values,
 * device details from DeviceInfoUtil and three static values shared by every instance, then writes
 * it through a StringMessage and logs it. deserialize only reads the string back into
 * stringMessage and does not parse the numeric fields from it. toList and fromList move the seven
 * settings to and from a list of integers.
 */
package com.ralrara.mobile.messages;

import com.ralrara.mobile.util.DeviceInfoUtil;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaSettingsMessage implements NetworkMessage {

	private static final Logger logger = Logger.getLogger(
			MediaSettingsMessage.class.getName());

	private int videoWidth;
	private int videoHeight;
	private short videoFrameRateDivisor;
	private int videoBitRate;
	private int audioSampleRate;
	private short audioChannel;

	private StringMessage stringMessage = new StringMessage();

	private boolean isDebugMsg;
	
	/**
	 * These are static, so setScreenWidth, setScreenHeight and setProfile affect every message
	 * serialized afterwards, not just one instance.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static String profile;

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public short getVideoFrameRateDivisor() {
		return videoFrameRateDivisor;
	}

	public void setVideoFrameRateDivisor(short videoFrameRateDivisor) {
		this.videoFrameRateDivisor = videoFrameRateDivisor;
	}

	public int getVideoBitRate() {
		return videoBitRate;
	}

	public void setVideoBitRate(int videoBitRate) {
		this.videoBitRate = videoBitRate;
	}

	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}

	public short getAudioChannel() {
		return audioChannel;
	}

	public void setAudioChannel(short audioChannel) {
		this.audioChannel = audioChannel;
	}

	public static void setScreenWidth(int screenWidth) {
		MediaSettingsMessage.screenWidth = screenWidth;
	}

	public static void setScreenHeight(int screenHeight) {
		MediaSettingsMessage.screenHeight = screenHeight;
	}
	
	public boolean isDebugMsg() {
		return isDebugMsg;
	}

	public static void setProfile(String profile) {
		MediaSettingsMessage.profile = profile;
	}
	
	public static String getProfile() {
		return profile;
	}

	public void setDebugMsg(boolean isDebugMsg) {
		this.isDebugMsg = isDebugMsg;
	}
	
	public void deserialize(DataInputStream in) throws IOException {
		stringMessage.deserialize(in);
	}

	public void serialize(DataOutput out) throws IOException {
		StringBuilder sb = new StringBuilder();
		
		// Only a debug message carries the explicit video and audio values; otherwise the string
		// just says forceStreamingSettings=false. For getMessageForDebug the prefix is
		// forceStreamingSettings=true,videoWidth=400,videoHeight=192,videoFrameRateDivisor=2,videoBitrate=150,audioSampleRate=16000,audioChannels=1,
		// and the trailing comma joins it to the device fields.
		if (isDebugMsg) {
			sb.append("forceStreamingSettings=true,")
			.append("videoWidth=").append(videoWidth).append(",")
			.append("videoHeight=").append(videoHeight).append(",")
			.append("videoFrameRateDivisor=").append(videoFrameRateDivisor).append(",")
			.append("videoBitrate=").append(videoBitRate).append(",")
			.append("audioSampleRate=").append(audioSampleRate).append(",")
			.append("audioChannels=").append(audioChannel).append(",");
		} else {
			sb.append("forceStreamingSettings=false,");
		}
		
		sb.append("networkConnection=").append(DeviceInfoUtil.getNetworkType()).append(",")
		.append("phoneModel=").append(DeviceInfoUtil.getDeviceModelName()).append(",")
		.append("screenWidth=").append(screenWidth).append(",")
		.append("screenHeight=").append(screenHeight);
		
		// A null, empty or all-whitespace profile adds nothing; any other value appends both the
		// profile pair and crapMode=true.
		if ((profile != null) && !profile.trim().equals("")) {
			sb.append(",profile=").append(profile);
			sb.append(",crapMode=true");
		}
		
		stringMessage.setString(sb.toString());

		stringMessage.serialize(out);

		logger.log(Level.INFO, sb.toString());
	}

	public int serializedLength() {
		return Serializer.serializedLength(this);
	}
  
	public List<Integer> toList() {
		List<Integer> list = new ArrayList<>();
		
		list.add(videoWidth);
		list.add(videoHeight);
		list.add((int)videoFrameRateDivisor);
		list.add(videoBitRate);
		list.add(audioSampleRate);
		list.add((int)audioChannel);
        // The flag is stored inverted: true becomes 0 and false becomes 1, and fromList reverses
        // this.
        list.add(isDebugMsg?0:1);
		
		return list;
	}
	
	/**
	 * Expects at least seven entries in the order toList writes them; a shorter list throws from
	 * get, and the two short fields keep only the low 16 bits of their integers.
	 */
	public void fromList(List<Integer> list) {
        videoWidth = list.get(0);
        videoHeight = list.get(1);
    
        videoFrameRateDivisor = list.get(2).shortValue();
        videoBitRate = list.get(3);
        audioSampleRate = list.get(4);
        
        audioChannel = list.get(5).shortValue();
        isDebugMsg = (list.get(6)==0);
    }

	public static MediaSettingsMessage getMessageForDebug() {
        MediaSettingsMessage msg = new MediaSettingsMessage(); 
        msg.isDebugMsg = true;
        msg.videoWidth = 400;
        msg.videoHeight = 192;
        msg.videoFrameRateDivisor = 2;
        msg.videoBitRate = 150;
        msg.audioSampleRate = 16000;
        msg.audioChannel = 1; 
        return msg;
	}
}
