/*
 * make3d: prepares the data of the 3D skin model (com.renleza.data3d).
 */
#include <jni.h>
#include <stdlib.h>

/* Averages each factor x factor block of the RGB image src (width x height) into one RGB pixel
 * of dst (width/factor x height/factor). A missing or short image leaves dst as it is. */
JNIEXPORT void JNICALL Java_com_renleza_data3d_scaledown(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height, jint factor)
{
    if (src == NULL || dst == NULL || factor <= 0 || width < factor || height < factor)
        return;
    int dw = width / factor, dh = height / factor, n = factor * factor;
    if ((*env)->GetArrayLength(env, src) < width * height * 3
            || (*env)->GetArrayLength(env, dst) < dw * dh * 3)
        return;

    unsigned char *s = (unsigned char *)(*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *d = (unsigned char *)(*env)->GetByteArrayElements(env, dst, NULL);
    for (int y = 0; y < dh; y++) {
        for (int x = 0; x < dw; x++) {
            int sum[3] = { 0, 0, 0 };
            for (int by = 0; by < factor; by++) {
                const unsigned char *p = s + ((y * factor + by) * width + x * factor) * 3;
                for (int bx = 0; bx < factor * 3; bx++)
                    sum[bx % 3] += p[bx];
            }
            for (int c = 0; c < 3; c++)
                d[(y * dw + x) * 3 + c] = (unsigned char)(sum[c] / n);
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *)s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *)d, 0);
}

/* Height map of the RGB image src into dst (one byte a pixel): the grey level smoothed over a
 * fixedwidth x fixedheight window, plus scaleX times the pixel's own detail against that
 * average, lifted by scaleY of the full range. 0 on success, -1 on bad input. */
JNIEXPORT jint JNICALL Java_com_renleza_data3d_make(JNIEnv *env, jclass cls, jbyteArray src,
        jbyteArray dst, jint width, jint height, jint fixedwidth, jint fixedheight,
        jfloat scaleX, jfloat scaleY)
{
    if (src == NULL || dst == NULL || width <= 0 || height <= 0 || fixedwidth <= 0 || fixedheight <= 0
            || (*env)->GetArrayLength(env, src) < width * height * 3
            || (*env)->GetArrayLength(env, dst) < width * height)
        return -1;

    unsigned char *s = (unsigned char *)(*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *d = (unsigned char *)(*env)->GetByteArrayElements(env, dst, NULL);
    int *grey = malloc(sizeof(int) * width * height);
    if (grey == NULL) {
        (*env)->ReleaseByteArrayElements(env, src, (jbyte *)s, JNI_ABORT);
        (*env)->ReleaseByteArrayElements(env, dst, (jbyte *)d, JNI_ABORT);
        return -1;
    }
    for (int i = 0; i < width * height; i++)
        grey[i] = (s[i * 3] * 299 + s[i * 3 + 1] * 587 + s[i * 3 + 2] * 114) / 1000;

    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int sum = 0, count = 0;
            for (int wy = y - fixedheight / 2; wy < y - fixedheight / 2 + fixedheight; wy++) {
                for (int wx = x - fixedwidth / 2; wx < x - fixedwidth / 2 + fixedwidth; wx++) {
                    if (wx >= 0 && wy >= 0 && wx < width && wy < height) {
                        sum += grey[wy * width + wx];
                        count++;
                    }
                }
            }
            float mean = (float)sum / count;
            float h = mean + scaleX * (grey[y * width + x] - mean) + scaleY * 255;
            d[y * width + x] = (unsigned char)(h < 0 ? 0 : h > 255 ? 255 : h);
        }
    }
    free(grey);
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *)s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *)d, 0);
    return 0;
}
