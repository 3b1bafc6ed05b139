/*
 * ESC a n justifies lines for n 0, 1 and 2; 0x0A prints the buffer and feeds one line.
 */
package com.peltezo.aisfbb.thermal;

/**
 * ESC/POS printer commands.
 */
public class EscPosCommands {
    public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ESC_ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ESC_ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    public static final byte[] FEED_LINE = {0x0A};
}
