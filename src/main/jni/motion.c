/* libmotion: the camera side. StorageManager's block store of NV21 frames and JPEGs, the JPEG
 * encoder with its Exif tags (StorageManager, ImageClient.tagImage), block motion detection
 * (MotionDetect) on the frame that StorageManager holds, and MotionSurfaceView.DrawMotion. */
#include <stdlib.h>
#include <string.h>
#include "common.h"

#define FN(pkg, name) JNICALL Java_net_ixlavia_cloudcamera_##pkg##_##name
#define BLOCK_SIZE (32 * 1024)

static uint8_t *store;              /* setStorageSize blocks of BLOCK_SIZE */
static int storeBlocks;
static uint8_t *frame;              /* the latest camera frame, NV21 */
static int frameSize;
static int actualHeight, actualWidth, imageHeight, imageWidth, motionFactor;
static uint8_t *jpeg;               /* the JPEG encoded last, until storeTaggedJpeg */
static unsigned long jpegLength;

static int Nv21Size(int w, int h)
{
    return w * h + ((w + 1) / 2) * ((h + 1) / 2) * 2;
}

/* Copies length bytes to (store) or from the numbered blocks, one after another. */
static int CopyBlocks(JNIEnv *env, uint8_t *data, int length, jintArray blocks, int toStore)
{
    jint n = blocks ? (*env)->GetArrayLength(env, blocks) : 0, *b, i;
    int ok = data && length >= 0 && (int64_t)n * BLOCK_SIZE >= length;
    if (!ok)
        return 0;
    b = (*env)->GetIntArrayElements(env, blocks, NULL);
    for (i = 0; ok && i * BLOCK_SIZE < length; i++) {
        int part = length - i * BLOCK_SIZE < BLOCK_SIZE ? length - i * BLOCK_SIZE : BLOCK_SIZE;
        uint8_t *block = store + (size_t)b[i] * BLOCK_SIZE;
        if ((ok = store && b[i] >= 0 && b[i] < storeBlocks)) {
            if (toStore)
                memcpy(block, data + i * BLOCK_SIZE, part);
            else
                memcpy(data + i * BLOCK_SIZE, block, part);
        }
    }
    (*env)->ReleaseIntArrayElements(env, blocks, b, JNI_ABORT);
    return ok;
}

static void ScaleNv21(const uint8_t *s, int sw, int sh, uint8_t *d, int dw, int dh)
{
    Scale(s, sw, sh, 1, d, dw, dh);
    Scale(s + sw * sh, (sw + 1) / 2, (sh + 1) / 2, 2, d + dw * dh, (dw + 1) / 2, (dh + 1) / 2);
}

/* Exif (APP1) with an ImageDescription "battery=B time=T device=D" and, when orientation > 0,
 * the Orientation tag (1, 3, 6 or 8). Little-endian TIFF, one IFD. Returns its length. */
static int MakeExif(uint8_t *o, int battery, jlong time, jlong device, int orientation)
{
    char text[96];
    int tl = snprintf(text, sizeof text, "battery=%d time=%lld device=%lld", battery, (long long)time,
                      (long long)device) + 1;
    int n = orientation > 0 ? 2 : 1, i, k;
    /* entries: tag | type << 16 (2 ASCII, 3 SHORT), count, value or offset from the TIFF start */
    uint32_t e[2][3] = { { 0x010E | 2 << 16, tl, 8 + 2 + n * 12 + 4 }, { 0x0112 | 3 << 16, 1, orientation } };
    memcpy(o, "Exif\0\0II*\0\x08\0\0\0", 14);
    o[14] = n;
    o[15] = 0;
    for (i = 16, k = 0; k < n * 12; k++)
        o[i++] = e[k / 12][k % 12 / 4] >> (k % 4 * 8);
    memset(o + i, 0, 4); /* no next IFD */
    memcpy(o + i + 4, text, tl);
    return i + 4 + tl;
}

