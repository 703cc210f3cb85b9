/*
 * The native library "image" behind util.EPImageUtil: JPEG <-> BMP, resize, rotate and
 * grayscale on 24-bit BMP files. Each call returns 0 (bmp2jpg: the lines written), a negative
 * error, or RETURN_CODE_CANCLE when the cancel file stands in the output's folder.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <jpeglib.h>

#define RETURN_CODE_CANCLE (-257)
#define ERR_FILE (-1)
#define ERR_FORMAT (-2)
#define ERR_MEMORY (-3)
#define CANCEL_FILE_BASE_NAME "cancel.dat"
#define CANCEL_CHECK_ROWS 64
/* 360 dpi in pixels per metre, written into the BMP header. */
#define PIXELS_PER_METRE 14173

/* An RGB image, top row first, 3 bytes a pixel. */
typedef struct {
    int width;
    int height;
    unsigned char *rgb;
} image_t;

static int cancelled(const char *out)
{
    char path[4096];
    const char *slash = strrchr(out, '/');
    if (slash == NULL) {
        snprintf(path, sizeof(path), "%s", CANCEL_FILE_BASE_NAME);
    } else {
        snprintf(path, sizeof(path), "%.*s/%s", (int)(slash - out), out, CANCEL_FILE_BASE_NAME);
    }
    return access(path, F_OK) == 0;
}

static unsigned int le16(const unsigned char *p)
{
    return p[0] | (p[1] << 8);
}

static int le32(const unsigned char *p)
{
    return (int)(p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int)p[3] << 24));
}

static void put32(unsigned char *p, unsigned int v)
{
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
    p[2] = (v >> 16) & 0xff;
    p[3] = (v >> 24) & 0xff;
}

static int new_image(image_t *img, int width, int height)
{
    img->width = width;
    img->height = height;
    img->rgb = malloc((size_t)width * height * 3);
    return img->rgb == NULL ? ERR_MEMORY : 0;
}

/* Reads an uncompressed 24-bit BMP, bottom-up or top-down. */
static int read_bmp(const char *path, image_t *img)
{
    unsigned char header[54];
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return ERR_FILE;
    }
    if (fread(header, 1, sizeof(header), f) != sizeof(header) || header[0] != 'B' || header[1] != 'M'
            || le16(header + 28) != 24 || le32(header + 30) != 0
            || le32(header + 18) <= 0 || le32(header + 22) == 0) {
        fclose(f);
        return ERR_FORMAT;
    }
    int width = le32(header + 18);
    int height = abs(le32(header + 22));
    int top_down = le32(header + 22) < 0;
    size_t stride = ((size_t)width * 3 + 3) & ~(size_t)3;
    unsigned char *row = malloc(stride);
    if (row == NULL || new_image(img, width, height) != 0) {
        free(row);
        fclose(f);
        return ERR_MEMORY;
    }
    int ret = fseek(f, le32(header + 10), SEEK_SET) == 0 ? 0 : ERR_FORMAT;
    for (int y = 0; y < height && ret == 0; y++) {
        if (fread(row, 1, stride, f) != stride) {
            ret = ERR_FORMAT;
            break;
        }
        unsigned char *dst = img->rgb + (size_t)(top_down ? y : height - 1 - y) * width * 3;
        for (int x = 0; x < width; x++) {
            dst[x * 3] = row[x * 3 + 2];
            dst[x * 3 + 1] = row[x * 3 + 1];
            dst[x * 3 + 2] = row[x * 3];
        }
    }
    free(row);
    fclose(f);
    if (ret != 0) {
        free(img->rgb);
    }
    return ret;
}

/* Reads the input BMP, unless the cancel file stands in the output's folder. */
static int read_input(const char *in, const char *out, image_t *img)
{
    return cancelled(out) ? RETURN_CODE_CANCLE : read_bmp(in, img);
}

