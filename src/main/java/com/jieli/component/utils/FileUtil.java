package com.jieli.component.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * The whole file's bytes; an empty array when it cannot be read.
     */
    public static byte[] getBytes(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            // readFully throws on a short read, which also ends in the empty result.
            file.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable file and an empty one both give a zero-length array.
            return new byte[0];
        }
    }
}
