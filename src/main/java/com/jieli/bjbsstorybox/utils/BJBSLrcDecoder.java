package com.jieli.bjbsstorybox.utils;

import com.jieli.filebrowse.interfaces.lrc.LrcDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes the lyric bytes the speaker sends as a UTF-8 .lrc file. Like the music names they are
 * UTF-16LE (marked by the bytes FF FE first) or else GBK.
 */
public class BJBSLrcDecoder implements LrcDecoder {

    @Override
    public void decode(byte[] data, File target) throws IOException {
        String text;
        // The bytes are masked with 0xFF because Java bytes are signed. Data shorter than two
        // bytes is always read as GBK.
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            // The FF FE mark is skipped, so it does not reach the text.
            text = new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        } else {
            text = new String(data, Charset.forName("GBK"));
        }
        // The target file is overwritten, not appended to, and try-with-resources closes it even
        // when write throws.
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
