/*
 * Wraps a native playback engine behind a Java object that owns one native play handle, where a
 * handle of 0 means no stream is open. openStream creates the handle from a stream header under
 * the write lock and then notifies the opened listener, closeStream frees it under the same write
 * lock, and close() shuts the audio encoder before the stream. Most other instance methods take
 * the read lock, check the handle under it, and forward to a static native method with that
 * handle, returning false, 0 or null when no stream is open. This lets many threads use the handle
 * at once, while closing waits until none of them is inside a native call. The native layer
 * reports buffer-state and picture-size events through private callback methods that forward to
 * listeners kept in fields, and a few static helpers manage OpenGL contexts apart from any play
 * handle.
 */
package com.belsalin.playsdk;

import android.view.Surface;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * @brief 播放SDK。
 */
public class PlaySDK implements Closeable {

    /**
     * @brief 使能码流解析。
     */
    static final public int PLAY_ENABLE_STREAM_PARSE                   = 0;

    /**
     * @brief 允许视频解码。
     */
    static final public int PLAY_ENABLE_VIDEO_CODEC                    = (1 << 0);

    /**
     * @brief 允许多线程视频解码。
     */
    static final public int PLAY_ENABLE_MULTITHREADING_VIDEO_CODEC     = (1 << 1);

    /**
     * @brief 允许硬件视频解码。
     */
    static final public int PLAY_ENABLE_HARDWARE_VIDEO_CODEC           = (1 << 2);

    /**
     * @brief 允许视频画质优先。
     */
    static final public int PLAY_ENABLE_VIDEO_QUALITY_PRIORITY         = (1 << 3);

    /**
     * @brief 允许验证连续的视频解码。
     */
    static final public int PLAY_ENABLE_VERIFY_CONTINUOUS_VIDEO        = (1 << 4);

    /**
     * @brief 允许显示。
     */
    static final public int PLAY_ENABLE_DISPLAY                        = (1 << 8);

    /**
     * @brief 允许音频解码。
     */
    static final public int PLAY_ENABLE_AUDIO_CODEC                    = (1 << 12);

    /**
     * @brief 允许播放声音。
     */
    static final public int PLAY_ENABLE_SOUND                          = (1 << 13);

    /**
     * @brief 允许声音优先。
     */
    static final public int PLAY_ENABLE_SOUND_PRIORITY                 = (1 << 14);

    /**
     * @brief 允许直接输出。
     */
    static final public int PLAY_ENABLE_DIRECT_OUTPUT                  = (1 << 28);

    /**
     * @brief 默认设置：
     *
     * STREAM_PARSE + VIDEO_CODEC + MULTITHREADING_VIDEO_CODEC + VERIFY_CONTINUOUS_VIDEO + DISPLAY + AUDIO_CODEC + SOUND。
     */
    static final public int PLAY_ENABLE_DEFAULT = (PLAY_ENABLE_STREAM_PARSE
            + PLAY_ENABLE_VIDEO_CODEC + PLAY_ENABLE_MULTITHREADING_VIDEO_CODEC + PLAY_ENABLE_VERIFY_CONTINUOUS_VIDEO
            + PLAY_ENABLE_DISPLAY + PLAY_ENABLE_AUDIO_CODEC + PLAY_ENABLE_SOUND);

    /**
     * 停止播放。
     */
    static final public int PLAY_STATE_STOPPED    = 0;

    /**
     * 暂停播放。
     */
    static final public int PLAY_STATE_PAUSED     = 1;

    /**
     * 正在播放。
     */
    static final public int PLAY_STATE_PLAYING    = 2;

    /**
     * 播放缓冲区模式：无。
     */
    static final public int PLAY_BUFFER_MODE_NONE      = 0;

    /**
     * 播放缓冲区模式：实时。
     */
    static final public int PLAY_BUFFER_MODE_REALTIME  = 1;

    /**
     * 播放缓冲区模式：均衡。
     */
    static final public int PLAY_BUFFER_MODE_BALANCED  = 2;

    /**
     * 播放缓冲区模式：流畅。
     */
    static final public int PLAY_BUFFER_MODE_FLUENCY   = 3;

    /**
     * 播放缓冲区状态：正在缓冲数据。
     */
    static final public int PLAY_BUFFER_STATE_BUFFERING   = 0;

    /**
     * 播放缓冲区状态：缓冲适当数据。
     */
    static final public int PLAY_BUFFER_STATE_SUITABLE    = 1;

    /**
     * 播放缓冲区状态：缓冲数据较多。
     */
    static final public int PLAY_BUFFER_STATE_MORE        = 2;

