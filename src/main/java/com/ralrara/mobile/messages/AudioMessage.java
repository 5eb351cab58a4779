/*
 * Decodes incoming audio packets whose first byte selects the kind. A header carries only raw
 * bytes, a frame carries play and send times before its bytes, and an end-of-stream marker carries
 * nothing. The message is receive-only, because serialize always throws.
 */
package com.ralrara.mobile.messages;

import com.ralrara.mobile.util.RalraraException;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class AudioMessage implements NetworkMessage {

    public static final int AUDIO_AAC_HEADER = 0;
    public static final int AUDIO_AAC_FRAME = 1;
    public static final int AUDIO_AAC_EOS = 2;
    private int mediaSubtype;
    private int playTime;
    private int sendTime;
    private byte[] audioData;


    /* Debug */
    public final String toString() {
        StringBuffer sResult = new StringBuffer();
        sResult.append(" Media Subtype is : " + mediaSubtype);
        sResult.append(" Play Time is : " + playTime);
        sResult.append(" Send Time is : " + sendTime);

        if (audioData != null)
            sResult.append(" Audio data  : " + audioData.length);
        return sResult.toString();
    }

    public AudioMessage() {
        super();
        // Defaults to a frame with zero times until deserialize or the setters change them.
        mediaSubtype = AUDIO_AAC_FRAME;
        playTime = 0;
        sendTime = 0;

    }

    public int getMediaSubtype() {
        return mediaSubtype;
    }

    public void setMediaSubtype(byte mediaSubtype) {
        this.mediaSubtype = mediaSubtype;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public int getSendTime() {
        return sendTime;
    }

    public void setSendTime(int sendTime) {
        this.sendTime = sendTime;
    }

    public byte[] getAudioDataBytes() {
        return audioData;
    }

    public void setAudioDataBytes(byte[] audioDataBytes) throws RalraraException {
        audioData = audioDataBytes;
    }

    public void deserialize(DataInputStream inputStream) throws IOException {

        // For AUDIO_AAC_EOS or any unknown value nothing more is read, and the previous audio data
        // stays in place.
        mediaSubtype = Serializer.deserializeByte(inputStream);

        switch (mediaSubtype) {
            case AUDIO_AAC_HEADER:
                // The payload length is taken from available(), so the stream must report every
                // remaining message byte, as a stream over an in-memory buffer does; bytes that
                // have not yet arrived would be left out.
                int headerLength = inputStream.available();
                audioData = new byte[headerLength];
                inputStream.readFully(audioData);
                break;

            case AUDIO_AAC_FRAME:
                // A frame's two int times come first, and the rest of the stream is the audio
                // data.
                playTime = Serializer.deserializeInt(inputStream);
                sendTime = Serializer.deserializeInt(inputStream);
                int audioLength = inputStream.available();
                audioData = new byte[audioLength];
                inputStream.readFully(audioData);
                break;
        }
    }

    public void serialize(DataOutput outputStream) throws IOException {
        throw new IOException("Not Implemented!");
    }

    public int serializedLength() {
        return Serializer.serializedLength(this);
    }

}
