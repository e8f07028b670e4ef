package com.bellalio.dahuoji.sms;

import java.io.IOException;

/**
 * Extends IOException, so any catch of IOException also catches this.
 */
public class CEFormatException extends IOException {

    /**
     * Constructs CEFormatException with the specified detail message.
     *
     * @param msg
     *            The detail message (which is saved for later retrieval by the
     *            getMessage() method)
     */
    public CEFormatException(String msg) {
        super(msg);
    }
}
