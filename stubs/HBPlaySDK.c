/*
 * Stand-in for the maker's native player core, libHBPlaySDK.so (the build also makes empty
 * placeholders for lib_h265d.so and libstlport_shared.so, so that PlaySDK's loads succeed).
 *
 * It holds PlaySDK's 44 native methods, no more. It keeps each stream's settings, buffer and
 * figures from what the caller gives it, reads the width and height of JPEG (MJPEG) video frames
 * and keeps the newest one as the snapshot, and encodes 16-bit PCM to G.711 A-law and mu-law.
 * It leaves out all else: it decodes no other video or audio, draws nothing on the OpenGL
 * context, plays no sound, keeps no clock, and has no other audio encoder.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_belsalin_playsdk_PlaySDK_##name
#define PLAYER Player *p = (Player *)(intptr_t)h

enum { FRAME_AUDIO = 1, FRAME_VIDEO_I = 2, FRAME_VIDEO_E = 5 };
enum { ALAW = 0x41313137, ULAW = 0x55313137 };

/* One buffered frame: the stand-in needs only its size and timestamp. */
typedef struct Frame { struct Frame *next; jint size; jlong timestamp; } Frame;

/* The frames of one kind (video or audio) taken in since the stream opened or stopped. */
typedef struct { jint count; jlong first, last, bytesAfterFirst; } Track;

typedef struct {
    pthread_mutex_t lock;
    jobject sdk;
    jint flags, state, mode, countMax, bufferState, width, height;
    jfloat speed, videoRate;
    jboolean almostCallback, changedCallback, sizeCallback;
    Frame *oldest, *newest;
    jint count, bufferedBytes;
    jlong dataLength;
    Track video, audio;
    jbyte *jpeg;
    jint jpegSize;
    jint encoder, pendingByte;
    unsigned char *encoded;
    jint encodedSize, encodedCapacity;
} Player;

typedef struct { jint width, height; jlong play; } GLContext;

static jmethodID almostChangeMethod, stateChangedMethod, sizeChangedMethod;
static pthread_mutex_t glLock = PTHREAD_MUTEX_INITIALIZER;

/* Callbacks are gathered under the stream's lock and made after it is released, so that a
 * listener may call back into PlaySDK. */
typedef struct { int count; struct { jmethodID method; jint a, b; } e[3]; } Events;

static void add(Events *ev, jmethodID method, jint a, jint b) {
    ev->e[ev->count].method = method;
    ev->e[ev->count].a = a;
    ev->e[ev->count].b = b;
    ev->count++;
}

static void unlockAndCall(JNIEnv *env, Player *p, Events *ev) {
    pthread_mutex_unlock(&p->lock);
    for (int i = 0; i < ev->count && !(*env)->ExceptionCheck(env); i++) {
        (*env)->CallVoidMethod(env, p->sdk, ev->e[i].method, ev->e[i].a, ev->e[i].b);
    }
}

/* Works out the buffer state after the count changed from oldCount, and the events it gives. */
static void bufferChanged(Player *p, jint oldCount, Events *ev) {
    jint state = p->count * 3 < p->countMax ? 0 : p->count * 3 < p->countMax * 2 ? 1 : 2;
    if (state != p->bufferState) {
        if (p->changedCallback) add(ev, stateChangedMethod, p->bufferState, state);
        p->bufferState = state;
    }
    if (p->almostCallback && p->count > oldCount && p->count == p->countMax - 1) {
        add(ev, almostChangeMethod, JNI_FALSE, 0);
    } else if (p->almostCallback && oldCount > 1 && p->count == 1) {
        add(ev, almostChangeMethod, JNI_TRUE, 0);
    }
}

static void dropOldest(Player *p, jint keep) {
    while (p->count > keep) {
        Frame *f = p->oldest;
        p->oldest = f->next;
        p->bufferedBytes -= f->size;
        p->count--;
        free(f);
    }
    if (!p->oldest) p->newest = NULL;
}

static jbyteArray newArray(JNIEnv *env, const void *data, jint size) {
    jbyteArray r = (*env)->NewByteArray(env, size);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, size, data);
    return r;
}

static int inArray(JNIEnv *env, jbyteArray array, jint offset, jint byteCount) {
    return array && offset >= 0 && byteCount >= 0
        && offset <= (*env)->GetArrayLength(env, array) - byteCount;
}

static void take(Track *t, jint size, jlong timestamp) {
    if (t->count++ == 0) t->first = timestamp;
    else t->bytesAfterFirst += size;
    t->last = timestamp;
}

static jfloat perSecond(const Track *t, double amount) {
    return (t->count > 1 && t->last > t->first) ? (jfloat)(amount * 1000.0 / (t->last - t->first)) : 0;
}

