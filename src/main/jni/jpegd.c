/*
 * jpegd: decodes a JPEG file with libjpeg into RGB bytes (com.renleza.jpegProcess).
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

struct error_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void on_error(j_common_ptr cinfo)
{
    longjmp(((struct error_mgr *)cinfo->err)->jump, 1);
}

/* width*height*3 bytes, R, G, B per pixel, rows top down; null when the file can't be decoded. */
JNIEXPORT jbyteArray JNICALL Java_com_renleza_jpegProcess_jpegDecode(JNIEnv *env, jclass cls, jstring path)
{
    struct jpeg_decompress_struct cinfo;
    struct error_mgr err;
    jbyteArray result = NULL;
    unsigned char *volatile rgb = NULL;
    const char *name;
    FILE *file;

    if (path == NULL)
        return NULL;
    name = (*env)->GetStringUTFChars(env, path, NULL);
    file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL)
        return NULL;

    cinfo.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = on_error;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        fclose(file);
        free(rgb);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, file);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    jpeg_start_decompress(&cinfo);

    size_t stride = (size_t)cinfo.output_width * 3;
    size_t size = stride * cinfo.output_height;
    rgb = malloc(size);
    if (rgb == NULL)
        on_error((j_common_ptr)&cinfo);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = rgb + stride * cinfo.output_scanline;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    fclose(file);

    result = (*env)->NewByteArray(env, (jsize)size);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize)size, (const jbyte *)rgb);
    free(rgb);
    return result;
}
