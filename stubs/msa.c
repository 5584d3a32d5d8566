/*
 * STAND-IN for the scope maker's skin-analysis engine (libmsa, com.renleza.imageProcess), which
 * can't be had. Each analysis computes a plain figure from the RGB pixels it is given (the bytes
 * of jpegProcess.jpegDecode), marks the pixels it counted with 255 in dst (width*height) and
 * returns a raw value in the range that Measure_Activity normalises for that measurement. It
 * measures nothing of real skin.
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
    JNIEnv *env;
    jbyteArray src_array, dst_array;
    unsigned char *src, *dst;
    int width, height;
} image_t;

static int open_image(image_t *img, JNIEnv *env, jbyteArray src, jbyteArray dst, int width, int height)
{
    img->env = env;
    img->src_array = src;
    img->dst_array = dst;
    img->width = width;
    img->height = height;
    img->src = img->dst = NULL;
    if (src == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, src) < width * height * 3
            || (dst != NULL && (*env)->GetArrayLength(env, dst) < width * height))
        return 0;
    img->src = (unsigned char *)(*env)->GetByteArrayElements(env, src, NULL);
    if (dst != NULL)
        img->dst = (unsigned char *)(*env)->GetByteArrayElements(env, dst, NULL);
    return 1;
}

static void close_image(image_t *img)
{
    if (img->src != NULL)
        (*img->env)->ReleaseByteArrayElements(img->env, img->src_array, (jbyte *)img->src, JNI_ABORT);
    if (img->dst != NULL)
        (*img->env)->ReleaseByteArrayElements(img->env, img->dst_array, (jbyte *)img->dst, 0);
}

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

static void mark(image_t *img, int x, int y, int hit)
{
    if (img->dst != NULL)
        img->dst[y * img->width + x] = hit ? 255 : 0;
}

/* Pixels darker than the image's mean by more than margin, counted inside the given rectangle
 * (clipped to the image) and marked in dst; dst is cleared outside it. */
static int count_dark(image_t *img, int margin, int left, int top, int right, int bottom)
{
    int limit = mean_luma(img) - margin, count = 0;
    for (int y = 0; y < img->height; y++) {
        for (int x = 0; x < img->width; x++) {
            int hit = x >= left && x < right && y >= top && y < bottom && luma(img, x, y) < limit;
            mark(img, x, y, hit);
            count += hit;
        }
    }
    return count;
}

/* Texture: edge pixels (luma step to the right and down over 24) per ten thousand pixels. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeRoughness(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height)
{
    image_t img;
    long count = 0;
    if (open_image(&img, env, src, dst, width, height)) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int l = luma(&img, x, y);
                int step = (x + 1 < width ? abs(l - luma(&img, x + 1, y)) : 0)
                        + (y + 1 < height ? abs(l - luma(&img, x, y + 1)) : 0);
                mark(&img, x, y, step > 24);
                count += step > 24;
            }
        }
    }
    close_image(&img);
    return img.src == NULL ? 0 : (jint)(count * 10000 / ((long)width * height));
}

/* Pigmentation: percent of the pixels that are not pigmented spots (darker than the mean by 30). */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzePigmentation(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height)
{
    image_t img;
    int spots = 0;
    if (open_image(&img, env, src, dst, width, height))
        spots = count_dark(&img, 30, 0, 0, width, height);
    close_image(&img);
    return img.src == NULL ? 0 : 100 - (int)((long)spots * 100 / ((long)width * height));
}

/* Sebum: percent of shining pixels (luma over 200). */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeSebum(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height)
{
    image_t img;
    long count = 0;
    if (open_image(&img, env, src, dst, width, height)) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int hit = luma(&img, x, y) > 200;
                mark(&img, x, y, hit);
                count += hit;
            }
        }
    }
    close_image(&img);
    return img.src == NULL ? 0 : (jint)(count * 100 / ((long)width * height));
}

/* Skin tone: the mean luma on a 0..100 scale. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeSkinColor(JNIEnv *env, jclass cls,
        jbyteArray src, jint width, jint height)
{
    image_t img;
    int tone = 0;
    if (open_image(&img, env, src, NULL, width, height))
        tone = mean_luma(&img) * 100 / 255;
    close_image(&img);
    return tone;
}

/* Keratin: percent of flaking pixels, bright (luma over 150) and nearly colourless (channel
 * spread under 30). */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeSquama(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height)
{
    image_t img;
    long count = 0;
    if (open_image(&img, env, src, dst, width, height)) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                const unsigned char *p = img.src + (y * width + x) * 3;
                int max = p[0] > p[1] ? (p[0] > p[2] ? p[0] : p[2]) : (p[1] > p[2] ? p[1] : p[2]);
                int min = p[0] < p[1] ? (p[0] < p[2] ? p[0] : p[2]) : (p[1] < p[2] ? p[1] : p[2]);
                int hit = luma(&img, x, y) > 150 && max - min < 30;
                mark(&img, x, y, hit);
                count += hit;
            }
        }
    }
    close_image(&img);
    return img.src == NULL ? 0 : (jint)(count * 100 / ((long)width * height));
}

/* Pores: count of dark pixels (20 under the mean) inside left, top, right, bottom. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzePores(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    image_t img;
    int count = 0;
    if (open_image(&img, env, src, dst, width, height))
        count = count_dark(&img, 20, left, top, right, bottom);
    close_image(&img);
    return count;
}

/* Wrinkles: count of line pixels (10 under the mean) inside left, top, right, bottom. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzeWrinkle(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    image_t img;
    int count = 0;
    if (open_image(&img, env, src, dst, width, height))
        count = count_dark(&img, 10, left, top, right, bottom);
    close_image(&img);
    return count;
}

/* Porphyrins: count of red-orange pixels (red over green and blue by 40) inside the rectangle. */
JNIEXPORT jint JNICALL Java_com_renleza_imageProcess_anayzePorphyrins(JNIEnv *env, jclass cls,
        jbyteArray src, jbyteArray dst, jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    image_t img;
    int count = 0;
    if (open_image(&img, env, src, dst, width, height)) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                const unsigned char *p = img.src + (y * width + x) * 3;
                int hit = x >= left && x < right && y >= top && y < bottom
                        && p[0] > p[1] + 40 && p[0] > p[2] + 40;
                mark(&img, x, y, hit);
                count += hit;
            }
        }
    }
    close_image(&img);
    return count;
}