/* Finds the SOFn marker of a JPEG image and reads its size; returns 0 when the data is no JPEG. */
static int jpegSize(const unsigned char *d, jint n, jint *width, jint *height) {
    if (n < 4 || d[0] != 0xFF || d[1] != 0xD8) return 0;
    for (jint i = 2; i + 3 < n;) {
        if (d[i] != 0xFF) return 0;
        unsigned char m = d[i + 1];
        if (m == 0xFF || m == 0x01 || (m >= 0xD0 && m <= 0xD7)) { i += (m == 0xFF) ? 1 : 2; continue; }
        if (m == 0xD9 || m == 0xDA) return 0;
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            if (i + 8 >= n) return 0;
            *height = d[i + 5] << 8 | d[i + 6];
            *width = d[i + 7] << 8 | d[i + 8];
            return 1;
        }
        i += 2 + (d[i + 2] << 8 | d[i + 3]);
    }
    return 0;
}

FN(jlong, naOpenStream)(JNIEnv *env, jclass c, jbyteArray header, jint offset, jint byteCount, jobject sdk) {
    if (!inArray(env, header, offset, byteCount) || byteCount < 1) return 0;
    almostChangeMethod = (*env)->GetMethodID(env, c, "bufferStateAlmostChangeCallback", "(Z)V");
    stateChangedMethod = (*env)->GetMethodID(env, c, "bufferStateChangedCallback", "(II)V");
    sizeChangedMethod = (*env)->GetMethodID(env, c, "pictureSizeChangedCallback", "(II)V");
    Player *p = calloc(1, sizeof(Player));
    pthread_mutex_init(&p->lock, NULL);
    p->sdk = (*env)->NewGlobalRef(env, sdk);
    p->flags = (1 << 0) + (1 << 1) + (1 << 4) + (1 << 8) + (1 << 12) + (1 << 13);
    p->countMax = 600;
    p->speed = 1.0f;
    return (jlong)(intptr_t)p;
}

FN(jboolean, naCloseStream)(JNIEnv *env, jclass c, jlong h) {
    PLAYER;
    dropOldest(p, 0);
    (*env)->DeleteGlobalRef(env, p->sdk);
    pthread_mutex_destroy(&p->lock);
    free(p->jpeg);
    free(p->encoded);
    free(p);
    return JNI_TRUE;
}

/* Getters: each reads one figure of the stream under its lock. */
#define GET(type, name, expr) FN(type, name)(JNIEnv *env, jclass c, jlong h) { \
    PLAYER; type r; pthread_mutex_lock(&p->lock); r = (expr); pthread_mutex_unlock(&p->lock); return r; }

GET(jint, naGetEnableFlag, p->flags)
GET(jint, naGetPlayState, p->state)
GET(jint, naGetBufferMode, p->mode)
GET(jint, naGetBufferState, p->bufferState)
GET(jint, naGetBufferCountMax, p->countMax)
GET(jint, naGetBufferedFrameCount, p->count)
GET(jint, naGetBufferedDuration, p->count ? (jint)(p->newest->timestamp - p->oldest->timestamp) : 0)
GET(jint, naGetBufferedLength, p->bufferedBytes)
GET(jfloat, naGetSpeed, p->speed)
GET(jint, naGetVideoWidth, p->width)
GET(jint, naGetVideoHeight, p->height)
GET(jlong, naGetPlayDataLength, p->dataLength)
GET(jint, naGetPlayVideoDuration, (jint)(p->video.last - p->video.first))
GET(jlong, naGetPlayVideoTimestamp, p->video.last)
GET(jint, naGetPlayVideoIndex, p->video.count)
GET(jfloat, naGetVideoFrameRate, p->videoRate > 0 ? p->videoRate : perSecond(&p->video, p->video.count - 1))
GET(jfloat, naGetAudioFrameRate, perSecond(&p->audio, p->audio.count - 1))
GET(jfloat, naGetVideoBitrate, perSecond(&p->video, p->video.bytesAfterFirst * 8.0))
GET(jfloat, naGetAudioBitrate, perSecond(&p->audio, p->audio.bytesAfterFirst * 8.0))
GET(jbyteArray, naSnapshot2Jpeg, p->jpeg ? newArray(env, p->jpeg, p->jpegSize) : NULL)

/* Setters: each keeps a value that lies in its range, and refuses one outside it. */
#define SET(type, name, field, valid) FN(jboolean, name)(JNIEnv *env, jclass c, jlong h, type v) { \
    PLAYER; if (!(valid)) return JNI_FALSE; \
    pthread_mutex_lock(&p->lock); p->field = v; pthread_mutex_unlock(&p->lock); return JNI_TRUE; }

