/*
 * packet_proc: builds and parses the command packets exchanged with the scope (com.renleza.packetProc).
 *
 * Frame: [0] START_CODE, [1] status, [2] device id, [3] category, [4] child category (type),
 * [5] body length, then the body, then a two-byte tail holding the 16-bit sum of every byte
 * before it, high byte first. A result body is the value, then the grade.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define START_CODE      0x64
#define STATUS_GET_REQ  0x01
#define STATUS_SET_REQ  0x02
#define STATUS_GET_ACK  0x03
#define STATUS_SET_ACK  0x04
#define DEVICE_THIS     0x05
#define HEADER_SIZE     6
#define TAIL_SIZE       2

enum { POS_START, POS_STATUS, POS_DEVICE, POS_CATEGORY, POS_TYPE, POS_LENGTH };

static void put_checksum(jbyte *packet, int body_size)
{
    unsigned int sum = 0;
    int i, end = HEADER_SIZE + body_size;

    for (i = 0; i < end; i++)
        sum += (unsigned char)packet[i];
    packet[end] = (jbyte)((sum >> 8) & 0xFF);
    packet[end + 1] = (jbyte)(sum & 0xFF);
}

static jbyteArray to_array(JNIEnv *env, const jbyte *packet, int size)
{
    jbyteArray array = (*env)->NewByteArray(env, size);

    if (array != NULL)
        (*env)->SetByteArrayRegion(env, array, 0, size, packet);
    return array;
}

/* Byte pos of req, or 0 when req is too short to hold it. */
static jbyte byte_at(JNIEnv *env, jbyteArray req, int pos)
{
    jbyte value = 0;

    if (req != NULL && (*env)->GetArrayLength(env, req) > pos)
        (*env)->GetByteArrayRegion(env, req, pos, 1, &value);
    return value;
}

JNIEXPORT jbyteArray JNICALL Java_com_renleza_packetProc_reqSetPacket(JNIEnv *env, jclass cls,
        jbyte category, jbyte child, jbyteArray value, jbyte length)
{
    jbyte packet[HEADER_SIZE + 127 + TAIL_SIZE];
    int body_size = length < 0 ? 0 : length;

    if (value == NULL)
        body_size = 0;
    else if ((*env)->GetArrayLength(env, value) < body_size)
        body_size = (*env)->GetArrayLength(env, value);

    packet[POS_START] = START_CODE;
    packet[POS_STATUS] = STATUS_SET_REQ;
    packet[POS_DEVICE] = DEVICE_THIS;
    packet[POS_CATEGORY] = category;
    packet[POS_TYPE] = child;
    packet[POS_LENGTH] = (jbyte)body_size;
    if (body_size > 0)
        (*env)->GetByteArrayRegion(env, value, 0, body_size, packet + HEADER_SIZE);
    put_checksum(packet, body_size);
    return to_array(env, packet, HEADER_SIZE + body_size + TAIL_SIZE);
}

JNIEXPORT jbyte JNICALL Java_com_renleza_packetProc_integrityPacket(JNIEnv *env, jclass cls,
        jbyteArray req, jint length)
{
    jbyte packet[HEADER_SIZE + 127 + TAIL_SIZE];
    int body_size;

    if (req == NULL || length < HEADER_SIZE + TAIL_SIZE || length > (int)sizeof(packet)
            || (*env)->GetArrayLength(env, req) < length)
        return 0;
    (*env)->GetByteArrayRegion(env, req, 0, length, packet);
    body_size = packet[POS_LENGTH];
    if (packet[POS_START] != START_CODE || body_size < 0
            || length != HEADER_SIZE + body_size + TAIL_SIZE)
        return 0;

    jbyte tail[TAIL_SIZE] = { packet[length - 2], packet[length - 1] };
    put_checksum(packet, body_size);
    return packet[length - 2] == tail[0] && packet[length - 1] == tail[1];
}

/* The answer to a request: GET_REQ becomes GET_ACK and SET_REQ becomes SET_ACK, sent by this
 * device; the rest of the packet is echoed. Anything that is not a whole request gives null. */
JNIEXPORT jbyteArray JNICALL Java_com_renleza_packetProc_ackPacket(JNIEnv *env, jclass cls,
        jbyteArray req, jint length)
{
    jbyte packet[HEADER_SIZE + 127 + TAIL_SIZE];

    if (!Java_com_renleza_packetProc_integrityPacket(env, cls, req, length))
        return NULL;
    (*env)->GetByteArrayRegion(env, req, 0, length, packet);
    if (packet[POS_STATUS] == STATUS_GET_REQ)
        packet[POS_STATUS] = STATUS_GET_ACK;
    else if (packet[POS_STATUS] == STATUS_SET_REQ)
        packet[POS_STATUS] = STATUS_SET_ACK;
    else
        return NULL;
    packet[POS_DEVICE] = DEVICE_THIS;
    put_checksum(packet, packet[POS_LENGTH]);
    return to_array(env, packet, length);
}

JNIEXPORT jbyte JNICALL Java_com_renleza_packetProc_parsingStatus(JNIEnv *env, jclass cls, jbyteArray req)
{
    return byte_at(env, req, POS_STATUS);
}

JNIEXPORT jbyte JNICALL Java_com_renleza_packetProc_parsingDeviceID(JNIEnv *env, jclass cls, jbyteArray req)
{
    return byte_at(env, req, POS_DEVICE);
}

JNIEXPORT jbyte JNICALL Java_com_renleza_packetProc_parsingCategory(JNIEnv *env, jclass cls, jbyteArray req)
{
    return byte_at(env, req, POS_CATEGORY);
}

JNIEXPORT jbyte JNICALL Java_com_renleza_packetProc_parsingType(JNIEnv *env, jclass cls, jbyteArray req)
{
    return byte_at(env, req, POS_TYPE);
}

JNIEXPORT jbyte JNICALL Java_com_renleza_packetProc_parsingResult_1value(JNIEnv *env, jclass cls, jbyteArray req)
{
    return byte_at(env, req, POS_LENGTH) >= 1 ? byte_at(env, req, HEADER_SIZE) : 0;
}

JNIEXPORT jbyte JNICALL Java_com_renleza_packetProc_parsingResult_1grade(JNIEnv *env, jclass cls, jbyteArray req)
{
    return byte_at(env, req, POS_LENGTH) >= 2 ? byte_at(env, req, HEADER_SIZE + 1) : 0;
}
