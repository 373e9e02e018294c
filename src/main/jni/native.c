/* libnative: JPEG decoding, scaling and drawing (JpegTools, JpegBuffer, NativeJpegSurfaceView),
 * the native buffers of StringReplacer and ChunkedElasticByteBuffer, and the wire framing of
 * ConnectManager. Java holds native memory as int handles, 0 meaning none. */
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include "common.h"

#define FN(cls, name) JNICALL Java_net_ixlavia_cloudcamera_shared_##cls##_##name

/* ---- handles: int ids for native memory, since a pointer need not fit in an int ---- */

static void **handles;
static int handleCount;
static pthread_mutex_t handleLock = PTHREAD_MUTEX_INITIALIZER;

static jint PutHandle(void *p)
{
    int i;
    if (p == NULL)
        return 0;
    pthread_mutex_lock(&handleLock);
    for (i = 0; i < handleCount && handles[i]; i++)
        ;
    if (i == handleCount) {
        void **n = realloc(handles, (handleCount * 2 + 64) * sizeof(void *));
        if (n == NULL) {
            pthread_mutex_unlock(&handleLock);
            free(p);
            return 0;
        }
        memset(n + handleCount, 0, (handleCount + 64) * sizeof(void *));
        handles = n;
        handleCount = handleCount * 2 + 64;
    }
    handles[i] = p;
    pthread_mutex_unlock(&handleLock);
    return i + 1;
}

static void *GetHandle(jint h, int take)
{
    void *p = NULL;
    pthread_mutex_lock(&handleLock);
    if (h > 0 && h <= handleCount) {
        p = handles[h - 1];
        if (take)
            handles[h - 1] = NULL;
    }
    pthread_mutex_unlock(&handleLock);
    return p;
}

/* ---- images ---- */

static Image *DecodeJpeg(JNIEnv *env, jbyteArray jpeg, jint len, int scaleNum)
{
    struct jpeg_decompress_struct d;
    struct JpegError e;
    Image *volatile img = NULL;
    jbyte *data;
    jsize n;
    if (jpeg == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, jpeg);
    if (len <= 0 || len > n)
        len = n;
    data = (*env)->GetByteArrayElements(env, jpeg, NULL);
    d.err = jpeg_std_error(&e.pub);
    e.pub.error_exit = JpegErrorExit;
    if (setjmp(e.jump)) {
        jpeg_destroy_decompress(&d);
        (*env)->ReleaseByteArrayElements(env, jpeg, data, JNI_ABORT);
        free(img);
        return NULL;
    }
    jpeg_create_decompress(&d);
    jpeg_mem_src(&d, (unsigned char *)data, len);
    jpeg_read_header(&d, TRUE);
    d.out_color_space = JCS_EXT_BGRA; /* B,G,R,A bytes: 0xAARRGGBB on little-endian machines */
    d.scale_num = scaleNum < 1 ? 1 : scaleNum > 16 ? 16 : scaleNum;
    d.scale_denom = 8;
    jpeg_start_decompress(&d);
    if ((img = NewImage(d.output_width, d.output_height)) == NULL)
        longjmp(e.jump, 1);
    while (d.output_scanline < d.output_height) {
        JSAMPROW row = (JSAMPROW)(img->px + (size_t)d.output_scanline * img->w);
        jpeg_read_scanlines(&d, &row, 1);
    }
    jpeg_finish_decompress(&d);
    jpeg_destroy_decompress(&d);
    (*env)->ReleaseByteArrayElements(env, jpeg, data, JNI_ABORT);
    return img;
}

/* Turns the picture clockwise by the nearest quarter turn to degrees; frees the source. */
static Image *Rotate(Image *s, int degrees)
{
    int q = ((degrees % 360 + 360) % 360 + 45) / 90 % 4, x, y;
    Image *r;
    if (s == NULL || q == 0)
        return s;
    r = q == 2 ? NewImage(s->w, s->h) : NewImage(s->h, s->w);
    if (r)
        for (y = 0; y < s->h; y++)
            for (x = 0; x < s->w; x++) {
                uint32_t c = s->px[(size_t)y * s->w + x];
                if (q == 1)
                    r->px[(size_t)x * r->w + (s->h - 1 - y)] = c;
                else if (q == 2)
                    r->px[(size_t)(s->h - 1 - y) * r->w + (s->w - 1 - x)] = c;
                else
                    r->px[(size_t)(s->w - 1 - x) * r->w + y] = c;
            }
    free(s);
    return r;
}