SET(jint, naSetEnableFlag, flags, 1)
SET(jint, naSetBufferMode, mode, v >= 0 && v <= 3)
SET(jint, naSetBufferCountMax, countMax, v >= 150 && v <= 10000)
SET(jfloat, naSetSpeed, speed, v >= 1.0f / 64 && v <= 64.0f)
SET(jfloat, naSetVideoFrameRate, videoRate, v > 0)
SET(jboolean, naSetBufferStateAlmostChangeCallback, almostCallback, 1)
SET(jboolean, naSetBufferStateChangedCallback, changedCallback, 1)
SET(jboolean, naSetPictureSizeChangedCallback, sizeCallback, 1)

static jboolean setState(jlong h, jint state) {
    PLAYER;
    pthread_mutex_lock(&p->lock);
    p->state = state;
    pthread_mutex_unlock(&p->lock);
    return JNI_TRUE;
}

FN(jboolean, naPlay)(JNIEnv *env, jclass c, jlong h) {
    return setState(h, 2);
}

FN(jboolean, naPause)(JNIEnv *env, jclass c, jlong h) {
    return setState(h, 1);
}

FN(jboolean, naStop)(JNIEnv *env, jclass c, jlong h) {
    PLAYER;
    Events ev = { 0 };
    pthread_mutex_lock(&p->lock);
    p->state = 0;
    jint oldCount = p->count;
    dropOldest(p, 0);
    bufferChanged(p, oldCount, &ev);
    p->dataLength = 0;
    memset(&p->video, 0, sizeof(Track));
    memset(&p->audio, 0, sizeof(Track));
    unlockAndCall(env, p, &ev);
    return JNI_TRUE;
}

FN(jboolean, naResetBuffer)(JNIEnv *env, jclass c, jlong h, jint reservedCount) {
    PLAYER;
    Events ev = { 0 };
    if (reservedCount < 0) return JNI_FALSE;
    pthread_mutex_lock(&p->lock);
    jint oldCount = p->count;
    dropOldest(p, reservedCount);
    bufferChanged(p, oldCount, &ev);
    unlockAndCall(env, p, &ev);
    return JNI_TRUE;
}

FN(jboolean, naInputData)(JNIEnv *env, jclass c, jlong h, jbyteArray buffer, jint offset, jint byteCount,
                          jint streamType, jlong timestamp) {
    PLAYER;
    Events ev = { 0 };
    jint width, height;
    if (!inArray(env, buffer, offset, byteCount)) return JNI_FALSE;
    int video = streamType >= FRAME_VIDEO_I && streamType <= FRAME_VIDEO_E;
    /* Only a video frame is read: it may be a JPEG picture. */
    jbyte *data = video ? malloc(byteCount + 1) : NULL;
    if (data) (*env)->GetByteArrayRegion(env, buffer, offset, byteCount, data);
    int picture = data && jpegSize((unsigned char *)data, byteCount, &width, &height);

    pthread_mutex_lock(&p->lock);
    if (p->count >= p->countMax) {
        pthread_mutex_unlock(&p->lock);
        free(data);
        return JNI_FALSE;
    }
    Frame *f = calloc(1, sizeof(Frame));
    f->size = byteCount;
    f->timestamp = timestamp;
    if (p->newest) p->newest->next = f;
    else p->oldest = f;
    p->newest = f;
    p->count++;
    p->bufferedBytes += byteCount;
    p->dataLength += byteCount;
    if (video) take(&p->video, byteCount, timestamp);
    if (streamType == FRAME_AUDIO) take(&p->audio, byteCount, timestamp);
    if (picture) {
        if ((width != p->width || height != p->height) && p->sizeCallback) add(&ev, sizeChangedMethod, width, height);
        p->width = width;
        p->height = height;
        free(p->jpeg);
        p->jpeg = data;
        p->jpegSize = byteCount;
        data = NULL;
    }
    bufferChanged(p, p->count - 1, &ev);
    unlockAndCall(env, p, &ev);
    free(data);
    return JNI_TRUE;
}

FN(jlong, naCreateOpenGLContext)(JNIEnv *env, jclass c, jint glVersion, jobject surface, jint width, jint height) {
    if ((glVersion != 20 && glVersion != 30) || !surface) return 0;
    GLContext *gl = calloc(1, sizeof(GLContext));
    gl->width = width;
    gl->height = height;
    return (jlong)(intptr_t)gl;
}

FN(jboolean, naDestroyOpenGLContext)(JNIEnv *env, jclass c, jlong glContext) {
    if (!glContext) return JNI_FALSE;
    free((GLContext *)(intptr_t)glContext);
    return JNI_TRUE;
}

