package com.alritra.gamesdk.model;

/** AIHelp events a game can listen to. */
public enum HelpEventType {
    INITIALIZATION,
    USER_LOGIN,
    ENTERPRISE_AUTH,
    SESSION_OPEN,
    SESSION_CLOSE,
    MESSAGE_ARRIVAL,
    LOG_UPLOAD,
    URL_CLICK
}
