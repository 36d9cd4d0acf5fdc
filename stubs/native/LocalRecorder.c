/*
 * Stand-in for the native library "LocalRecorder" behind com.tutk.liblocalrecorder.LocalRecorder,
 * which can't be had. It writes the frames it is given into a plain container instead of MP4.
 *
 * Container (all integers little-endian):
 *   header, 24 bytes: "LRV1", uint32 video format (1 AVC, 2 HEVC), uint32 video fps,
 *                     uint32 audio codec id, uint32 audio sample rate, uint32 record count
 *                     (header fields are rewritten on close)
 *   then per record:  uint8 type ('P' parameter sets, 'V' video frame, 'A' audio frame),
 *                     uint32 length, int64 timestamp in microseconds, length bytes
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libLocalRecorder.so LocalRecorder.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

typedef struct {
    FILE *file;
    uint32_t video_format;
    uint32_t video_fps;
    uint32_t audio_format;
    uint32_t sample_rate;
    uint32_t records;
    int64_t first_video_pts;
    int64_t last_video_pts;
    int64_t last_audio_pts;
} Recorder;

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void write_header(Recorder *r)
{
    unsigned char h[24];
    memcpy(h, "LRV1", 4);
    put32(h + 4, r->video_format);
    put32(h + 8, r->video_fps);
    put32(h + 12, r->audio_format);
    put32(h + 16, r->sample_rate);
    put32(h + 20, r->records);
    fseek(r->file, 0, SEEK_SET);
    fwrite(h, 1, sizeof h, r->file);
    fseek(r->file, 0, SEEK_END);
}

static void write_record(JNIEnv *env, Recorder *r, char type, jbyteArray data, jint length, int64_t pts)
{
    unsigned char h[13];
    jsize size = (*env)->GetArrayLength(env, data);
    if (length < 0 || length > size)
        return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL)
        return;
    h[0] = type;
    put32(h + 1, (uint32_t) length);
    put32(h + 5, (uint32_t) pts);
    put32(h + 9, (uint32_t) (pts >> 32));
    fwrite(h, 1, sizeof h, r->file);
    fwrite(bytes, 1, length, r->file);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    r->records++;
}

JNIEXPORT jlong JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeOpen(JNIEnv *env, jobject obj, jint format, jstring filename)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL)
        return 0;
    FILE *f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (f == NULL)
        return 0;
    Recorder *r = calloc(1, sizeof(Recorder));
    r->file = f;
    r->video_format = format;
    r->first_video_pts = -1;
    write_header(r);
    return (jlong) (intptr_t) r;
}

JNIEXPORT jboolean JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeSetVideoParser(JNIEnv *env, jobject obj, jlong handle, jbyteArray info, jint length)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL)
        return JNI_FALSE;
    write_record(env, r, 'P', info, length, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeSetVideoTrack(JNIEnv *env, jobject obj, jlong handle, jint fps, jint pts)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL)
        return JNI_FALSE;
    r->video_fps = fps;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeSetAudioTrack(JNIEnv *env, jobject obj, jlong handle, jint format, jint rate)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL)
        return JNI_FALSE;
    r->audio_format = format;
    r->sample_rate = rate;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeWriteVideo(JNIEnv *env, jobject obj, jlong handle, jbyteArray data, jint length, jint pts)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL)
        return;
    write_record(env, r, 'V', data, length, pts);
    if (r->first_video_pts < 0)
        r->first_video_pts = pts;
    r->last_video_pts = pts;
}

JNIEXPORT void JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeWriteAudio(JNIEnv *env, jobject obj, jlong handle, jbyteArray data, jint length, jint pts)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL)
        return;
    write_record(env, r, 'A', data, length, pts);
    r->last_audio_pts = pts;
}

JNIEXPORT void JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeClose(JNIEnv *env, jobject obj, jlong handle)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL)
        return;
    write_header(r);
    fclose(r->file);
    free(r);
}

JNIEXPORT jlong JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeGetVideoTimeStamp(JNIEnv *env, jobject obj, jlong handle)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    return r == NULL ? 0 : r->last_video_pts;
}

JNIEXPORT jlong JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeGetAudioTimeStamp(JNIEnv *env, jobject obj, jlong handle)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    return r == NULL ? 0 : r->last_audio_pts;
}

/* Milliseconds between the first and the last video frame written. */
JNIEXPORT jint JNICALL Java_com_tutk_liblocalrecorder_LocalRecorder_nativeGetVideoDuration(JNIEnv *env, jobject obj, jlong handle)
{
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL || r->first_video_pts < 0)
        return 0;
    return (jint) ((r->last_video_pts - r->first_video_pts) / 1000);
}