/* Writes a bottom-up 24-bit BMP; stops with RETURN_CODE_CANCLE when asked to. */
static int write_bmp(const char *path, const image_t *img)
{
    size_t stride = ((size_t)img->width * 3 + 3) & ~(size_t)3;
    unsigned char header[54];
    memset(header, 0, sizeof(header));
    header[0] = 'B';
    header[1] = 'M';
    put32(header + 2, (unsigned int)(sizeof(header) + stride * img->height));
    put32(header + 10, sizeof(header));
    put32(header + 14, 40);
    put32(header + 18, img->width);
    put32(header + 22, img->height);
    header[26] = 1;
    header[28] = 24;
    put32(header + 34, (unsigned int)(stride * img->height));
    put32(header + 38, PIXELS_PER_METRE);
    put32(header + 42, PIXELS_PER_METRE);

    FILE *f = fopen(path, "wb");
    unsigned char *row = calloc(stride, 1);
    if (f == NULL || row == NULL) {
        if (f != NULL) {
            fclose(f);
        }
        free(row);
        return f == NULL ? ERR_FILE : ERR_MEMORY;
    }
    int ret = fwrite(header, 1, sizeof(header), f) == sizeof(header) ? 0 : ERR_FILE;
    for (int y = img->height - 1; y >= 0 && ret == 0; y--) {
        if (y % CANCEL_CHECK_ROWS == 0 && cancelled(path)) {
            ret = RETURN_CODE_CANCLE;
            break;
        }
        const unsigned char *src = img->rgb + (size_t)y * img->width * 3;
        for (int x = 0; x < img->width; x++) {
            row[x * 3] = src[x * 3 + 2];
            row[x * 3 + 1] = src[x * 3 + 1];
            row[x * 3 + 2] = src[x * 3];
        }
        if (fwrite(row, 1, stride, f) != stride) {
            ret = ERR_FILE;
        }
    }
    free(row);
    fclose(f);
    return ret;
}

struct jpeg_error {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

static void jpeg_error_exit(j_common_ptr cinfo)
{
    longjmp(((struct jpeg_error *)cinfo->err)->jump, 1);
}

/* Decodes the JPEG into a BMP shrunk by sampleSize, each pixel the mean of its block. */
static int jpg2bmp(const char *in, const char *out, int sample)
{
    struct jpeg_decompress_struct cinfo;
    struct jpeg_error err;
    image_t img = { 0, 0, NULL };
    /* volatile: the error handler frees them after a longjmp. */
    unsigned int *volatile sums = NULL;
    JSAMPLE *volatile row = NULL;
    int ret = 0;

    if (cancelled(out)) {
        return RETURN_CODE_CANCLE;
    }
    if (sample < 1) {
        sample = 1;
    }
    FILE *f = fopen(in, "rb");
    if (f == NULL) {
        return ERR_FILE;
    }
    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = jpeg_error_exit;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        fclose(f);
        free(sums);
        free(row);
        free(img.rgb);
        return ERR_FORMAT;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, f);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    jpeg_start_decompress(&cinfo);

    int width = cinfo.output_width / sample > 0 ? cinfo.output_width / sample : 1;
    int height = cinfo.output_height / sample > 0 ? cinfo.output_height / sample : 1;
    int block_width = cinfo.output_width < (unsigned int)sample ? (int)cinfo.output_width : sample;
    int block_height = cinfo.output_height < (unsigned int)sample ? (int)cinfo.output_height : sample;
    sums = calloc((size_t)width * 3, sizeof(unsigned int));
    row = malloc((size_t)cinfo.output_width * 3);
    if (sums == NULL || row == NULL || new_image(&img, width, height) != 0) {
        ret = ERR_MEMORY;
    }
    while (ret == 0 && cinfo.output_scanline < cinfo.output_height) {
        int y = cinfo.output_scanline;
        if (y % CANCEL_CHECK_ROWS == 0 && cancelled(out)) {
            ret = RETURN_CODE_CANCLE;
            break;
        }
        JSAMPLE *line = row;
        jpeg_read_scanlines(&cinfo, &line, 1);
        if (y / block_height >= height) {
            continue;
        }
        for (int x = 0; x < width * block_width; x++) {
            for (int c = 0; c < 3; c++) {
                sums[(x / block_width) * 3 + c] += row[x * 3 + c];
            }
        }
        if ((y + 1) % block_height == 0) {
            unsigned char *dst = img.rgb + (size_t)(y / block_height) * width * 3;
            for (int i = 0; i < width * 3; i++) {
                dst[i] = (unsigned char)(sums[i] / (block_width * block_height));
                sums[i] = 0;
            }
        }
    }
    if (ret == 0) {
        jpeg_finish_decompress(&cinfo);
    } else {
        jpeg_abort_decompress(&cinfo);
    }
    jpeg_destroy_decompress(&cinfo);
    fclose(f);
    free(sums);
    free(row);
    if (ret == 0) {
        ret = write_bmp(out, &img);
    }
    free(img.rgb);
    return ret;
}