/* Encodes an NV21 picture; returns malloc'd JPEG or NULL. exif may be NULL. */
static uint8_t *Encode(const uint8_t *nv21, int w, int h, int quality, const uint8_t *exif, int exifLength,
                       unsigned long *length)
{
    struct jpeg_compress_struct c;
    struct JpegError e;
    unsigned char *volatile out = NULL;
    unsigned long volatile size = 0;
    uint8_t *volatile row = malloc((size_t)w * 3);
    int x;
    if (row == NULL)
        return NULL;
    c.err = jpeg_std_error(&e.pub);
    e.pub.error_exit = JpegErrorExit;
    if (setjmp(e.jump)) {
        jpeg_destroy_compress(&c);
        free(row);
        return NULL;
    }
    jpeg_create_compress(&c);
    jpeg_mem_dest(&c, (unsigned char **)&out, (unsigned long *)&size);
    c.image_width = w;
    c.image_height = h;
    c.input_components = 3;
    c.in_color_space = JCS_YCbCr;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, quality, TRUE);
    c.write_JFIF_header = exif == NULL;
    jpeg_start_compress(&c, TRUE);
    if (exif)
        jpeg_write_marker(&c, JPEG_APP0 + 1, exif, exifLength);
    while (c.next_scanline < c.image_height) {
        const uint8_t *y = nv21 + (size_t)c.next_scanline * w;
        const uint8_t *vu = nv21 + (size_t)w * h + (size_t)(c.next_scanline / 2) * ((w + 1) / 2) * 2;
        JSAMPROW r = row;
        for (x = 0; x < w; x++) {
            row[3 * x] = y[x];
            row[3 * x + 1] = vu[x / 2 * 2 + 1];
            row[3 * x + 2] = vu[x / 2 * 2];
        }
        jpeg_write_scanlines(&c, &r, 1);
    }
    jpeg_finish_compress(&c);
    jpeg_destroy_compress(&c);
    free(row);
    *length = size;
    return out;
}

/* Reads an NV21 picture of w x h out of the blocks and encodes it. */
static uint8_t *EncodeBlocks(JNIEnv *env, jint length, jintArray blocks, int w, int h, int quality,
                             const uint8_t *exif, int exifLength, unsigned long *jpegSize)
{
    uint8_t *raw = w > 0 && h > 0 && length == Nv21Size(w, h) ? malloc(length) : NULL, *r = NULL;
    if (raw && CopyBlocks(env, raw, length, blocks, 0))
        r = Encode(raw, w, h, quality, exif, exifLength, jpegSize);
    free(raw);
    return r;
}

static jbyteArray ToArray(JNIEnv *env, const void *p, int n)
{
    jbyteArray a = p ? (*env)->NewByteArray(env, n) : NULL;
    if (a)
        (*env)->SetByteArrayRegion(env, a, 0, n, p);
    return a;
}

/* ---- StorageManager ---- */

JNIEXPORT void FN(camera_images_StorageManager, setStorageSize)(JNIEnv *env, jclass c, jint numBlocks)
{
    free(store);
    store = numBlocks > 0 ? malloc((size_t)numBlocks * BLOCK_SIZE) : NULL;
    storeBlocks = store ? numBlocks : 0;
}

JNIEXPORT void FN(camera_images_StorageManager, releaseStorage)(JNIEnv *env, jclass c)
{
    free(store);
    free(jpeg);
    store = jpeg = NULL;
    storeBlocks = 0;
}

JNIEXPORT void FN(camera_images_StorageManager, setCameraParameters)(JNIEnv *env, jclass c, jint actualH,
    jint actualW, jint h, jint w, jint factor)
{
    actualHeight = actualH;
    actualWidth = actualW;
    imageHeight = h;
    imageWidth = w;
    motionFactor = factor;
}

/* Keeps a copy of the latest camera frame. */
JNIEXPORT void FN(camera_images_StorageManager, updateImage)(JNIEnv *env, jclass c, jbyteArray data, jint size)
{
    if (size <= 0 || size > (*env)->GetArrayLength(env, data))
        return;
    if (size != frameSize) {
        free(frame);
        frameSize = (frame = malloc(size)) ? size : 0;
    }
    if (frame)
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)frame);
}

/* Stores the camera frame scaled down scaleFactor halvings, to the sizes ImageProperties gives:
 * the image width and height, halved. */
JNIEXPORT jboolean FN(camera_images_StorageManager, storeCameraImage)(JNIEnv *env, jclass c, jint length,
    jintArray blocks, jint scaleFactor)
{
    int w = imageWidth >> scaleFactor, h = imageHeight >> scaleFactor, ok = 0;
    uint8_t *raw;
    if (frame == NULL || frameSize < Nv21Size(actualWidth, actualHeight) || w <= 0 || h <= 0
        || Nv21Size(w, h) != length || (raw = malloc(length)) == NULL)
        return JNI_FALSE;
    ScaleNv21(frame, actualWidth, actualHeight, raw, w, h);
    ok = CopyBlocks(env, raw, length, blocks, 1);
    free(raw);
    return ok;
}

/* store: blocks from data into the block store; else from the store into data */
static jboolean ArrayBlocks(JNIEnv *env, jbyteArray data, jint length, jintArray blocks, int store)
{
    jbyte *p;
    int ok;
    if (data == NULL || length > (*env)->GetArrayLength(env, data))
        return JNI_FALSE;
    p = (*env)->GetByteArrayElements(env, data, NULL);
    ok = CopyBlocks(env, (uint8_t *)p, length, blocks, store);
    (*env)->ReleaseByteArrayElements(env, data, p, store ? JNI_ABORT : 0);
    return ok;
}

