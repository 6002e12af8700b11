package com.alritra.gamesdk.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Files the SDK keeps on the device. */
public final class SDKBufDir {
    private SDKBufDir() {
    }

    /** The file's text; "" when it cannot be read. */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SDKLog.e("readFile " + path, e);
            return "";
        }
    }
}
