package com.ralrara.mobile.messages;

/**
 * One callback per incoming control message type. Callbacks without an argument receive nothing
 * beyond the fact that the message arrived.
 */
public interface ControlMessageListener {
    public void onTextDataMessage(TextMessage message);
    public void onTextListAckMessage();
    public void onListBoxDataMessage(ListBoxMessage message);
    public void onServerStateMessage(ServerStateInfoMessage message);
    public void onDownloadFileMessage(DownloadMessage message);
    public void onSharedContentMessage(SharedContentMessage message);
    /**
     * Receives a plain String rather than a message object.
     */
    public void onCurrentURLMessage(String url);
    public void onPhoneNumberMessage(String phoneNumber);
    public void onClearContextualZoomMessage();
    public void onContextualZoomRectMessage(RectMessage message);
    public void onAllContextualZoomRectMessage(ContextualRectArrayMessage message);
    /**
     * Server sends this message to notify the client that page state message has changed.
     * 
     * @param message The new page state.
     */
    public void onUpdatePageStateMessage(PageStateMessage message);

    /**
     * Server sends this message to client after it receives SpatialNavigationInitMessage from client
     *  with the initialization data.
     * @param message The SpatialNavigationMessage from server.
     */
    public void onSpatialNavigationInitMessage(SpatialNavigationInitMessage message);
}