/* Writes the BMP as a JPEG; returns the lines written. */
static int bmp2jpg(const char *in, const char *out, int quality)
{
    struct jpeg_compress_struct cinfo;
    struct jpeg_error err;
    image_t img;
    int ret;

    if ((ret = read_input(in, out, &img)) != 0) {
        return ret;
    }
    FILE *f = fopen(out, "wb");
    if (f == NULL) {
        free(img.rgb);
        return ERR_FILE;
    }
    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = jpeg_error_exit;
    if (setjmp(err.jump)) {
        jpeg_destroy_compress(&cinfo);
        fclose(f);
        free(img.rgb);
        return ERR_FORMAT;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, f);
    cinfo.image_width = img.width;
    cinfo.image_height = img.height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        if (cinfo.next_scanline % CANCEL_CHECK_ROWS == 0 && cancelled(out)) {
            ret = RETURN_CODE_CANCLE;
            break;
        }
        JSAMPROW row = img.rgb + (size_t)cinfo.next_scanline * img.width * 3;
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    int lines = cinfo.next_scanline;
    if (ret == 0) {
        jpeg_finish_compress(&cinfo);
    } else {
        jpeg_abort_compress(&cinfo);
    }
    jpeg_destroy_compress(&cinfo);
    fclose(f);
    free(img.rgb);
    return ret == 0 ? lines : ret;
}

/*
 * A width x height white page with the source rectangle scaled into the destination rectangle,
 * both given by inclusive pixel indexes.
 */
static int resize(const char *in, const char *out, int width, int height,
                  int src_left, int src_top, int src_right, int src_bottom,
                  int dst_left, int dst_top, int dst_right, int dst_bottom)
{
    image_t src, dst;
    int ret;

    if (width <= 0 || height <= 0 || src_right < src_left || src_bottom < src_top
            || dst_right < dst_left || dst_bottom < dst_top) {
        return ERR_FORMAT;
    }
    if ((ret = read_input(in, out, &src)) != 0) {
        return ret;
    }
    if (src_left < 0 || src_top < 0 || src_right >= src.width || src_bottom >= src.height
            || dst_left < 0 || dst_top < 0 || dst_right >= width || dst_bottom >= height) {
        free(src.rgb);
        return ERR_FORMAT;
    }
    if (new_image(&dst, width, height) != 0) {
        free(src.rgb);
        return ERR_MEMORY;
    }
    memset(dst.rgb, 0xff, (size_t)width * height * 3);

    /* Bilinear sampling at the centre of each destination pixel. */
    double scale_x = (double)(src_right - src_left + 1) / (dst_right - dst_left + 1);
    double scale_y = (double)(src_bottom - src_top + 1) / (dst_bottom - dst_top + 1);
    for (int y = dst_top; y <= dst_bottom; y++) {
        if ((y - dst_top) % CANCEL_CHECK_ROWS == 0 && cancelled(out)) {
            free(src.rgb);
            free(dst.rgb);
            return RETURN_CODE_CANCLE;
        }
        double sy = src_top + (y - dst_top + 0.5) * scale_y - 0.5;
        if (sy < src_top) {
            sy = src_top;
        }
        int y0 = (int)sy;
        int y1 = y0 < src_bottom ? y0 + 1 : y0;
        double fy = sy - y0;
        for (int x = dst_left; x <= dst_right; x++) {
            double sx = src_left + (x - dst_left + 0.5) * scale_x - 0.5;
            if (sx < src_left) {
                sx = src_left;
            }
            int x0 = (int)sx;
            int x1 = x0 < src_right ? x0 + 1 : x0;
            double fx = sx - x0;
            const unsigned char *p00 = src.rgb + ((size_t)y0 * src.width + x0) * 3;
            const unsigned char *p01 = src.rgb + ((size_t)y0 * src.width + x1) * 3;
            const unsigned char *p10 = src.rgb + ((size_t)y1 * src.width + x0) * 3;
            const unsigned char *p11 = src.rgb + ((size_t)y1 * src.width + x1) * 3;
            unsigned char *d = dst.rgb + ((size_t)y * width + x) * 3;
            for (int c = 0; c < 3; c++) {
                double top = p00[c] + (p01[c] - p00[c]) * fx;
                double bottom = p10[c] + (p11[c] - p10[c]) * fx;
                d[c] = (unsigned char)(top + (bottom - top) * fy + 0.5);
            }
        }
    }
    free(src.rgb);
    ret = write_bmp(out, &dst);
    free(dst.rgb);
    return ret;
}

/* Turns the BMP clockwise by 90, 180 or 270 degrees. */
static int rotate(const char *in, const char *out, int angle)
{
    image_t src, dst;
    int ret;

    if ((ret = read_input(in, out, &src)) != 0) {
        return ret;
    }
    int width = angle == 180 ? src.width : src.height;
    int height = angle == 180 ? src.height : src.width;
    if (new_image(&dst, width, height) != 0) {
        free(src.rgb);
        return ERR_MEMORY;
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int sx, sy;
            if (angle == 90) {
                sx = y;
                sy = src.height - 1 - x;
            } else if (angle == 180) {
                sx = src.width - 1 - x;
                sy = src.height - 1 - y;
            } else {
                sx = src.width - 1 - y;
                sy = x;
            }
            memcpy(dst.rgb + ((size_t)y * width + x) * 3, src.rgb + ((size_t)sy * src.width + sx) * 3, 3);
        }
    }
    free(src.rgb);
    ret = write_bmp(out, &dst);
    free(dst.rgb);
    return ret;
}