    /**
     * 播放缓冲区最小数。
     */
    static final public int PLAY_BUFFER_COUNT_MIN      = 150;

    /**
     * 播放缓冲区最大数。
     */
    static final public int PLAY_BUFFER_COUNT_MAX      = 10000;

    /**
     * 播放缓冲区默认数。
     */
    static final public int PLAY_BUFFER_COUNT_DEFAULT  = 600;

    /**
     * @brief 最小的倍速（慢进）。
     */
    static final public float PLAY_SPEED_MIN  = (1.0f / 64);

    /**
     * @brief 最大的倍速（快进）。
     */
    static final public float PLAY_SPEED_MAX  = (64.0f / 1);

    /**
     * @brief 1倍速。
     *
     * 默认播放速度。
     */
    static final public float PLAY_SPEED_1X  = 1.0f;

    /**
     * 未定帧类型。
     */
    static final public int PLAY_FRAME_UNKNOWN      = 0;

    /**
     * 音频帧。
     */
    static final public int PLAY_FRAME_AUDIO        = 1;

    /**
     * 视频I帧。
     */
    static final public int PLAY_FRAME_VIDEO_I      = 2;

    /**
     * 视频P帧。
     */
    static final public int PLAY_FRAME_VIDEO_P      = 3;

    /**
     * 视频B帧。
     */
    static final public int PLAY_FRAME_VIDEO_B      = 4;

    /**
     * 视频E帧。
     */
    static final public int PLAY_FRAME_VIDEO_E      = 5;

    /**
     * MJPEG画面压缩标准。
     */
    static final public int PLAY_VIDEO_FORMAT_MJPEG       = 0x47504a4d;

    /**
     * MPEG4画面压缩标准。
     */
    static final public int PLAY_VIDEO_FORMAT_MPEG4       = 0x3447504d;

    /**
     * H.264画面压缩标准。
     */
    static final public int PLAY_VIDEO_FORMAT_H264        = 0x34363248;

    /**
     * H.265画面压缩标准。
     */
    static final public int PLAY_VIDEO_FORMAT_H265        = 0x35363248;

    /**
     * G.711 A律音频压缩标准。
     */
    static final public int PLAY_AUDIO_FORMAT_G711_ALAW  = 0x41313137;

    /**
     * G.711 Miu-law音频压缩标准。
     */
    static final public int PLAY_AUDIO_FORMAT_G711_ULAW  = 0x55313137;

    /**
     * @brief G.722音频压缩标准的私有变体。
     */
    static final public int PLAY_AUDIO_FORMAT_G722_BELSALIN  = 0x48323237;

    /**
     * MP3音频压缩标准。
     */
    static final public int PLAY_AUDIO_FORMAT_MP3  = 0x2033504d;

    /**
     * AAC音频压缩标准。
     */
    static final public int PLAY_AUDIO_FORMAT_AAC  = 0x20434141;

    /**
     * OpenGL ES版本2.0
     */
    static final public int PLAY_OPENGL_ES_20  = 20;

    /**
     * OpenGL ES版本3.0
     */
    static final public int PLAY_OPENGL_ES_30  = 30;

    /**
     * @brief 加载本地库，失败时退出进程。
     */
    static {
        // Runs once when the class is initialized, so every native method below is bound before
        // any instance exists. The libraries load in the listed order, and a failure stops the
        // later ones from being tried. On any UnsatisfiedLinkError the stack trace is printed and
        // the whole process exits with status -100, instead of a later native call throwing.
        try {
            System.loadLibrary("_h265d");
            System.loadLibrary("stlport_shared");
            System.loadLibrary("HBPlaySDK");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            System.exit(-100);
        }
    }

    /**
     * @brief 关闭播放SDK。
     *
     * 函数会关闭音频编码器和播放流。
     */
    @Override
    public void close() throws IOException {
        // The encoder must be closed first because closeAudioEncoder only reaches the native layer
        // while the handle is still nonzero; once closeStream has reset it to 0, that call would
        // return false and do nothing. On an instance that was never opened, or is already closed,
        // both calls do nothing, so close() can be called more than once.
        closeAudioEncoder();
        closeStream();
    }

    /**
     * @brief 判断播放是否已经打开了。
     *
     * @return 已打开返回true，否则返回false。
     */
    public boolean isOpened() {
        // The handle is the only open/closed state: openStream sets it from the native result and
        // closeStream puts it back to 0. This check takes no lock, so the answer can change before
        // the caller acts on it; the locked methods repeat the check under their own lock.
        return (0 != mPlayHandler);
    }

