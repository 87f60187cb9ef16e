/*
 * Splits an MCU update file into length-prefixed parts. It reads the file whole into memory, walks
 * a cursor over the 4-byte lengths and copies each body into its own array. Any layout error
 * aborts with an IOException instead of returning partial parts.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import com.cc.ccdtdiagapp.CCDTDiagApp;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Splits an MCU .c13 image into its parts.
 */
public class C13Parser {

    /**
     * Reads filesDir + relativePath: a sequence of parts, each a 4-byte big-endian length and
     * that many bytes (part 0 the MCU OS, part 1 the MCU app). Throws on a malformed file or
     * when there is no part.
     */
    public static ArrayList<byte[]> DeFragment(String relativePath) throws Exception {
        // getFilesDir() + relativePath is plain string concatenation, so relativePath must begin
        // with a separator, e.g. "/mcu/app.c13".
        byte[] data = Files.readAllBytes(new File(CCDTDiagApp.getAppContext().getFilesDir() + relativePath).toPath());
        ArrayList<byte[]> parts = new ArrayList<>();
        int position = 0;
        while (position < data.length) {
            if (position + 4 > data.length) {
                throw new IOException("Truncated part length at " + position);
            }
            // Masking with 0xFFFFFFFFL reads the length as unsigned. A length with the top bit set
            // therefore becomes a large positive number that fails the bounds check below instead
            // of going negative.
            long length = ByteBuffer.wrap(data, position, 4).getInt() & 0xFFFFFFFFL;
            position += 4;
            if (position + length > data.length) {
                throw new IOException("Part length " + length + " runs past the end of the file");
            }
            // The check above keeps length within the array, so the int cast loses nothing, and a
            // zero length adds an empty part. Example: 00 00 00 02 AA BB gives one part [AA BB].
            parts.add(Arrays.copyOfRange(data, position, position + (int) length));
            position += (int) length;
        }
        if (parts.isEmpty()) {
            throw new IOException("No part in " + relativePath);
        }
        return parts;
    }
}
