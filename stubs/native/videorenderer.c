/*
 * STAND-IN for the engine's native video renderer, which can't be had here. It draws nothing: it
 * keeps the count of frames the engine has queued (Instance.Video), and render() takes one frame
 * off that count and answers whether more are left; it counts its calls for a run to read. Built by scripts/android.sh with gcc.
 */
#include <jni.h>

static volatile jint frames = 0;
static volatile jboolean initialized = JNI_FALSE;
static volatile jint renders = 0;

JNIEXPORT jboolean JNICALL Java_cz_dorvezo_libsoftphone_internal_video_VideoRendererThread_render(JNIEnv *env, jobject thiz) {
    renders++;
    if (frames > 0)
        frames--;
    return frames > 0;
}

JNIEXPORT void JNICALL Java_cz_dorvezo_libsoftphone_internal_video_VideoRendererThread_initialize(JNIEnv *env, jobject thiz) {
    initialized = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_cz_dorvezo_libsoftphone_internal_video_VideoRendererThread_deinitialize(JNIEnv *env, jobject thiz) {
    initialized = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_cz_dorvezo_libsoftphone_Instance_00024Video_addFrames(JNIEnv *env, jclass cls, jint count) {
    frames += count;
}

JNIEXPORT jint JNICALL Java_cz_dorvezo_libsoftphone_Instance_00024Video_getQueuedFrames(JNIEnv *env, jclass cls) {
    return frames;
}

JNIEXPORT jboolean JNICALL Java_cz_dorvezo_libsoftphone_Instance_00024Video_isRendererInitialized(JNIEnv *env, jclass cls) {
    return initialized;
}

JNIEXPORT jint JNICALL Java_cz_dorvezo_libsoftphone_Instance_00024Video_getRenderCount(JNIEnv *env, jclass cls) {
    return renders;
}
