package com.alritra.gamesdk.model;

/** Hears one AIHelp event type; eventSource is the event's JSON. */
public interface HelpAsyncEventListener {
    void onAsyncEventReceived(String eventSource, HelpAcknowledgment acknowledgment);
}