static Image *ScaleImage(const Image *s, int w, int h)
{
    Image *r = s ? NewImage(w, h) : NULL;
    if (r)
        Scale((const uint8_t *)s->px, s->w, s->h, 4, (uint8_t *)r->px, w, h);
    return r;
}

/* Scales the picture, aspect ratio kept, to fit inside w x h or, maximized, to cover it; sets
 * where its top left goes so that it is centred. Frees the source. */
static Image *Fit(Image *s, int w, int h, int maximized, int *x, int *y)
{
    Image *r;
    double fx, fy, f;
    if (s == NULL)
        return NULL;
    fx = (double)w / s->w;
    fy = (double)h / s->h;
    f = (maximized ? fx > fy : fx < fy) ? fx : fy;
    r = ScaleImage(s, (int)(s->w * f + 0.5) > 0 ? (int)(s->w * f + 0.5) : 1,
                   (int)(s->h * f + 0.5) > 0 ? (int)(s->h * f + 0.5) : 1);
    free(s);
    if (r) {
        *x = (w - r->w) / 2;
        *y = (h - r->h) / 2;
    }
    return r;
}

/* Cuts the rectangle out (kept inside the picture) and scales it by scale. */
static Image *CropScale(const Image *s, int x, int cw, int y, int ch, float scale)
{
    Image *c, *r;
    int row;
    if (s == NULL)
        return NULL;
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (cw > s->w - x) cw = s->w - x;
    if (ch > s->h - y) ch = s->h - y;
    if ((c = NewImage(cw, ch)) == NULL)
        return NULL;
    for (row = 0; row < ch; row++)
        memcpy(c->px + (size_t)row * cw, s->px + (size_t)(y + row) * s->w + x, (size_t)cw * 4);
    r = ScaleImage(c, cw * scale >= 1 ? (int)(cw * scale) : 1, ch * scale >= 1 ? (int)(ch * scale) : 1);
    free(c);
    return r;
}

/* Fills a w x h buffer with background and puts the picture at (x, y), clipped. */
static void Blit(void *bits, int w, int h, int stride, int format, const Image *img, int x, int y, uint32_t bg)
{
    int i, j;
    for (j = 0; j < h; j++)
        for (i = 0; i < w; i++) {
            int sx = i - x, sy = j - y;
            int in = img && sx >= 0 && sy >= 0 && sx < img->w && sy < img->h;
            PutPixel(bits, stride, format, i, j, in ? img->px[(size_t)sy * img->w + sx] : bg);
        }
}

static int DrawImage(JNIEnv *env, jobject surface, const Image *img, int x, int y, uint32_t bg)
{
    ANativeWindow_Buffer b;
    ANativeWindow *w = img ? LockWindow(env, surface, &b) : NULL;
    if (w == NULL)
        return -1;
    Blit(b.bits, b.width, b.height, b.stride, b.format, img, x, y, bg);
    PostWindow(w);
    return 0;
}

/* Pixels as Bitmap.copyPixelsFromBuffer takes them: RGBA bytes, or RGB_565. Frees img. */
static jbyteArray Pixels(JNIEnv *env, Image *img, int w, int h, int x, int y, uint32_t bg, int rgb565)
{
    jbyteArray out = NULL;
    if (img && w > 0 && h > 0 && (out = (*env)->NewByteArray(env, w * h * (rgb565 ? 2 : 4)))) {
        jbyte *p = (*env)->GetByteArrayElements(env, out, NULL);
        Blit(p, w, h, w, rgb565 ? WINDOW_FORMAT_RGB_565 : WINDOW_FORMAT_RGBA_8888, img, x, y, bg);
        (*env)->ReleaseByteArrayElements(env, out, p, 0);
    }
    free(img);
    return out;
}

static jintArray Result(JNIEnv *env, Image *img)
{
    jint r[3];
    jintArray a;
    if (img == NULL || (r[0] = PutHandle(img)) == 0)
        return NULL;
    r[1] = img->w;
    r[2] = img->h;
    a = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, a, 0, 3, r);
    return a;
}

JNIEXPORT jbyteArray FN(JpegTools, GetBitmap)(JNIEnv *env, jclass c, jbyteArray jpeg, jint len,
    jboolean maximized, jint degrees, jint background, jint w, jint h, jboolean config565)
{
    int x = 0, y = 0;
    Image *img = w > 0 && h > 0 ? Fit(Rotate(DecodeJpeg(env, jpeg, len, 8), degrees), w, h, maximized, &x, &y) : NULL;
    return Pixels(env, img, w, h, x, y, background, config565);
}

