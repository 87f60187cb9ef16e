/*
 * Cuts an image into consecutive 256-byte packets, of which only the last can be shorter.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import java.util.Arrays;

/**
 * Splits an upgrade image into the packets that the service sends one by one after the image header.
 */
public class CCDTPackets {

    public static final int PACKET_SIZE = 256;

    public byte[][] createPackets(byte[] image) {
        // Ceiling division: 600 bytes gives (600 + 255) / 256 = 3 packets of 256, 256 and 88
        // bytes; an empty image gives none.
        byte[][] packets = new byte[(image.length + PACKET_SIZE - 1) / PACKET_SIZE][];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = Arrays.copyOfRange(image, i * PACKET_SIZE, Math.min(image.length, (i + 1) * PACKET_SIZE));
        }
        return packets;
    }
}
