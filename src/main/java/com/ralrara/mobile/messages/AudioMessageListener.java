package com.ralrara.mobile.messages;

/**
 * Callback type with a single method through which a decoded AudioMessage is delivered.
 */
public interface AudioMessageListener {

    public void onAudio(AudioMessage audioMessage);

}
