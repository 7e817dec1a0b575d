package com.norlelor.mycurrency.currency.parser;

import app.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;

public class StreamReader {

    static {
        DebugLog.classTag(StreamReader.class);
    }

    private final InputStream stream;

    public StreamReader(InputStream stream) {
        this.stream = stream;
    }

    public String readAll() throws IOException {
        StringBuilder builder = new StringBuilder();
        byte b[] = new byte[200];
        int bytesRead;
        // Stops on -1 at end of stream and also on a read of 0 bytes; bytes are decoded per chunk
        // with the platform charset, so a multibyte character split across a 200-byte boundary is
        // garbled.
        while ((bytesRead = this.stream.read(b)) > 0) {
            builder.append(new String(b, 0, bytesRead));
        }
        return builder.toString();
    }
}
