#include <stdlib.h>
#include "common.h"

void JpegErrorExit(j_common_ptr c)
{
    longjmp(((struct JpegError *)c->err)->jump, 1);
}

Image *NewImage(int w, int h)
{
    Image *img = w > 0 && h > 0 ? malloc(sizeof(Image) + (size_t)w * h * 4) : NULL;
    if (img) {
        img->w = w;
        img->h = h;
    }
    return img;
}

/* Resizes a plane of interleaved 8-bit channels. Each target pixel is the mean of the source
 * pixels it covers, or the nearest one when enlarging. */
void Scale(const uint8_t *src, int sw, int sh, int channels, uint8_t *dst, int dw, int dh)
{
    int x, y, c, xx, yy;
    for (y = 0; y < dh; y++) {
        int y0 = (int)((int64_t)y * sh / dh), y1 = (int)((int64_t)(y + 1) * sh / dh);
        if (y1 <= y0) y1 = y0 + 1;
        for (x = 0; x < dw; x++) {
            int x0 = (int)((int64_t)x * sw / dw), x1 = (int)((int64_t)(x + 1) * sw / dw);
            if (x1 <= x0) x1 = x0 + 1;
            for (c = 0; c < channels; c++) {
                uint32_t sum = 0;
                for (yy = y0; yy < y1; yy++)
                    for (xx = x0; xx < x1; xx++)
                        sum += src[((size_t)yy * sw + xx) * channels + c];
                *dst++ = sum / ((y1 - y0) * (x1 - x0));
            }
        }
    }
}

/* Writes one pixel to a buffer in a window format: RGB_565, else RGBA bytes. */
void PutPixel(void *bits, int stride, int format, int x, int y, uint32_t argb)
{
    size_t i = (size_t)y * stride + x;
    if (format == WINDOW_FORMAT_RGB_565) {
        ((uint16_t *)bits)[i] = (argb >> 8 & 0xF800) | (argb >> 5 & 0x07E0) | (argb >> 3 & 0x1F);
    } else {
        uint8_t *p = (uint8_t *)bits + i * 4;
        p[0] = argb >> 16;
        p[1] = argb >> 8;
        p[2] = argb;
        p[3] = argb >> 24;
    }
}

ANativeWindow *LockWindow(JNIEnv *env, jobject surface, ANativeWindow_Buffer *b)
{
    ANativeWindow *w = ANativeWindow_fromSurface(env, surface);
    if (w && ANativeWindow_lock(w, b, NULL) != 0) {
        ANativeWindow_release(w);
        w = NULL;
    }
    return w;
}

void PostWindow(ANativeWindow *w)
{
    ANativeWindow_unlockAndPost(w);
    ANativeWindow_release(w);
}