JNIEXPORT jboolean FN(camera_images_StorageManager, storeBlocks)(JNIEnv *env, jclass c, jbyteArray data,
    jint length, jintArray blocks)
{
    return ArrayBlocks(env, data, length, blocks, 1);
}

JNIEXPORT jboolean FN(camera_images_StorageManager, retrieveBlocks)(JNIEnv *env, jclass c, jbyteArray data,
    jint length, jintArray blocks)
{
    return ArrayBlocks(env, data, length, blocks, 0);
}

JNIEXPORT jboolean FN(camera_images_StorageManager, retrieveBlock)(JNIEnv *env, jclass c, jbyteArray buff,
    jint block, jint size)
{
    if (store == NULL || block < 0 || block >= storeBlocks || size < 0 || size > BLOCK_SIZE
        || buff == NULL || size > (*env)->GetArrayLength(env, buff))
        return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, buff, 0, size, (jbyte *)store + (size_t)block * BLOCK_SIZE);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray FN(camera_images_StorageManager, retrieveImageAsJpeg)(JNIEnv *env, jclass c, jint length,
    jintArray blocks, jint height, jint width, jint quality)
{
    unsigned long n = 0;
    uint8_t *j = EncodeBlocks(env, length, blocks, width, height, quality, NULL, 0, &n);
    jbyteArray a = ToArray(env, j, n);
    free(j);
    return a;
}

/* Encodes the stored picture with its tags and keeps the JPEG for storeTaggedJpeg; returns its
 * length, 0 on failure. */
JNIEXPORT jint FN(camera_images_StorageManager, retrieveAndTagAsJpeg)(JNIEnv *env, jclass c, jint length,
    jintArray blocks, jint outHeight, jint outWidth, jint quality, jint battery, jlong time, jlong deviceID,
    jshort orientation)
{
    uint8_t exif[160];
    int n = MakeExif(exif, battery, time, deviceID, orientation);
    free(jpeg);
    jpeg = EncodeBlocks(env, length, blocks, outWidth, outHeight, quality, exif, n, &jpegLength);
    return jpeg ? (jint)jpegLength : 0;
}

JNIEXPORT jboolean FN(camera_images_StorageManager, storeTaggedJpeg)(JNIEnv *env, jclass c, jintArray blocks)
{
    int ok = CopyBlocks(env, jpeg, jpegLength, blocks, 1);
    free(jpeg);
    jpeg = NULL;
    return ok;
}

/* ---- ImageClient.tagImage: the JPEG with an Exif block of its battery, time and device id ---- */

JNIEXPORT jbyteArray FN(camera_images_ImageClient, tagImage)(JNIEnv *env, jclass c, jbyteArray data,
    jlong length, jint width, jint height, jint battery, jlong time, jlong camID)
{
    uint8_t exif[160], *out;
    int n, size;
    jbyteArray r = NULL;
    if (data == NULL || length < 4 || length > (*env)->GetArrayLength(env, data))
        return NULL;
    n = MakeExif(exif, battery, time, camID, 0);
    size = (int)length + n + 4;
    if ((out = malloc(size)) == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, 2, (jbyte *)out);
    if (out[0] == 0xFF && out[1] == 0xD8) { /* SOI, APP1, then the rest of the JPEG */
        out[2] = 0xFF;
        out[3] = 0xE1;
        out[4] = (n + 2) >> 8;
        out[5] = n + 2;
        memcpy(out + 6, exif, n);
        (*env)->GetByteArrayRegion(env, data, 2, (jsize)length - 2, (jbyte *)out + 6 + n);
        r = ToArray(env, out, size);
    }
    free(out);
    return r;
}

/* ---- MotionDetect: luminance blocks compared with the previous pass ---- */

static int motionWidth, motionHeight, blocksWide, blocksHigh, minBlocks;
static float pixDifference;
static uint8_t enabled[512];
static uint8_t *previous;

JNIEXPORT void FN(camera_alerts_MotionDetect, motionSettings)(JNIEnv *env, jclass c, jint width, jint height,
    jint blockWidth, jint blockHeight, jint newMinBlocks, jfloat newPixDifference, jbyteArray blockEnabled)
{
    jsize n = blockEnabled ? (*env)->GetArrayLength(env, blockEnabled) : 0;
    motionWidth = width;
    motionHeight = height;
    blocksWide = blockWidth;
    blocksHigh = blockHeight;
    minBlocks = newMinBlocks;
    pixDifference = newPixDifference;
    memset(enabled, 0, sizeof enabled);
    (*env)->GetByteArrayRegion(env, blockEnabled, 0, n < 512 ? n : 512, (jbyte *)enabled);
    free(previous);
    previous = NULL;
}

