package com.alritra.gamesdk.event.data;

import android.content.Intent;

/** Host events handed to the channel SDKs. */
public final class GameEventData {
    private GameEventData() {
    }

    /** A result that came back to the activity (onActivityResult). */
    public static class ActivityResult {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
