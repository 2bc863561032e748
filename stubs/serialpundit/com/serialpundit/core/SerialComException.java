/*
 * Stand-in for SerialPundit's SerialComException: SerialPundit is not served by any registry here.
 * Only what this program uses; an IOException, as the callers' catch blocks need.
 */
package com.serialpundit.core;

import java.io.IOException;

public class SerialComException extends IOException {

    public SerialComException(String message) {
        super(message);
    }
}
