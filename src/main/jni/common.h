/* Helpers shared by libnative and libmotion. */
#ifndef COMMON_H
#define COMMON_H
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <setjmp.h>
#include <jpeglib.h>
#include <android/native_window_jni.h>

/* A decoded picture; each pixel is an Android colour int, 0xAARRGGBB. */
typedef struct {
    int w, h;
    uint32_t px[];
} Image;

/* libjpeg error handler that jumps back instead of ending the process. */
struct JpegError {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};
void JpegErrorExit(j_common_ptr c);

Image *NewImage(int w, int h);
void Scale(const uint8_t *src, int sw, int sh, int channels, uint8_t *dst, int dw, int dh);
void PutPixel(void *bits, int stride, int format, int x, int y, uint32_t argb);
ANativeWindow *LockWindow(JNIEnv *env, jobject surface, ANativeWindow_Buffer *b);
void PostWindow(ANativeWindow *w);
#endif
