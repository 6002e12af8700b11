package com.alritra.gamesdk.model;

/** Lets a listener answer an AIHelp event that waits for the game (e.g. enterprise auth). */
public interface HelpAcknowledgment {
    void acknowledge(String data);
}
