/* Stand-in for the Android NDK's ANativeWindow calls (libandroid), which belong to the host and
 * are not here. Not the real NDK: a window is the android.view.Surface itself; lock hands out a
 * plain RGBA_8888 pixel buffer the size of Surface.lockCanvas's canvas, and unlockAndPost draws
 * it onto that canvas as a Bitmap through the Java API, then posts it. */
#include <stdlib.h>
#include <android/native_window_jni.h>

struct ANativeWindow {
    JNIEnv *env;
    jobject surface;
    jobject canvas;
    int32_t width, height;
    uint32_t *bits;
};

static jmethodID Method(JNIEnv *env, const char *cls, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, (*env)->FindClass(env, cls), name, sig);
}

/* Clears a pending Java exception, reporting it; true if there was one. */
static int Failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

ANativeWindow *ANativeWindow_fromSurface(JNIEnv *env, jobject surface)
{
    ANativeWindow *w;
    if (surface == NULL || (w = calloc(1, sizeof(*w))) == NULL)
        return NULL;
    w->env = env;
    w->surface = (*env)->NewGlobalRef(env, surface);
    return w;
}

int32_t ANativeWindow_lock(ANativeWindow *w, ANativeWindow_Buffer *b, ARect *dirty)
{
    JNIEnv *env = w->env;
    jobject canvas = (*env)->CallObjectMethod(env, w->surface,
        Method(env, "android/view/Surface", "lockCanvas", "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;"), NULL);
    if (Failed(env) || canvas == NULL)
        return -1;
    w->width = (*env)->CallIntMethod(env, canvas, Method(env, "android/graphics/Canvas", "getWidth", "()I"));
    Failed(env);
    w->height = (*env)->CallIntMethod(env, canvas, Method(env, "android/graphics/Canvas", "getHeight", "()I"));
    Failed(env);
    w->canvas = (*env)->NewGlobalRef(env, canvas);
    w->bits = calloc((size_t)(w->width > 0 ? w->width : 1) * (w->height > 0 ? w->height : 1), 4);
    b->width = w->width;
    b->height = w->height;
    b->stride = w->width;
    b->format = WINDOW_FORMAT_RGBA_8888;
    b->bits = w->bits;
    if (dirty) {
        dirty->left = dirty->top = 0;
        dirty->right = w->width;
        dirty->bottom = w->height;
    }
    return 0;
}

int32_t ANativeWindow_unlockAndPost(ANativeWindow *w)
{
    JNIEnv *env = w->env;
    int n = w->width * w->height, i, failed = 0;
    if (w->canvas == NULL)
        return -1;
    if (n > 0) {
        jintArray colors = (*env)->NewIntArray(env, n);
        jint *c = (*env)->GetIntArrayElements(env, colors, NULL);
        for (i = 0; i < n; i++) { /* RGBA bytes in memory to Android's 0xAARRGGBB */
            uint8_t *p = (uint8_t *)&w->bits[i];
            c[i] = (jint)((uint32_t)p[3] << 24 | p[0] << 16 | p[1] << 8 | p[2]);
        }
        (*env)->ReleaseIntArrayElements(env, colors, c, 0);
        jclass bmc = (*env)->FindClass(env, "android/graphics/Bitmap");
        jclass cfc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        jobject argb = (*env)->GetStaticObjectField(env, cfc,
            (*env)->GetStaticFieldID(env, cfc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jobject bm = (*env)->CallStaticObjectMethod(env, bmc, (*env)->GetStaticMethodID(env, bmc, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), colors, w->width, w->height, argb);
        if (!(failed = Failed(env)))
            (*env)->CallVoidMethod(env, w->canvas, Method(env, "android/graphics/Canvas", "drawBitmap",
                "(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"), bm, 0.0f, 0.0f, NULL);
        failed |= Failed(env);
    }
    (*env)->CallVoidMethod(env, w->surface,
        Method(env, "android/view/Surface", "unlockCanvasAndPost", "(Landroid/graphics/Canvas;)V"), w->canvas);
    failed |= Failed(env);
    (*env)->DeleteGlobalRef(env, w->canvas);
    w->canvas = NULL;
    free(w->bits);
    w->bits = NULL;
    return failed ? -1 : 0;
}

void ANativeWindow_release(ANativeWindow *w)
{
    if (w) {
        (*w->env)->DeleteGlobalRef(w->env, w->surface);
        free(w);
    }
}