    /**
     * @brief 打开播放流。
     *
     * @param fileHeader 流头部数据。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean openStream(byte[] fileHeader) {
        // A null or zero-length header is rejected here without reaching the native layer;
        // otherwise the whole array is used, from offset 0 up to its length.
        if (null == fileHeader || 0 == fileHeader.length) {
            return false;
        }
        return openStream(fileHeader, 0, fileHeader.length);
    }

    /**
     * @brief 打开播放流。
     *
     * @param fileHeaderBuffer 流头部数据。
     * @param offset 数据缓冲区偏移。
     * @param byteCount 数据缓冲区的有效数据总量。
     *
     * @return 已打开或打开成功返回true，否则返回false。
     */
    public boolean openStream(byte[] fileHeaderBuffer, int offset, int byteCount) {
        // This unlocked check lets an already-open instance return true at once, without waiting
        // for the write lock.
        if (!isOpened()) {
            mLockPlayWrite.lock();
            try {
                // Another thread may have opened the stream while this one waited for the lock.
                if (isOpened()) {
                    return true;
                }
                // A result of 0 is taken as failure and leaves the instance closed, so a later
                // openStream can try again. The instance itself is handed to the native layer
                // along with the header slice.
                mPlayHandler = naOpenStream(fileHeaderBuffer, offset, byteCount, this);
                // The listener field is read once into a local so the null check and the call see
                // the same object. The listener runs while this thread still holds the write lock,
                // so every other locked call waits until it returns. It may itself call the
                // read-locked methods, because ReentrantReadWriteLock lets the holder of the write
                // lock also take the read lock.
                OnOpenedListener listener = mOpenedListener;
                if (0 != mPlayHandler && null != listener) {
                    listener.onOpenedListener(this);
                }
            } finally {
                mLockPlayWrite.unlock();
            }
        }
        // Reports the handle state after the attempt, so it is true whether this call or another
        // thread opened the stream.
        return (0 != mPlayHandler);
    }

    /**
     * @brief 关闭播放流。
     *
     * @return 总是返回true。
     */
    public boolean closeStream() {
        // Taking the write lock waits until every thread holding the read lock has left its native
        // call. The handle is therefore never freed while another method is using it, and no
        // read-locked call can start again until the handle is 0.
        mLockPlayWrite.lock();
        try {
            if (isOpened()) {
                naCloseStream(mPlayHandler);
                // With the handle back at 0, every later call takes its default result instead of
                // passing a freed handle to native code. The native close result is not used.
                mPlayHandler = 0;
            }
        } finally {
            mLockPlayWrite.unlock();
        }
        // True whether or not a stream was open and whether or not the native close succeeded.
        return true;
    }

    /** @cond IGNORE_DOXYGEN */