static int grayscale(const char *in, const char *out)
{
    image_t img;
    int ret;

    if ((ret = read_input(in, out, &img)) != 0) {
        return ret;
    }
    for (size_t i = 0; i < (size_t)img.width * img.height * 3; i += 3) {
        unsigned char grey = (unsigned char)((77 * img.rgb[i] + 150 * img.rgb[i + 1] + 29 * img.rgb[i + 2]) >> 8);
        img.rgb[i] = img.rgb[i + 1] = img.rgb[i + 2] = grey;
    }
    ret = write_bmp(out, &img);
    free(img.rgb);
    return ret;
}

static int bit_count(const char *path)
{
    unsigned char header[30];
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return ERR_FILE;
    }
    size_t n = fread(header, 1, sizeof(header), f);
    fclose(f);
    if (n != sizeof(header) || header[0] != 'B' || header[1] != 'M') {
        return ERR_FORMAT;
    }
    return le16(header + 28);
}

/* JNI entry points of util.EPImageUtil. */

#define JNI(name) Java_com_epson_mobilephone_amazon_buildin_epsonprintplugin_util_EPImageUtil_##name

typedef struct {
    JNIEnv *env;
    jstring string;
    const char *chars;
} path_t;

static const char *path_get(path_t *p, JNIEnv *env, jstring string)
{
    p->env = env;
    p->string = string;
    p->chars = string == NULL ? NULL : (*env)->GetStringUTFChars(env, string, NULL);
    return p->chars;
}

static void path_release(path_t *p)
{
    if (p->chars != NULL) {
        (*p->env)->ReleaseStringUTFChars(p->env, p->string, p->chars);
    }
}

/* Runs a call on two paths, ERR_FILE when either is missing. */
#define WITH_PATHS(env, a, b, call)                                             \
    path_t pa, pb;                                                              \
    const char *in = path_get(&pa, env, a);                                     \
    const char *out = path_get(&pb, env, b);                                    \
    int ret = (in == NULL || out == NULL) ? ERR_FILE : (call);                  \
    path_release(&pa);                                                          \
    path_release(&pb);                                                          \
    return ret

JNIEXPORT jint JNICALL JNI(getBitCount)(JNIEnv *env, jclass clazz, jstring file)
{
    path_t p;
    const char *path = path_get(&p, env, file);
    int ret = path == NULL ? ERR_FILE : bit_count(path);
    path_release(&p);
    return ret;
}

JNIEXPORT jint JNICALL JNI(jpg2bmp)(JNIEnv *env, jclass clazz, jstring jpegIn, jstring bmpOut, jint sampleSize)
{
    WITH_PATHS(env, jpegIn, bmpOut, jpg2bmp(in, out, sampleSize));
}

JNIEXPORT jint JNICALL JNI(bmp2jpg)(JNIEnv *env, jclass clazz, jstring bmpIn, jstring jpegOut, jint quality)
{
    WITH_PATHS(env, bmpIn, jpegOut, bmp2jpg(in, out, quality));
}

JNIEXPORT jint JNICALL JNI(resizeImage)(JNIEnv *env, jclass clazz, jstring bmpIn, jstring bmpOut,
                                        jint width, jint height,
                                        jint srcLeft, jint srcTop, jint srcRight, jint srcBottom,
                                        jint dstLeft, jint dstTop, jint dstRight, jint dstBottom)
{
    WITH_PATHS(env, bmpIn, bmpOut, resize(in, out, width, height, srcLeft, srcTop, srcRight, srcBottom,
                                          dstLeft, dstTop, dstRight, dstBottom));
}

JNIEXPORT jint JNICALL JNI(rotateR90Image)(JNIEnv *env, jclass clazz, jstring bmpIn, jstring bmpOut)
{
    WITH_PATHS(env, bmpIn, bmpOut, rotate(in, out, 90));
}

JNIEXPORT jint JNICALL JNI(rotate180Image)(JNIEnv *env, jclass clazz, jstring bmpIn, jstring bmpOut)
{
    WITH_PATHS(env, bmpIn, bmpOut, rotate(in, out, 180));
}

JNIEXPORT jint JNICALL JNI(rotateR270Image)(JNIEnv *env, jclass clazz, jstring bmpIn, jstring bmpOut)
{
    WITH_PATHS(env, bmpIn, bmpOut, rotate(in, out, 270));
}

JNIEXPORT jint JNICALL JNI(color2grayscale)(JNIEnv *env, jclass clazz, jstring bmpIn, jstring bmpOut)
{
    WITH_PATHS(env, bmpIn, bmpOut, grayscale(in, out));
}
