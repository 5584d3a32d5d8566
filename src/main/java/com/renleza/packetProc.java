/*
 * Declares static native methods from the packet_proc library: one builds a set packet, one builds
 * an acknowledgement, and the others read single bytes from a received packet.
 */
package com.renleza;

public class packetProc {
    static {
        // If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and
        // class initialization fails.
        System.loadLibrary("packet_proc");
    }

    public static native byte[] reqSetPacket(byte category, byte childCategory, byte[] value, byte length);

    public static native byte[] ackPacket(byte[] req, int length);

    public static native byte parsingStatus(byte[] req);
    public static native byte parsingResult_grade(byte[] req);
    public static native byte parsingResult_value(byte[] req);
    public static native byte parsingDeviceID(byte[] req);
    public static native byte parsingCategory(byte[] req);
    public static native byte parsingType(byte[] req);
    public static native byte integrityPacket(byte[] req, int length);

}