FN(jboolean, naChangeSurfaceSize)(JNIEnv *env, jclass c, jlong glContext, jint width, jint height) {
    GLContext *gl = (GLContext *)(intptr_t)glContext;
    if (!gl) return JNI_FALSE;
    pthread_mutex_lock(&glLock);
    gl->width = width;
    gl->height = height;
    pthread_mutex_unlock(&glLock);
    return JNI_TRUE;
}

FN(jboolean, naSetViewport)(JNIEnv *env, jclass c, jlong h, jlong glContext) {
    GLContext *gl = (GLContext *)(intptr_t)glContext;
    if (!gl) return JNI_FALSE;
    pthread_mutex_lock(&glLock);
    gl->play = h;
    pthread_mutex_unlock(&glLock);
    return JNI_TRUE;
}

/* G.711 A-law of a 16-bit sample: a sign bit, a 3-bit segment and 4 bits of its 13-bit value
 * (negative values in ones' complement, as in ITU-T G.191's reference). */
static unsigned char alaw(jint sample) {
    jint v = sample >> 3, mask = 0xD5, segment = 0;
    if (v < 0) { v = -v - 1; mask = 0x55; }
    while (segment < 8 && v >= (0x20 << segment)) segment++;
    if (segment == 8) return 0x7F ^ mask;
    return ((segment << 4) | ((segment < 2 ? v >> 1 : v >> segment) & 0xF)) ^ mask;
}

/* G.711 mu-law of a 16-bit sample: its 14-bit value biased by 33 and split the same way. */
static unsigned char ulaw(jint sample) {
    jint v = sample >> 2, mask = 0xFF, segment = 0;
    if (v < 0) { v = -v - 1; mask = 0x7F; }
    if (v > 8159) v = 8159;
    v += 33;
    while (segment < 8 && v >= (0x40 << segment)) segment++;
    if (segment == 8) return 0x7F ^ mask;
    return ((segment << 4) | ((v >> (segment + 1)) & 0xF)) ^ mask;
}

FN(jboolean, naOpenAudioEncoder)(JNIEnv *env, jclass c, jlong h, jint audioFormat, jint channels,
                                 jint bitPerSample, jint rate) {
    PLAYER;
    if ((audioFormat != ALAW && audioFormat != ULAW) || bitPerSample != 16 || channels < 1 || rate < 1) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&p->lock);
    p->encoder = audioFormat;
    p->pendingByte = -1;
    p->encodedSize = 0;
    pthread_mutex_unlock(&p->lock);
    return JNI_TRUE;
}

FN(jboolean, naCloseAudioEncoder)(JNIEnv *env, jclass c, jlong h) {
    PLAYER;
    pthread_mutex_lock(&p->lock);
    jboolean wasOpen = p->encoder != 0;
    p->encoder = 0;
    p->encodedSize = 0;
    pthread_mutex_unlock(&p->lock);
    return wasOpen;
}

FN(jboolean, naInputAudioRawData)(JNIEnv *env, jclass c, jlong h, jbyteArray audio, jint offset, jint byteCount) {
    PLAYER;
    if (!inArray(env, audio, offset, byteCount)) return JNI_FALSE;
    unsigned char *pcm = malloc(byteCount + 1);
    (*env)->GetByteArrayRegion(env, audio, offset, byteCount, (jbyte *)pcm);
    pthread_mutex_lock(&p->lock);
    jboolean open = p->encoder != 0;
    if (open) {
        if (p->encodedSize + byteCount / 2 + 1 > p->encodedCapacity) {
            p->encodedCapacity = (p->encodedSize + byteCount / 2 + 1) * 2;
            p->encoded = realloc(p->encoded, p->encodedCapacity);
        }
        /* A sample split between two calls is finished with the first byte of the next call. */
        for (jint i = 0; i < byteCount; i++) {
            if (p->pendingByte < 0) { p->pendingByte = pcm[i]; continue; }
            jint sample = (int16_t)(p->pendingByte | pcm[i] << 8);
            p->encoded[p->encodedSize++] = p->encoder == ALAW ? alaw(sample) : ulaw(sample);
            p->pendingByte = -1;
        }
    }
    pthread_mutex_unlock(&p->lock);
    free(pcm);
    return open;
}

FN(jbyteArray, naGetAudioEncodedData)(JNIEnv *env, jclass c, jlong h) {
    PLAYER;
    jbyteArray r = NULL;
    pthread_mutex_lock(&p->lock);
    if (p->encodedSize > 0) {
        r = newArray(env, p->encoded, p->encodedSize);
        p->encodedSize = 0;
    }
    pthread_mutex_unlock(&p->lock);
    return r;
}

FN(jstring, naGetVersion)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "1.0 stand-in (stubs/HBPlaySDK.c): no decoding, drawing or sound");
}