    /**
     * @brief 设置使能标志。
     *
     * @param enableFlag 使能标志。
     *
     * @return 成功返回true，否则返回false。
     *
     * @note 通过不同标志的组合来设置SDK所需的功能。
     */
    public boolean setEnableFlag(int enableFlag) {
        // Flags are distinct bits, except PLAY_ENABLE_STREAM_PARSE, which is 0, so they combine
        // with | or +. Testing (flags & PLAY_ENABLE_STREAM_PARSE) always gives 0. For example,
        // PLAY_ENABLE_DEFAULT is 1 + 2 + 16 + 256 + 4096 + 8192 = 12563 (0x3113), which leaves
        // hardware decoding, quality priority, sound priority and direct output off. The value
        // goes to the native layer unchanged.
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naSetEnableFlag(mPlayHandler, enableFlag);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取使能标志。
     *
     * @return 成功返回使能标志，否则返回0。
     *
     * @note 通过不同标志的组合来设置SDK所需的功能。
     */
    public int getEnableFlag() {
        // 0 is returned both when no stream is open and when the native layer reports no bits set,
        // so the two cases can't be told apart from the result alone.
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetEnableFlag(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /** @endcond */

    /**
     * @brief 停止播放。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean stop() {
        boolean ret = false;
        // Most methods below share this pattern: a default result, the read lock, isOpened checked
        // under the lock, the native call, then an unlock in finally. The check has to sit inside
        // the lock, because closeStream could otherwise reset and free the handle between an
        // unlocked check and the native call.
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naStop(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 暂停播放。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean pause() {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naPause(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 开始播放。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean play() {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naPlay(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放状态。
     *
     * @return 正确参数返回播放状态，否则返回0。
     */
    public int getPlayState() {
        // The closed default 0 is the same value as PLAY_STATE_STOPPED, so a closed instance reads
        // as stopped; check isOpened to tell the two apart.
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetPlayState(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 设置播放缓冲区模式。
     *
     * @param bufferMode 播放缓冲区模式。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean setBufferMode(int bufferMode) {
        // The mode is meant to be one of PLAY_BUFFER_MODE_NONE to PLAY_BUFFER_MODE_FLUENCY (0 to
        // 3). It is passed on without a range check, and the native result decides the return
        // value.
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naSetBufferMode(mPlayHandler, bufferMode);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放缓冲区模式。
     *
     * @return 正确参数返回播放缓冲区模式，否则返回0。
     */
    public int getBufferMode() {
        // The closed default 0 is the same value as PLAY_BUFFER_MODE_NONE.
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetBufferMode(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放缓冲区状态。
     *
     * @return 正确参数返回播放缓冲区状态，否则返回0。
     */
    public int getBufferState() {
        // The closed default 0 is the same value as PLAY_BUFFER_STATE_BUFFERING. Callers that must
        // tell a closed stream from one still buffering should check isOpened first.
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetBufferState(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 重置播放缓冲区。
     *
     * @param reservedCount 预留帧数。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean resetBuffer(int reservedCount) {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naResetBuffer(mPlayHandler, reservedCount);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 设置播放缓冲区最大数。
     *
     * @param bufferCountMax 播放缓冲区最大值。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean setBufferCountMax(int bufferCountMax) {
        // No clamping to PLAY_BUFFER_COUNT_MIN (150) or PLAY_BUFFER_COUNT_MAX (10000) is done on
        // the Java side; the count goes to the native layer as given.
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naSetBufferCountMax(mPlayHandler, bufferCountMax);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放缓冲区最大数。
     *
     * @return 正确参数返回播放缓冲区最大数，否则返回0。
     */
    public int getBufferCountMax() {
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetBufferCountMax(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放缓存帧数。
     *
     * @return 正确参数返回播放缓存帧数，否则返回0。
     */
    public int getBufferedFrameCount() {
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetBufferedFrameCount(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放缓存时长。
     *
     * @return 正确参数返回播放缓存时长，否则返回0。
     */
    public int getBufferedDuration() {
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetBufferedDuration(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放缓存字节数。
     *
     * @return 正确参数返回播放缓存字节数，否则返回0。
     */
    public int getBufferedLength() {
        // Frame count, duration and byte length come from three separate native queries, each
        // under its own short read lock. Values read one after another can therefore describe the
        // buffer at different moments.
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetBufferedLength(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 设置快进/慢进（播放速度）。
     *
     * @param speed 播放速度。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean setSpeed(float speed) {
        // The defined range runs from PLAY_SPEED_MIN (1/64 = 0.015625) to PLAY_SPEED_MAX (64),
        // with PLAY_SPEED_1X = 1 as normal speed. For example, 2.0f asks for double speed and 0.5f
        // for half speed. The value is not range-checked here.
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naSetSpeed(mPlayHandler, speed);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取快进/慢进（播放速度）。
     *
     * @return 正确参数返回播放速度，否则返回0。
     */
    public float getSpeed() {
        // The closed default 0 lies below PLAY_SPEED_MIN, while every defined speed is at least
        // that minimum, and it is not PLAY_SPEED_1X.
        float ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetSpeed(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取视频宽度，单位像素。
     *
     * @return 正确参数返回视频宽度，否则返回0。
     */
    public int getVideoWidth() {
        // Width and height are read in two separate locked calls. A picture-size change between
        // them can pair a width with a height from another size, whereas
        // OnPictureSizeChangedListener delivers both values in one call.
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetVideoWidth(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取视频高度，单位像素。
     *
     * @return 正确参数返回视频高度，否则返回0。
     */
    public int getVideoHeight() {
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetVideoHeight(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放的数据长度。
     *
     * @return 正确参数返回播放的数据长度，否则返回0。
     */
    public long getPlayDataLength() {
        long ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetPlayDataLength(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /** @cond IGNORE_DOXYGEN */

    /**
     * @brief 获取播放视频的时长。
     *
     * @return 正确参数返回播放视频的时长，否则返回0。
     */
    public int getPlayVideoDuration() {
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetPlayVideoDuration(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放视频帧时间戳。
     *
     * @return 正确参数返回播放视频帧时间戳，否则返回0。
     */
    public long getPlayVideoTimestamp() {
        long ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetPlayVideoTimestamp(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取播放视频帧索引。
     *
     * @return 正确参数返回播放视频帧索引，否则返回0。
     */
    public int getPlayVideoIndex() {
        int ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetPlayVideoIndex(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 设置视频帧率。
     *
     * @param frameRate 视频帧率。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean setVideoFrameRate(float frameRate) {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naSetVideoFrameRate(mPlayHandler, frameRate);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取视频帧率。
     *
     * @return 正确参数返回视频帧率，否则返回0。
     */
    public float getVideoFrameRate() {
        float ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetVideoFrameRate(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取音频帧率。
     *
     * @return 正确参数返回音频帧率，否则返回0。
     */
    public float getAudioFrameRate() {
        float ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetAudioFrameRate(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取视频码率。
     *
     * @return 正确参数返回视频码率，否则返回0。
     */
    public float getVideoBitrate() {
        float ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetVideoBitrate(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取音频码率。
     *
     * @return 正确参数返回音频码率，否则返回0。
     */
    public float getAudioBitrate() {
        float ret = 0;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naGetAudioBitrate(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /** @endcond */

    /**
     * @brief 获取播放视图。
     *
     * @return 播放视图。
     */
    public PlaySurfaceView getPlaySurfaceView() {
        // Returns null when no view was set or the view has been garbage-collected, because only a
        // weak reference is kept.
        return mRefSurfaceView.get();
    }

    /** @cond IGNORE_DOXYGEN */

    protected interface OnOpenedListener {
        /**
         * @brief 已打开事件。
         *
         * @param sender 开启的播放SDK。
         */
        void onOpenedListener(PlaySDK sender);
    }

    /** @endcond */

    /**
     * @brief 已打开的回调。
     */
    protected OnOpenedListener mOpenedListener = null;

    /**
     * @brief 设置播放视图和已打开回调。
     *
     * @param view 播放视图。
     * @param listener 已打开回调。
     */
    protected void setPlaySurfaceView(PlaySurfaceView view, OnOpenedListener listener) {
        // The view is held weakly, so this object does not keep it alive; the opened listener is
        // held strongly. openStream calls the listener only at the moment the handle becomes
        // nonzero, so it has to be set before openStream to be notified.
        mRefSurfaceView = new WeakReference<PlaySurfaceView>(view);
        mOpenedListener = listener;
    }

    /**
     * @brief 创建OpenGL上下文。
     *
     * @param glVersion gl版本。
     * @param nativeWindow 对应画面显示表面。
     * @param width 表面宽。
     * @param height 表面高。
     *
     * @return OpenGL上下文。
     */
    protected static long createOpenGLContext(int glVersion, Surface nativeWindow, int width, int height) {
        // These OpenGL helpers are static and take no lock, because they work on a GL context
        // handle rather than the play handle. The returned context is the value that
        // destroyOpenGLContext, changeSurfaceSize and setViewport expect.
        return naCreateOpenGLContext(glVersion, nativeWindow, width, height);
    }

    /**
     * @brief 销毁OpenGL上下文。
     *
     * @param glContext OpenGL上下文。
     */
    protected static void destroyOpenGLContext(long glContext) {
        // The native success flag is discarded, so a failed destroy is not reported to the caller.
        naDestroyOpenGLContext(glContext);
    }

    /**
     * @brief 绘制表面尺寸变化。
     *
     * @param glContext OpenGL上下文。
     * @param width 显示宽。
     * @param height 显示高。
     */
    protected static void changeSurfaceSize(long glContext, int width, int height) {
    	// As with destroy, the native result is discarded.
    	naChangeSurfaceSize(glContext, width, height);
    }

    /**
     * @brief 设置视口。
     *
     * @param glContext OpenGL上下文。
     * @param sdk 使用的播放SDK，为null时不关联播放句柄。
     *
     * @return 成功返回true，否则返回false。
     */
    protected static boolean setViewport(long glContext, PlaySDK sdk) {
        boolean ret = false;

        // With an SDK, its read lock keeps its play handle from being closed during the native
        // call, and a closed SDK yields false without calling native code. With null, play handle
        // 0 is passed, so the context is set up with no stream attached.
        if (null != sdk) {
            sdk.mLockPlayRead.lock();
            try {
                if (sdk.isOpened()) {
                    ret = naSetViewport(sdk.mPlayHandler, glContext);
                }
            } finally {
                sdk.mLockPlayRead.unlock();
            }
        } else {
            ret = naSetViewport(0, glContext);
        }
        return ret;
    }

    /**
     * @brief 快照以Jpeg格式。
     *
     * @return 快照的JPEG数据。
     */
    public byte[] snapshot2Jpeg() {
        // null both when no stream is open and when the native layer returns no data.
        byte[] ret = null;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naSnapshot2Jpeg(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 输入播放流。
     *
     * @param streamBuffer 数据缓冲区。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean inputData(byte[] streamBuffer) {
        if (null == streamBuffer) {
            return false;
        }
        // Uses offset 0, the whole array, stream type 0 and timestamp 0.
        return inputData(streamBuffer, 0, streamBuffer.length, 0, 0);
    }

    /**
     * @brief 输入播放流。
     *
     * @param streamBuffer 数据缓冲区。
     * @param streamType 码流类型。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean inputData(byte[] streamBuffer, int streamType) {
        if (null == streamBuffer) {
            return false;
        }
        // Like the single-argument form, but with the caller's stream type; the timestamp is still
        // 0.
        return inputData(streamBuffer, 0, streamBuffer.length, streamType, 0);
    }

    /**
     * @brief 输入播放流。
     *
     * @param streamBuffer 数据缓冲区。
     * @param offset 数据缓冲区偏移。
     * @param byteCount 数据缓冲区的有效数据总量。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean inputData(byte[] streamBuffer, int offset, int byteCount) {
        // Stream type and timestamp default to 0; the buffer, offset and count are passed on as
        // given.
        return inputData(streamBuffer, offset, byteCount, 0, 0);
    }

    /**
     * @brief 输入播放流。
     *
     * @param streamBuffer 数据缓冲区。
     * @param offset 数据缓冲区偏移。
     * @param byteCount 数据缓冲区的有效数据总量。
     * @param streamType 码流类型。
     * @param timestamp 时间戳。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean inputData(byte[] streamBuffer, int offset, int byteCount, int streamType, long timestamp) {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                // Offset and byteCount select a slice of streamBuffer: for example, offset 4 with
                // byteCount 100 hands bytes 4 to 103 to the native layer. Callers hold only the
                // read lock, so several threads can feed data at the same time, but none while the
                // stream is being opened or closed.
                ret = naInputData(mPlayHandler, streamBuffer, offset, byteCount, streamType, timestamp);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * A listener registered through setOnBufferStateListener receives both events, once that
     * method has switched both native callbacks on.
     */
    public interface OnBufferStateListener {
        /**
         * @brief 缓存状态几乎发生改变回调。
         *
         * @param sender 缓存接收器。
         * @param empty 是否将要空闲。
         */
        void onBufferStateAlmostChange(PlaySDK sender, boolean empty);

        /**
         * @brief 缓存状态已发生改变事件。
         *
         * @param sender 缓存接收器。
         * @param oldState 老缓存状态值。
         * @param newState 新缓存状态值。
         */
        void onBufferStateChanged(PlaySDK sender, int oldState, int newState);
    }
    /**
     * @brief 缓存状态回调。
     */
    protected OnBufferStateListener mBufferStateListener   = null;

    /**
     * @brief 缓存状态几乎发生改变回调，由本地层调用。
     *
     * @param empty 是否将要空闲。
     */
    private void bufferStateAlmostChangeCallback(boolean empty) {
        // This is called from the native layer. The null check covers the time after the listener
        // was cleared or was never set. The field is read once, as another thread may clear it.
        OnBufferStateListener listener = mBufferStateListener;
        if (null != listener) {
            listener.onBufferStateAlmostChange(this, empty);
        }
    }

    /**
     * @brief 缓存状态已发生改变事件，由本地层调用。
     *
     * @param oldState 老缓存状态值。
     * @param newState 新缓存状态值。
     */
    private void bufferStateChangedCallback(int oldState, int newState) {
        // This is called from the native layer. The null check covers the time after the listener
        // was cleared or was never set. The field is read once, as another thread may clear it.
        OnBufferStateListener listener = mBufferStateListener;
        if (null != listener) {
            listener.onBufferStateChanged(this, oldState, newState);
        }
    }

    /**
     * @brief 设置缓存状态回调。
     *
     * @param listener 缓存状态回调。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean setOnBufferStateListener(OnBufferStateListener listener) {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                // The listener is stored before the native callbacks are switched on, so an event
                // arriving as soon as a callback is enabled already finds the new listener.
                mBufferStateListener = listener;
                boolean enable = (null != mBufferStateListener);
                // && short-circuits: if enabling the first callback fails, the second is not
                // attempted. On any failure the rollback clears the listener and switches both
                // callbacks off, so neither stays enabled alone. Passing null turns both off and
                // returns true when both native calls succeed. With no stream open, the listener
                // is not stored and false is returned.
                if (naSetBufferStateAlmostChangeCallback(mPlayHandler, enable)
                        && naSetBufferStateChangedCallback(mPlayHandler, enable)) {
                    ret = true;
                } else {
                    mBufferStateListener   = null;
                    naSetBufferStateAlmostChangeCallback(mPlayHandler, false);
                    naSetBufferStateChangedCallback(mPlayHandler, false);

                    ret = false;
                }
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * Registered through setOnPictureSizeChangedListener; width and height arrive together in a
     * single callback.
     */
    public interface OnPictureSizeChangedListener {
        /**
         * @brief 画面尺寸改变事件。
         *
         * @param sender 尺寸改变接收器。
         * @param width 画面宽。
         * @param height 画面高。
         */
        void onPictureSizeChanged(PlaySDK sender, int width, int height);
    }

    /**
     * @brief 画面尺寸改变回调。
     */
    protected OnPictureSizeChangedListener mPictureChangedListener   = null;

    /**
     * @brief 画面尺寸改变事件，由本地层调用。
     *
     * @param width 画面宽。
     * @param height 画面高。
     */
    private void pictureSizeChangedCallback(int width, int height) {
        // This is called from the native layer. The null check covers the time after the listener
        // was cleared or was never set. The field is read once, as another thread may clear it.
        OnPictureSizeChangedListener listener = mPictureChangedListener;
        if (null != listener) {
            listener.onPictureSizeChanged(this, width, height);
        }
    }

    /**
     * @brief 设置画面尺寸改变回调。
     *
     * @param listener 画面尺寸改变回调。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean setOnPictureSizeChangedListener(OnPictureSizeChangedListener listener) {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                // Follows the same store-then-enable order and rollback as
                // setOnBufferStateListener, with a single native callback. If enabling fails, the
                // field goes back to null, the callback is switched off, and false is returned.
                mPictureChangedListener = listener;
                boolean enable = (null != mPictureChangedListener);
                if (naSetPictureSizeChangedCallback(mPlayHandler, enable)) {
                    ret = true;
                } else {
                    mPictureChangedListener   = null;
                    naSetPictureSizeChangedCallback(mPlayHandler, false);

                    ret = false;
                }
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 打开音频编码器。
     *
     * @param audioFormat 音频格式。
     * @param channels 音频通道数。
     * @param bitPerSample 每个采样的位数。
     * @param rate 音频采样率。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean openAudioEncoder(int audioFormat, int channels, int bitPerSample, int rate) {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                // The encoder is addressed through the play handle, so it can only be opened after
                // openStream, and close() shuts it before the stream. audioFormat is meant to be
                // one of the PLAY_AUDIO_FORMAT_* values.
                ret = naOpenAudioEncoder(mPlayHandler, audioFormat, channels, bitPerSample, rate);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 关闭音频编码器。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean closeAudioEncoder() {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                ret = naCloseAudioEncoder(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 音频编码器输入数据。
     *
     * @param audioBuffer 数据缓冲区。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean inputAudioRawData(byte[] audioBuffer) {
        if (null == audioBuffer) {
            return false;
        }
        // A null buffer gives false; otherwise the whole array is used from offset 0.
        return inputAudioRawData(audioBuffer, 0, audioBuffer.length);
    }

    /**
     * @brief 音频编码器输入数据。
     *
     * @param audioBuffer 数据缓冲区。
     * @param offset 数据缓冲区偏移。
     * @param byteCount 数据缓冲区的有效数据总量。
     *
     * @return 成功返回true，否则返回false。
     */
    public boolean inputAudioRawData(byte[] audioBuffer, int offset, int byteCount) {
        boolean ret = false;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                // Raw samples go in here, and encoded bytes come back through getAudioEncodedData.
                // The two are separate calls, each taking the read lock on its own.
                ret = naInputAudioRawData(mPlayHandler, audioBuffer, offset, byteCount);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return ret;
    }

    /**
     * @brief 获取音频编码器编码后的数据。
     *
     * @return 成功返回编码后的音频数据，否则返回null。
     */
    public byte[] getAudioEncodedData() {
        byte[] result = null;
        mLockPlayRead.lock();
        try {
            if (isOpened()) {
                // null when no stream is open or when the native layer returns no data.
                result = naGetAudioEncodedData(mPlayHandler);
            }
        } finally {
            mLockPlayRead.unlock();
        }
        return result;
    }

    /**
     * @brief 获取内核版本号。
     *
     * @return 返回内核版本号。
     */
    public static String getVersion() {
        // Static and lock-free: it needs only the loaded libraries, not an instance or an open
        // stream.
        return naGetVersion();
    }

    /**
     * @brief 播放句柄。
     */
    protected long                       mPlayHandler           = 0;
    /**
     * The write lock is taken only by openStream and closeStream, which change the handle. The
     * read lock covers every call that passes the handle to native code, so those calls run
     * alongside each other but never during an open or close.
     */
    protected final ReadWriteLock        mLockPlay              = new ReentrantReadWriteLock();
    protected final Lock                 mLockPlayWrite         = mLockPlay.writeLock();
    protected final Lock                 mLockPlayRead          = mLockPlay.readLock();

    /**
     * @brief 播放视图的弱引用。
     */
    protected WeakReference<PlaySurfaceView> mRefSurfaceView        = new WeakReference<PlaySurfaceView>(null);

    /**
     * Returns the new handle, and openStream reads 0 as failure. It receives this instance as well
     * as the header slice.
     */
    private static native long naOpenStream(byte[] fileHeaderBuffer, int offset, int byteCount, PlaySDK sdk);

    /**
     * closeStream does not use its result.
     */
    private static native boolean naCloseStream(long playHandle);

    private static native boolean naSetEnableFlag(long playHandle, int enableFlag);

    private static native int naGetEnableFlag(long playHandle);

    private static native boolean naStop(long playHandle);

    private static native boolean naPause(long playHandle);

    private static native boolean naPlay(long playHandle);

    private static native int naGetPlayState(long playHandle);

    private static native boolean naSetBufferMode(long playHandle, int bufferMode);

    private static native int naGetBufferMode(long playHandle);

    private static native int naGetBufferState(long playHandle);

    private static native boolean naResetBuffer(long playHandle, int reservedCount);

    private static native boolean naSetBufferCountMax(long playHandle, int bufferCountMax);

    private static native int naGetBufferCountMax(long playHandle);

    private static native int naGetBufferedFrameCount(long playHandle);

    private static native int naGetBufferedDuration(long playHandle);

    private static native int naGetBufferedLength(long playHandle);

    private static native boolean naSetSpeed(long playHandle, float speed);

    private static native float naGetSpeed(long playHandle);

    private static native int naGetVideoWidth(long playHandle);

    private static native int naGetVideoHeight(long playHandle);

    private static native long naGetPlayDataLength(long playHandle);

    private static native int naGetPlayVideoDuration(long playHandle);

    private static native long naGetPlayVideoTimestamp(long playHandle);

    private static native int naGetPlayVideoIndex(long playHandle);

    private static native boolean naSetVideoFrameRate(long playHandle, float frameRate);

    private static native float naGetVideoFrameRate(long playHandle);

    private static native float naGetAudioFrameRate(long playHandle);

    private static native float naGetVideoBitrate(long playHandle);

    private static native float naGetAudioBitrate(long playHandle);

    private static native long naCreateOpenGLContext(int glVersion, Surface nativeWindow, int width, int height);

    private static native boolean naDestroyOpenGLContext(long glContext);

    private static native boolean naChangeSurfaceSize(long glContext, int width, int height);

    /**
     * Called with playHandle 0 when setViewport gets no SDK.
     */
    private static native boolean naSetViewport(long playHandle, long glContext);

    private static native byte[] naSnapshot2Jpeg(long playHandle);

    private static native boolean naInputData(long playHandle, byte[] streamBuffer, int offset, int byteCount, int streamType, long timestamp);

    /**
     * setOnBufferStateListener switches these two as a pair and turns both off when enabling
     * either one fails.
     */
    private static native boolean naSetBufferStateAlmostChangeCallback(long playHandle, boolean openFlag);
    private static native boolean naSetBufferStateChangedCallback(long playHandle, boolean openFlag);

    private static native boolean naSetPictureSizeChangedCallback(long playHandle, boolean openFlag);

    private static native boolean naOpenAudioEncoder(long playHandle, int audioFormat, int channels, int bitPerSample, int rate);

    private static native boolean naCloseAudioEncoder(long playHandle);

    private static native boolean naInputAudioRawData(long playHandle, byte[] audioBuffer, int offset, int byteCount);

    private static native byte[] naGetAudioEncodedData(long playHandle);

    private static native String naGetVersion();
}
