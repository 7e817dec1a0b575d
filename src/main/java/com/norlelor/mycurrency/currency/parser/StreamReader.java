package com.norlelor.mycurrency.currency.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader {

    private final InputStream stream;

    public StreamReader(InputStream stream) {
        this.stream = stream;
    }

    public String readAll() throws IOException {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        byte b[] = new byte[200];
        int bytesRead;
        // Stops on -1 at end of stream and also on a read of 0 bytes; the bytes are decoded once
        // at the end with the platform charset, so no multibyte character is split.
        while ((bytesRead = this.stream.read(b)) > 0) {
            builder.write(b, 0, bytesRead);
        }
        return builder.toString();
    }
}