/* The luminance of the camera frame, scaled down to the motion input size. */
JNIEXPORT void FN(camera_alerts_MotionDetect, getMotionBuffer)(JNIEnv *env, jclass c, jbyteArray buffer)
{
    jbyte *p;
    if (frame == NULL || frameSize < actualWidth * actualHeight || motionWidth <= 0 || motionHeight <= 0
        || buffer == NULL || (*env)->GetArrayLength(env, buffer) < motionWidth * motionHeight)
        return;
    p = (*env)->GetByteArrayElements(env, buffer, NULL);
    Scale(frame, actualWidth, actualHeight, 1, (uint8_t *)p, motionWidth, motionHeight);
    (*env)->ReleaseByteArrayElements(env, buffer, p, 0);
}

/* One pass: a block moved when the mean change of its pixels' luminance since the previous pass
 * is over pixDifference hundredths of a percent of full scale. Output bit y*blocksWide+x (least
 * significant first) marks moved enabled blocks; returns whether at least minBlocks moved. */
JNIEXPORT jboolean FN(camera_alerts_MotionDetect, motionTaskRun)(JNIEnv *env, jclass c, jbyteArray input,
    jbyteArray output)
{
    int n = motionWidth * motionHeight, bits = blocksWide * blocksHigh, moved = 0, bx, by, x, y;
    uint8_t out[512] = { 0 }, *in;
    if (n <= 0 || bits <= 0 || bits > 4096 || input == NULL || (*env)->GetArrayLength(env, input) < n
        || output == NULL || (*env)->GetArrayLength(env, output) < (bits + 7) / 8)
        return JNI_FALSE;
    in = (uint8_t *)(*env)->GetByteArrayElements(env, input, NULL);
    if (previous)
        for (by = 0; by < blocksHigh; by++)
            for (bx = 0; bx < blocksWide; bx++) {
                int bit = by * blocksWide + bx, x1 = (bx + 1) * motionWidth / blocksWide;
                int y1 = (by + 1) * motionHeight / blocksHigh, count = 0;
                int64_t sum = 0;
                if (!(enabled[bit / 8] & 1 << bit % 8))
                    continue;
                for (y = by * motionHeight / blocksHigh; y < y1; y++)
                    for (x = bx * motionWidth / blocksWide; x < x1; x++, count++)
                        sum += abs(in[y * motionWidth + x] - previous[y * motionWidth + x]);
                if (count && sum * 10000.0 > pixDifference * 255.0 * count) {
                    out[bit / 8] |= 1 << bit % 8;
                    moved++;
                }
            }
    else
        previous = malloc(n);
    if (previous)
        memcpy(previous, in, n);
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *)in, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, output, 0, (bits + 7) / 8, (jbyte *)out);
    return moved > 0 && moved >= minBlocks;
}

/* ---- MotionSurfaceView.DrawMotion: the block grid over the whole surface ---- */

static uint32_t Argb(jint abgr) /* the view packs colours A,B,G,R from high to low */
{
    uint32_t c = (uint32_t)abgr;
    return (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
}

JNIEXPORT void FN(shared_MotionSurfaceView, DrawMotion)(JNIEnv *env, jclass c, jobject surface, jint disabled,
    jint active, jint activeDetected, jint divider, jbyteArray activeBlocks, jbyteArray detectedBlocks,
    jint wBlocks, jint hBlocks)
{
    ANativeWindow_Buffer b;
    ANativeWindow *w;
    uint8_t act[512] = { 0 }, det[512] = { 0 };
    int x, y, bytes = (wBlocks * hBlocks + 7) / 8;
    if (wBlocks <= 0 || hBlocks <= 0 || bytes > 512 || activeBlocks == NULL || detectedBlocks == NULL
        || (*env)->GetArrayLength(env, activeBlocks) < bytes || (*env)->GetArrayLength(env, detectedBlocks) < bytes
        || (w = LockWindow(env, surface, &b)) == NULL)
        return;
    (*env)->GetByteArrayRegion(env, activeBlocks, 0, bytes, (jbyte *)act);
    (*env)->GetByteArrayRegion(env, detectedBlocks, 0, bytes, (jbyte *)det);
    for (y = 0; y < b.height; y++) {
        int by = (int)((int64_t)y * hBlocks / b.height);
        int rowEdge = y > 0 && by != (int)((int64_t)(y - 1) * hBlocks / b.height);
        for (x = 0; x < b.width; x++) {
            int bx = (int)((int64_t)x * wBlocks / b.width), bit = by * wBlocks + bx;
            int edge = rowEdge || (x > 0 && bx != (int)((int64_t)(x - 1) * wBlocks / b.width));
            jint colour = edge ? divider : det[bit / 8] & 1 << bit % 8 ? activeDetected
                        : act[bit / 8] & 1 << bit % 8 ? active : disabled;
            PutPixel(b.bits, b.stride, b.format, x, y, Argb(colour));
        }
    }
    PostWindow(w);
}
