/*
 * Callback interface through which each VideoMessage is handed to a receiver.
 */
package com.ralrara.mobile.messages;

public interface VideoMessageListener {
   public void onVideo( VideoMessage message );
}
