/*
 * Defines the byte codes for the fields of a packet protocol: status types, device identifiers,
 * categories and the child values for each category. It also defines a start-code byte and a set
 * of int event codes. The class holds only constants and has no behaviour or state.
 */
package com.renleza;

public class packetCommand {
    /**
     * Each get or set request code has an acknowledgement code two higher, so STATUS_GET_REQ 0x01
     * pairs with STATUS_GET_ACK 0x03 and STATUS_SET_REQ 0x02 pairs with STATUS_SET_ACK 0x04.
     */
    public static final byte STATUS_GET_REQ = 0x01;
    public static final byte STATUS_SET_REQ = 0x02;
    public static final byte STATUS_GET_ACK = 0x03;
    public static final byte STATUS_SET_ACK = 0x04;

    public static final byte DEVICE_MSS = 0x01;
    public static final byte DEVICE_MSALITE = 0x02;
    public static final byte DEVICE_OTO = 0x03;
    public static final byte DEVICE_PC = 0x04;
    public static final byte DEVICE_SMART = 0x05;
    /**
     * DEVICE_THIS is an alias for DEVICE_SMART, so the local side identifies itself as 0x05;
     * changing it changes the identity used wherever DEVICE_THIS is referenced.
     */
    public static final byte DEVICE_THIS = DEVICE_SMART;

    /**
     * A category selects which of the child groups below applies; every group restarts at 0x01, so
     * a child byte means something only together with its category.
     */
    public static final byte CATEGORY_LENS = 0x01;
    public static final byte CATEGORY_LEDMODE = 0x02;
    public static final byte CATEGORY_CAMERA = 0x03;
    public static final byte CATEGORY_PAGE = 0x04;
    public static final byte CATEGORY_SYSTEM = 0x05;
    public static final byte CATEGORY_RESULT = 0x06;

    public static final byte LENS_30 = 0x01;
    public static final byte LENS_50 = 0x02;
    public static final byte LENS_120 = 0x03;

    public static final byte LEDMODE_NORMAL = 0x01;
    public static final byte LEDMODE_PL = 0x02;
    public static final byte LEDMODE_UV = 0x03;

    public static final byte CAMERA_LIVE = 0x01;
    public static final byte CAMERA_FREEZE = 0x02;
    public static final byte CAMERA_ANALYSIS = 0x03;

    public static final byte PAGE_MAIN = 0x01;
    public static final byte PAGE_SCOPE = 0x02;
    public static final byte PAGE_CUSTOMER = 0x03;
    public static final byte PAGE_MEASURE = 0x04;
    public static final byte PAGE_TEXTURE = 0x05;
    public static final byte PAGE_PIGMENTATION = 0x06;
    public static final byte PAGE_SEBUM = 0x07;
    public static final byte PAGE_SKINCOLOR = 0x08;
    public static final byte PAGE_KERATIN = 0x09;
    public static final byte PAGE_PORES = 0x0A;
    public static final byte PAGE_WRINKLE = 0x0B;
    public static final byte PAGE_PORPHYRIN = 0x0C;
    public static final byte PAGE_RESULT = 0x0D;

    public static final byte SYSTEM_SERIAL = 0x01;
    public static final byte SYSTEM_TIME = 0x02;
    public static final byte SYSTEM_QUALITY = 0x03;
    public static final byte SYSTEM_RESOLUTION = 0x04;
    public static final byte SYSTEM_PWM = 0x05;
    public static final byte SYSTEM_COLOR = 0x06;
    public static final byte SYSTEM_UPDATE = 0x07;

    public static final byte START_CODE     = 0x64;

    /**
     * These are ints, not bytes, and their values are not contiguous (7 to 9, then 16 to 19), so
     * they should be compared by name rather than by range.
     */
    public static final int DISCONNECT = 7;
    public static final int SOCKET_ERROR = 8;
    public static final int CONNECT = 9;
    public static final int TRY_CONNECT = 16;
    public static final int UPDATE_IMAGE = 17;
    public static final int GET_IP = 18;
    public static final int TIME_OUT = 19;



    /**
     * Result codes are numbered apart from page codes, so RESULT_TEXTURE is 0x01 while
     * PAGE_TEXTURE is 0x05; mapping between the two must not assume equal values.
     */
    public static final byte RESULT_TEXTURE = 0x01;
    public static final byte RESULT_PIGMENTATION = 0x02;
    public static final byte RESULT_SEBUM = 0x03;
    public static final byte RESULT_SKINCOLOR = 0x04;
    public static final byte RESULT_KERATIN = 0x05;
    public static final byte RESULT_PORES = 0x06;
    public static final byte RESULT_WRINKLE = 0x07;
    public static final byte RESULT_PORPHYRIN = 0x08;
    public static final byte RESULT_RESULT = 0x09;

}