JNIEXPORT jintArray FN(JpegBuffer, DecodeJpegToBuffer)(JNIEnv *env, jclass c, jbyteArray jpeg, jint len,
    jint rotation, jint density)
{
    return Result(env, Rotate(DecodeJpeg(env, jpeg, len, density), rotation));
}

JNIEXPORT jint FN(JpegBuffer, FreeJpegBuffer)(JNIEnv *env, jclass c, jint buffer)
{
    free(GetHandle(buffer, 1));
    return 0;
}

JNIEXPORT jint FN(JpegBuffer, DrawJpegToSurface)(JNIEnv *env, jclass c, jobject surface, jint buffer,
    jint w, jint h, jint x, jint y, jint background)
{
    return DrawImage(env, surface, GetHandle(buffer, 0), x, y, background);
}

JNIEXPORT jintArray FN(JpegBuffer, GetPixels)(JNIEnv *env, jclass c, jint buffer, jint count)
{
    Image *img = GetHandle(buffer, 0);
    jintArray a = img && count >= 0 ? (*env)->NewIntArray(env, count) : NULL;
    if (a)
        (*env)->SetIntArrayRegion(env, a, 0, count < img->w * img->h ? count : img->w * img->h, (jint *)img->px);
    return a;
}

JNIEXPORT jintArray FN(JpegBuffer, CropThenScaleBuffer)(JNIEnv *env, jclass c, jint width, jint x, jint cw,
    jint y, jint ch, jfloat scale, jint buffer)
{
    return Result(env, CropScale(GetHandle(buffer, 0), x, cw, y, ch, scale));
}

JNIEXPORT jint FN(JpegBuffer, DrawJpegCroppedScaledToSurface)(JNIEnv *env, jclass c, jobject surface,
    jint width, jint x, jint cw, jint y, jint ch, jfloat scale, jint left, jint top, jint background, jint buffer)
{
    Image *img = CropScale(GetHandle(buffer, 0), x, cw, y, ch, scale);
    int r = DrawImage(env, surface, img, left, top, background);
    free(img);
    return r;
}

/* Draws the JPEG turned by degrees, fitted into (or, maximized, covering) the surface. */
JNIEXPORT jint FN(NativeJpegSurfaceView, DrawJpeg)(JNIEnv *env, jclass c, jobject surface, jbyteArray jpeg,
    jint len, jboolean maximized, jint degrees, jint background)
{
    ANativeWindow_Buffer b;
    ANativeWindow *w = LockWindow(env, surface, &b);
    Image *img;
    int x = 0, y = 0;
    if (w == NULL)
        return -1;
    img = Fit(Rotate(DecodeJpeg(env, jpeg, len, 8), degrees), b.width, b.height, maximized, &x, &y);
    Blit(b.bits, b.width, b.height, b.stride, b.format, img, x, y, background);
    PostWindow(w);
    x = img ? 0 : -1;
    free(img);
    return x;
}

/* ---- StringReplacer: text kept as NUL-terminated modified UTF-8 ---- */

JNIEXPORT jint FN(xmlClient_StringReplacer, PushString)(JNIEnv *env, jclass c, jint length, jstring s)
{
    const char *u;
    char *p;
    if (s == NULL)
        return 0;
    u = (*env)->GetStringUTFChars(env, s, NULL);
    p = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return PutHandle(p);
}

/* Replaces every occurrence of pattern; the old handle is consumed and a new one returned. */
JNIEXPORT jint FN(xmlClient_StringReplacer, ReplaceString)(JNIEnv *env, jclass c, jint h, jstring pattern,
    jstring replace)
{
    char *s = GetHandle(h, 1), *out, *o;
    const char *pat, *rep, *p, *m;
    size_t pl, rl, n = 0;
    if (s == NULL || pattern == NULL || replace == NULL)
        return PutHandle(s);
    pat = (*env)->GetStringUTFChars(env, pattern, NULL);
    rep = (*env)->GetStringUTFChars(env, replace, NULL);
    pl = strlen(pat);
    rl = strlen(rep);
    for (p = s; pl && (m = strstr(p, pat)); p = m + pl)
        n++;
    out = o = malloc(strlen(s) + n * rl - n * pl + 1);
    if (out) {
        for (p = s; pl && (m = strstr(p, pat)); p = m + pl) {
            memcpy(o, p, m - p);
            o += m - p;
            memcpy(o, rep, rl);
            o += rl;
        }
        strcpy(o, p);
    }
    (*env)->ReleaseStringUTFChars(env, pattern, pat);
    (*env)->ReleaseStringUTFChars(env, replace, rep);
    free(s);
    return PutHandle(out);
}

