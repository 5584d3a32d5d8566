/*
 * STAND-IN for the scope maker's skin-analysis engine (libmsa, com.renleza.imageProcess), which
 * can't be had. Each analysis counts the pixels of a plain kind (dark, bright, edge, colourless or
 * red) in the RGB pixels it is given (the bytes of jpegProcess.jpegDecode), marks them with 255
 * in dst (width*height) and returns a raw value in the range that Measure_Activity normalises for
 * that measurement. It measures nothing of real skin.
 */
#include <jni.h>
#include <stdlib.h>

static int y_r[256], y_g[256], y_b[256];

/* Lookup tables for the luma of an RGB pixel, Y = 0.299 R + 0.587 G + 0.114 B. */
JNIEXPORT void JNICALL Java_com_renleza_imageProcess_initYUVTable(JNIEnv *env, jclass cls)
{
    for (int i = 0; i < 256; i++) {
        y_r[i] = i * 299;
        y_g[i] = i * 587;
        y_b[i] = i * 114;
    }
}

typedef struct {
    const unsigned char *src;
    int width, height;
    int limit;      /* the luma bound of the kind counted */
} image_t;

typedef int (*pixel_test)(const image_t *img, int x, int y);

static int luma(const image_t *img, int x, int y)
{
    const unsigned char *p = img->src + (y * img->width + x) * 3;
    return (y_r[p[0]] + y_g[p[1]] + y_b[p[2]]) / 1000;
}

static int mean_luma(const image_t *img)
{
    long sum = 0;
    for (int y = 0; y < img->height; y++)
        for (int x = 0; x < img->width; x++)
            sum += luma(img, x, y);
    return (int)(sum / ((long)img->width * img->height));
}

/* src holds width x height RGB pixels and dst, when given, a byte for each */
static int usable(JNIEnv *env, jbyteArray src, jbyteArray dst, int width, int height)
{
    return src != NULL && width > 0 && height > 0 && (*env)->GetArrayLength(env, src) >= width * height * 3
            && (dst == NULL || (*env)->GetArrayLength(env, dst) >= width * height);
}

/* Counts the pixels inside left, top, right, bottom that pass test and marks them in dst (when
 * given); margin, added to the mean luma, gives the test its limit. -1 when src is unusable. */
static long count(JNIEnv *env, jbyteArray src, jbyteArray dst, int width, int height, pixel_test test,
        int margin, int left, int top, int right, int bottom)
{
    if (!usable(env, src, dst, width, height))
        return -1;
    image_t img = { (unsigned char *)(*env)->GetByteArrayElements(env, src, NULL), width, height, 0 };
    unsigned char *marks = dst == NULL ? NULL : (unsigned char *)(*env)->GetByteArrayElements(env, dst, NULL);
    img.limit = mean_luma(&img) + margin;
    long hits = 0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int hit = x >= left && x < right && y >= top && y < bottom && test(&img, x, y);
            if (marks != NULL)
                marks[y * width + x] = hit ? 255 : 0;
            hits += hit;
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *)img.src, JNI_ABORT);
    if (marks != NULL)
        (*env)->ReleaseByteArrayElements(env, dst, (jbyte *)marks, 0);
    return hits;
}

/* hits per `scale` pixels of the image, 0 when there was no image */
static jint share(long hits, int width, int height, int scale)
{
    return hits < 0 ? 0 : (jint)(hits * scale / ((long)width * height));
}

static int darker(const image_t *img, int x, int y)
{
    return luma(img, x, y) < img->limit;
}

/* a luma step over 24 to the right and down */
static int edge(const image_t *img, int x, int y)
{
    int l = luma(img, x, y);
    return (x + 1 < img->width ? abs(l - luma(img, x + 1, y)) : 0)
            + (y + 1 < img->height ? abs(l - luma(img, x, y + 1)) : 0) > 24;
}

static int shining(const image_t *img, int x, int y)
{
    return luma(img, x, y) > 200;
}

/* bright (luma over 150) and nearly colourless (channel spread under 30) */
static int flaking(const image_t *img, int x, int y)
{
    const unsigned char *p = img->src + (y * img->width + x) * 3;
    int max = p[0] > p[1] ? (p[0] > p[2] ? p[0] : p[2]) : (p[1] > p[2] ? p[1] : p[2]);
    int min = p[0] < p[1] ? (p[0] < p[2] ? p[0] : p[2]) : (p[1] < p[2] ? p[1] : p[2]);
    return luma(img, x, y) > 150 && max - min < 30;
}

/* red over green and blue by 40 */
static int red(const image_t *img, int x, int y)
{
    const unsigned char *p = img->src + (y * img->width + x) * 3;
    return p[0] > p[1] + 40 && p[0] > p[2] + 40;
}

/* Texture: edge pixels per ten thousand. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeRoughness(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height)
{
    return share(count(env, src, dst, width, height, edge, 0, 0, 0, width, height), width, height, 10000);
}

/* Pigmentation: percent of the pixels that are not pigmented spots (darker than the mean by 30). */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzePigmentation(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height)
{
    long spots = count(env, src, dst, width, height, darker, -30, 0, 0, width, height);
    return spots < 0 ? 0 : 100 - share(spots, width, height, 100);
}

/* Sebum: percent of shining pixels. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeSebum(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height)
{
    return share(count(env, src, dst, width, height, shining, 0, 0, 0, width, height), width, height, 100);
}

/* Skin tone: the mean luma on a 0..100 scale. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeSkinColor(JNIEnv *env, jclass cls,
        jbyteArray src, jint width, jint height)
{
    if (!usable(env, src, NULL, width, height))
        return 0;
    jbyte *pixels = (*env)->GetByteArrayElements(env, src, NULL);
    image_t img = { (unsigned char *)pixels, width, height, 0 };
    int tone = mean_luma(&img) * 100 / 255;
    (*env)->ReleaseByteArrayElements(env, src, pixels, JNI_ABORT);
    return tone;
}

/* Keratin: percent of flaking pixels. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeSquama(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height)
{
    return share(count(env, src, dst, width, height, flaking, 0, 0, 0, width, height), width, height, 100);
}

/* Pores: count of dark pixels (20 under the mean) inside left, top, right, bottom. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzePores(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    long hits = count(env, src, dst, width, height, darker, -20, left, top, right, bottom);
    return hits < 0 ? 0 : (jint)hits;
}

/* Wrinkles: count of line pixels (10 under the mean) inside left, top, right, bottom. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeWrinkle(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    long hits = count(env, src, dst, width, height, darker, -10, left, top, right, bottom);
    return hits < 0 ? 0 : (jint)hits;
}

/* Porphyrins: count of red-orange pixels inside left, top, right, bottom. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzePorphyrins(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    long hits = count(env, src, dst, width, height, red, 0, left, top, right, bottom);
    return hits < 0 ? 0 : (jint)hits;
}
