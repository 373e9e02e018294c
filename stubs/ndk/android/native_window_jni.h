/* Stand-in for the Android NDK's <android/native_window_jni.h>. Not the real NDK. */
#ifndef ANDROID_NATIVE_WINDOW_JNI_H
#define ANDROID_NATIVE_WINDOW_JNI_H
#include <jni.h>
#include <android/native_window.h>

ANativeWindow *ANativeWindow_fromSurface(JNIEnv *env, jobject surface);

#endif
