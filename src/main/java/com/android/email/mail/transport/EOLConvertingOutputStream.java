package com.android.email.mail.transport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This filter converts a bare <LF> to <CR><LF> while writing, drops zero
 * bytes and completes a trailing <CR> with <LF> on flush.
 */
public class EOLConvertingOutputStream extends FilterOutputStream {
    /**
     * Last byte passed through. It starts at 0, a value write never stores because zero bytes are
     * dropped.
     */
    int lastChar;

    /**
     * Create a new converting stream that writes to {@code out}.
     * The output is not automatically flushed.
     */
    public EOLConvertingOutputStream(OutputStream out) {
        super(out);
    }

    @Override public void write(int oneByte) throws IOException {
        if (oneByte == 0) {
            return;
        }
        // A LF that directly follows a CR is passed as is, so existing CRLF pairs are not doubled.
        if (oneByte == '\n') {
            if (lastChar != '\r') {
                super.write('\r');
            }
        }
        super.write(oneByte);
        lastChar = oneByte;
    }

    /**
     * Completes a trailing CR and records the LF, so a second flush adds nothing.
     */
    @Override public void flush() throws IOException {
        if (lastChar == '\r') {
            super.write('\n');
            lastChar = '\n';
        }
        super.flush();
    }
}