/* Returns the text and frees it. */
JNIEXPORT jstring FN(xmlClient_StringReplacer, GetString)(JNIEnv *env, jclass c, jint h)
{
    char *s = GetHandle(h, 1);
    jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
    free(s);
    return r;
}

/* ---- ChunkedElasticByteBuffer: full chunks copied out of the Java array ---- */

JNIEXPORT jint FN(xmlClient_ChunkedElasticByteBuffer, PushChunk)(JNIEnv *env, jclass c, jint size, jbyteArray chunk)
{
    jbyte *p = size > 0 && size <= (*env)->GetArrayLength(env, chunk) ? malloc(size) : NULL;
    if (p)
        (*env)->GetByteArrayRegion(env, chunk, 0, size, p);
    return PutHandle(p);
}

static jint CopyChunks(JNIEnv *env, jint count, jint size, jintArray addresses, jbyteArray data)
{
    jint *a = (*env)->GetIntArrayElements(env, addresses, NULL), i, done = 0;
    jsize room = (*env)->GetArrayLength(env, data);
    for (i = 0; i < count && done + size <= room; i++, done += size) {
        void *p = GetHandle(a[i], 0);
        if (p == NULL)
            break;
        (*env)->SetByteArrayRegion(env, data, done, size, p);
    }
    (*env)->ReleaseIntArrayElements(env, addresses, a, JNI_ABORT);
    return done;
}

JNIEXPORT jint FN(xmlClient_ChunkedElasticByteBuffer, CopyData)(JNIEnv *env, jclass c, jint count, jint size,
    jintArray addresses, jbyteArray data)
{
    return CopyChunks(env, count, size, addresses, data);
}

/* The chunks and then the last partial chunk, decoded as UTF-8. */
JNIEXPORT jstring FN(xmlClient_ChunkedElasticByteBuffer, CopyString)(JNIEnv *env, jclass c, jint count,
    jint size, jintArray addresses, jint lastLength, jbyteArray last)
{
    jbyteArray all = (*env)->NewByteArray(env, count * size + lastLength);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jbyte *p;
    if (all == NULL)
        return NULL;
    CopyChunks(env, count, size, addresses, all);
    p = (*env)->GetByteArrayElements(env, last, NULL);
    (*env)->SetByteArrayRegion(env, all, count * size, lastLength, p);
    (*env)->ReleaseByteArrayElements(env, last, p, JNI_ABORT);
    return (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V"), all,
        (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jint FN(xmlClient_ChunkedElasticByteBuffer, FreeData)(JNIEnv *env, jclass c, jint count, jintArray addresses)
{
    jint *a = (*env)->GetIntArrayElements(env, addresses, NULL), i;
    for (i = 0; i < count; i++)
        free(GetHandle(a[i], 1));
    (*env)->ReleaseIntArrayElements(env, addresses, a, JNI_ABORT);
    return count;
}

/* ---- ConnectManager framing: 0xFF, then [type][int32 LE length = 5 + data][data] escaped,
 * 0xFE as FE 00 and 0xFF as FE 01 (what ConnectManager.ReadInput reads) ---- */

static jbyteArray Escaped(JNIEnv *env, const uint8_t *in, int n, int start)
{
    uint8_t *out = malloc(2 * (size_t)n + 1);
    int o = 0, i;
    jbyteArray r = NULL;
    if (out == NULL)
        return NULL;
    if (start)
        out[o++] = 0xFF;
    for (i = 0; i < n; i++) {
        if (in[i] >= 0xFE) {
            out[o++] = 0xFE;
            out[o++] = in[i] - 0xFE;
        } else
            out[o++] = in[i];
    }
    if ((r = (*env)->NewByteArray(env, o)))
        (*env)->SetByteArrayRegion(env, r, 0, o, (jbyte *)out);
    free(out);
    return r;
}

JNIEXPORT jbyteArray FN(xmlClient_ConnectManager, encodeHeader)(JNIEnv *env, jclass c, jint dataLength, jint type)
{
    uint32_t len = (uint32_t)dataLength + 5;
    uint8_t h[5] = { (uint8_t)type, len, len >> 8, len >> 16, len >> 24 };
    return Escaped(env, h, 5, 1);
}

JNIEXPORT jbyteArray FN(xmlClient_ConnectManager, encodeData)(JNIEnv *env, jclass c, jbyteArray data, jint offset, jint length)
{
    jbyteArray r;
    jbyte *p;
    if (data == NULL || offset < 0 || length < 0 || offset + length > (*env)->GetArrayLength(env, data))
        return NULL;
    p = (*env)->GetByteArrayElements(env, data, NULL);
    r = Escaped(env, (uint8_t *)p + offset, length, 0);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return r;
}
