/*
 * Checks PlaySDK's public contract: opening and closing a stream from a header, feeding frames,
 * play state, and buffer limits with the events they fire. It also covers figures derived from
 * frame sizes and timestamps, JPEG size and snapshot, and G711 audio encoding. Each test starts
 * with the shared instance opened on a four-byte header and ends with close(), so tests that need
 * a closed stream call closeStream() first. Expected numbers are worked out from the inputs each
 * test feeds, such as summed byte counts or frame rates from timestamp gaps.
 */
package com.belsalin.playsdk;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of PlaySDK, through the stand-in core from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PlaySDKTest {
    private static final byte[] HEADER = {1, 2, 3, 4};
    private final PlaySDK sdk = new PlaySDK();

    @Before public void open() {
        assertTrue(sdk.openStream(HEADER));
    }

    @After public void close() throws Exception {
        sdk.close();
    }

    /** A JPEG image with only the SOF0 segment that tells its size. */
    static byte[] jpeg(int width, int height) {
        // Width and height are written high byte first, height before width, so sizes above 65535
        // would wrap. The array is always 23 bytes long, which
        // closedStreamRefusesCallsAndGivesDefaults relies on.
        return new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 4, 0, 0,
                (byte) 0xFF, (byte) 0xC0, 0, 11, 8, (byte) (height >> 8), (byte) height,
                (byte) (width >> 8), (byte) width, 1, 1, 0x11, 0, (byte) 0xFF, (byte) 0xD9};
    }

    @Test public void opensAndClosesStream() throws Exception {
        assertTrue(sdk.isOpened());
        assertTrue(sdk.closeStream());
        assertFalse(sdk.isOpened());
        // Offset 1 with length 2 takes only the bytes 1 and 2 as the header, and the instance
        // opens again after closeStream().
        assertTrue(sdk.openStream(new byte[] {9, 1, 2, 9}, 1, 2));
        assertTrue(sdk.isOpened());
        sdk.close();
        assertFalse(sdk.isOpened());
        // Closing an already closed stream still reports success, so close() followed by
        // closeStream() is allowed.
        assertTrue(sdk.closeStream());
    }

    @Test public void refusesEmptyHeaderOrOneOutsideItsArray() {
        PlaySDK other = new PlaySDK();
        assertFalse(other.openStream(new byte[0]));
        assertFalse(other.openStream(null));
        // Length 0 is refused even at the array's end. Offset 2 with length 3 runs one byte past
        // the four-byte header, and a negative offset is refused too.
        assertFalse(other.openStream(HEADER, 4, 0));
        assertFalse(other.openStream(HEADER, 2, 3));
        assertFalse(other.openStream(HEADER, -1, 2));
        assertFalse(other.isOpened());
    }

    @Test public void closedStreamRefusesCallsAndGivesDefaults() {
        sdk.closeStream();
        assertFalse(sdk.play());
        // 23 is the full length of jpeg(2, 2), so the refusal comes from the closed stream, not
        // from the bounds.
        assertFalse(sdk.inputData(jpeg(2, 2), 0, 23, PlaySDK.PLAY_FRAME_VIDEO_I, 0));
        assertFalse(sdk.setSpeed(2));
        assertFalse(sdk.openAudioEncoder(PlaySDK.PLAY_AUDIO_FORMAT_G711_ALAW, 1, 16, 8000));
        assertFalse(sdk.setOnPictureSizeChangedListener((s, w, h) -> { }));
        assertNull(sdk.mPictureChangedListener);
        assertEquals(PlaySDK.PLAY_STATE_STOPPED, sdk.getPlayState());
        // Getters on a closed stream give fixed defaults: speed 0 and flags 0, unlike
        // PLAY_SPEED_1X and PLAY_ENABLE_DEFAULT on an open stream.
        assertEquals(0, sdk.getSpeed(), 0);
        assertEquals(0, sdk.getEnableFlag());
        assertNull(sdk.snapshot2Jpeg());
        assertNull(sdk.getAudioEncodedData());
    }

    @Test public void inputDataInItsFourForms() {
        byte[] data = {1, 2, 3, 4, 5, 6};
        // The forms without an offset take all six bytes, so the four calls add 6 + 6 + 4 + 2 = 18
        // bytes over four frames. Only the last call gives a timestamp, and the expected duration
        // is 40.
        assertTrue(sdk.inputData(data));
        assertTrue(sdk.inputData(data, PlaySDK.PLAY_FRAME_AUDIO));
        assertTrue(sdk.inputData(data, 1, 4));
        assertTrue(sdk.inputData(data, 2, 2, PlaySDK.PLAY_FRAME_VIDEO_P, 40));
        assertEquals(4, sdk.getBufferedFrameCount());
        assertEquals(18, sdk.getBufferedLength());
        assertEquals(18, sdk.getPlayDataLength());
        assertEquals(40, sdk.getBufferedDuration());

        assertFalse(sdk.inputData(null));
        // Offset 4 with length 3 ends at 7, past the six bytes. Refused calls add no frame, so the
        // count stays at 4.
        assertFalse(sdk.inputData(data, 4, 3));
        assertFalse(sdk.inputData(data, -1, 2));
        assertEquals(4, sdk.getBufferedFrameCount());
    }

    @Test public void playPauseAndStop() {
        assertEquals(PlaySDK.PLAY_STATE_STOPPED, sdk.getPlayState());
        assertTrue(sdk.play());
        assertEquals(PlaySDK.PLAY_STATE_PLAYING, sdk.getPlayState());
        assertTrue(sdk.pause());
        assertEquals(PlaySDK.PLAY_STATE_PAUSED, sdk.getPlayState());
        // A frame buffered while paused checks that stop() empties the buffer and zeroes the play
        // figures, not only the state.
        sdk.inputData(new byte[10], 0, 10, PlaySDK.PLAY_FRAME_VIDEO_I, 40);
        assertTrue(sdk.stop());
        assertEquals(PlaySDK.PLAY_STATE_STOPPED, sdk.getPlayState());
        assertEquals(0, sdk.getBufferedFrameCount());
        assertEquals(0, sdk.getPlayDataLength());
        assertEquals(0, sdk.getPlayVideoIndex());
        assertEquals(0, sdk.getPlayVideoTimestamp());
    }

    @Test public void bufferSettingsAndFigures() {
        assertTrue(sdk.setBufferMode(PlaySDK.PLAY_BUFFER_MODE_FLUENCY));
        assertEquals(PlaySDK.PLAY_BUFFER_MODE_FLUENCY, sdk.getBufferMode());
        assertEquals(PlaySDK.PLAY_BUFFER_COUNT_DEFAULT, sdk.getBufferCountMax());
        assertTrue(sdk.setBufferCountMax(PlaySDK.PLAY_BUFFER_COUNT_MIN));
        assertEquals(PlaySDK.PLAY_BUFFER_COUNT_MIN, sdk.getBufferCountMax());
        // The figures below hold only if PLAY_BUFFER_COUNT_MIN is 150: frame i is i + 1 bytes long
        // with timestamp 40 * i, filling the buffer to its new maximum.
        for (int i = 0; i < PlaySDK.PLAY_BUFFER_COUNT_MIN; i++) {
            assertTrue(sdk.inputData(new byte[i + 1], 0, i + 1, PlaySDK.PLAY_FRAME_VIDEO_P, 40L * i));
        }
        assertFalse("a full buffer takes no more", sdk.inputData(new byte[1], PlaySDK.PLAY_FRAME_VIDEO_P));
        assertEquals(PlaySDK.PLAY_BUFFER_STATE_MORE, sdk.getBufferState());
        // resetBuffer(2) keeps the newest two frames, of 149 and 150 bytes at 5920 and 5960. That
        // gives a length of 299 and a duration of 40. The state falls back to buffering, while the
        // play index still counts all 150 frames.
        assertTrue(sdk.resetBuffer(2));
        assertEquals(2, sdk.getBufferedFrameCount());
        assertEquals(149 + 150, sdk.getBufferedLength());
        assertEquals(40, sdk.getBufferedDuration());
        assertEquals(PlaySDK.PLAY_BUFFER_STATE_BUFFERING, sdk.getBufferState());
        assertEquals("the play figures stay", 150, sdk.getPlayVideoIndex());
    }

    @Test public void settingsOutsideTheirRangesAreRefusedAndChangeNothing() {
        // 4 and -1 are refused as buffer modes, and the mode stays at PLAY_BUFFER_MODE_NONE, the
        // default for a new stream.
        assertFalse(sdk.setBufferMode(4));
        assertFalse(sdk.setBufferMode(-1));
        assertEquals(PlaySDK.PLAY_BUFFER_MODE_NONE, sdk.getBufferMode());
        assertFalse(sdk.setBufferCountMax(PlaySDK.PLAY_BUFFER_COUNT_MIN - 1));
        assertFalse(sdk.setBufferCountMax(PlaySDK.PLAY_BUFFER_COUNT_MAX + 1));
        assertEquals(PlaySDK.PLAY_BUFFER_COUNT_DEFAULT, sdk.getBufferCountMax());
        // Twice the maximum speed and half the minimum are refused, leaving PLAY_SPEED_1X.
        assertFalse(sdk.setSpeed(PlaySDK.PLAY_SPEED_MAX * 2));
        assertFalse(sdk.setSpeed(PlaySDK.PLAY_SPEED_MIN / 2));
        assertEquals(PlaySDK.PLAY_SPEED_1X, sdk.getSpeed(), 0);
        // A frame rate of 0 is refused. With no frames taken in, the rate read back is 0.
        assertFalse(sdk.setVideoFrameRate(0));
        assertEquals(0, sdk.getVideoFrameRate(), 0);
        assertFalse(sdk.resetBuffer(-1));
    }

    @Test public void setsAndGetsSpeed() {
        assertEquals(PlaySDK.PLAY_SPEED_1X, sdk.getSpeed(), 0);
        assertTrue(sdk.setSpeed(PlaySDK.PLAY_SPEED_MIN));
        assertEquals(PlaySDK.PLAY_SPEED_MIN, sdk.getSpeed(), 0);
    }

    @Test public void streamFiguresFollowTheFramesTakenIn() {
        // Video frames are 100 bytes at 1000, 1040 and 1080; audio frames are 50 bytes at 1000,
        // 1020, 1040 and 1060.
        for (int i = 0; i < 3; i++) {
            sdk.inputData(new byte[100], 0, 100, i == 0 ? PlaySDK.PLAY_FRAME_VIDEO_I : PlaySDK.PLAY_FRAME_VIDEO_P, 1000 + 40 * i);
        }
        for (int i = 0; i < 4; i++) {
            sdk.inputData(new byte[50], 0, 50, PlaySDK.PLAY_FRAME_AUDIO, 1000 + 20 * i);
        }
        // 300 + 200 = 500 bytes. The video index counts 3 frames, the newest timestamp is 1080 and
        // the duration is 1080 - 1000 = 80.
        assertEquals(500, sdk.getPlayDataLength());
        assertEquals(3, sdk.getPlayVideoIndex());
        assertEquals(1080, sdk.getPlayVideoTimestamp());
        assertEquals(80, sdk.getPlayVideoDuration());
        // Rates come from frame gaps: two video gaps over 80 ms give 25 per second, and three
        // audio gaps over 60 ms give 50. The bitrates are 100 bytes x 25 x 8 = 20000 and 50 bytes
        // x 50 x 8 = 20000 bits per second.
        assertEquals(25, sdk.getVideoFrameRate(), 0.001);
        assertEquals(50, sdk.getAudioFrameRate(), 0.001);
        assertEquals(20000, sdk.getVideoBitrate(), 0.1);
        assertEquals(20000, sdk.getAudioBitrate(), 0.1);
        assertEquals("no size without a JPEG frame", 0, sdk.getVideoWidth());
        // A rate that is set replaces the one worked out from timestamps.
        assertTrue(sdk.setVideoFrameRate(30));
        assertEquals(30, sdk.getVideoFrameRate(), 0);
    }

    @Test public void setsAndGetsEnableFlag() {
        assertEquals(PlaySDK.PLAY_ENABLE_DEFAULT, sdk.getEnableFlag());
        int flags = PlaySDK.PLAY_ENABLE_VIDEO_CODEC | PlaySDK.PLAY_ENABLE_HARDWARE_VIDEO_CODEC;
        assertTrue(sdk.setEnableFlag(flags));
        assertEquals(flags, sdk.getEnableFlag());
    }

    @Test public void snapshotIsTheNewestJpegFrameAndNoneForOtherCodecs() {
        // A frame that is not a JPEG picture gives no snapshot and no size.
        sdk.inputData(new byte[] {0, 0, 0, 1, 0x67}, 0, 5, PlaySDK.PLAY_FRAME_VIDEO_I, 0);
        assertNull(sdk.snapshot2Jpeg());
        assertEquals(0, sdk.getVideoHeight());
        byte[] first = jpeg(640, 480), second = jpeg(320, 200);
        sdk.inputData(first, 0, first.length, PlaySDK.PLAY_FRAME_VIDEO_I, 40);
        sdk.inputData(second, 0, second.length, PlaySDK.PLAY_FRAME_VIDEO_I, 80);
        assertArrayEquals(second, sdk.snapshot2Jpeg());
        assertEquals(320, sdk.getVideoWidth());
        assertEquals(200, sdk.getVideoHeight());
        // JPEG bytes tagged as audio do not replace the snapshot.
        sdk.inputData(first, 0, first.length, PlaySDK.PLAY_FRAME_AUDIO, 80);
        assertArrayEquals("an audio frame is no picture", second, sdk.snapshot2Jpeg());
    }

    @Test public void bufferStateEventsAsTheBufferFillsAndIsReset() {
        List<String> events = new ArrayList<>();
        assertTrue(sdk.setOnBufferStateListener(new PlaySDK.OnBufferStateListener() {
            @Override public void onBufferStateAlmostChange(PlaySDK sender, boolean empty) {
                events.add((empty ? "empty" : "full") + " at " + sender.getBufferedFrameCount());
            }
            @Override public void onBufferStateChanged(PlaySDK sender, int oldState, int newState) {
                events.add(oldState + "->" + newState + " at " + sender.getBufferedFrameCount());
            }
        }));
        // With a maximum of 150 frames, the state changes at 50 and 100 buffered frames and the
        // almost-full warning comes at 149. Each event records the count the sender reports when
        // it fires.
        sdk.setBufferCountMax(PlaySDK.PLAY_BUFFER_COUNT_MIN);
        for (int i = 0; i < PlaySDK.PLAY_BUFFER_COUNT_MIN; i++) {
            sdk.inputData(new byte[1], PlaySDK.PLAY_FRAME_VIDEO_P);
        }
        // Resetting to one frame drops the state from 2 to 0. The almost-empty event that follows
        // is heard with one frame buffered.
        sdk.resetBuffer(1);
        sdk.inputData(new byte[1], PlaySDK.PLAY_FRAME_VIDEO_P);
        sdk.stop();
        assertEquals(Arrays.asList("0->1 at 50", "1->2 at 100", "full at 149", "2->0 at 1", "empty at 1"), events);

        // A null listener is accepted on an open stream and silences the events, so the input and
        // reset below add none.
        assertTrue(sdk.setOnBufferStateListener(null));
        sdk.inputData(new byte[1], PlaySDK.PLAY_FRAME_VIDEO_P);
        sdk.resetBuffer(0);
        assertEquals(5, events.size());
        sdk.closeStream();
        assertFalse("a closed stream takes no listener", sdk.setOnBufferStateListener(null));
    }

    @Test public void pictureSizeEventsWhenTheJpegSizeChanges() {
        List<String> sizes = new ArrayList<>();
        assertTrue(sdk.setOnPictureSizeChangedListener((sender, w, h) -> sizes.add(w + "x" + h)));
        // The repeated 640x480 and the non-JPEG bytes fire nothing; only a change to a new size is
        // reported.
        for (byte[] frame : new byte[][] {jpeg(640, 480), jpeg(640, 480), {1, 2, 3}, jpeg(1920, 1080)}) {
            sdk.inputData(frame, 0, frame.length, PlaySDK.PLAY_FRAME_VIDEO_I, 0);
        }
        assertEquals(Arrays.asList("640x480", "1920x1080"), sizes);
    }

    /**
     * Packs the samples as 16-bit little-endian PCM and feeds it in two pieces split at byte 3,
     * inside the second sample, so the encoder must join the split sample. One byte per sample is
     * expected back.
     */
    private byte[] encode(int format, short... samples) {
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        assertTrue(sdk.openAudioEncoder(format, 1, 16, 8000));
        assertTrue(sdk.inputAudioRawData(pcm, 0, 3));
        assertTrue(sdk.inputAudioRawData(Arrays.copyOfRange(pcm, 3, pcm.length)));
        byte[] encoded = sdk.getAudioEncodedData();
        assertNull("the data is handed over once", sdk.getAudioEncodedData());
        assertTrue(sdk.closeAudioEncoder());
        return encoded;
    }

    @Test public void encodesG711ALawAndMuLaw() {
        short[] samples = {0, -1, 1000, -1000, 32767, -32768};
        assertArrayEquals(new byte[] {(byte) 0xD5, 0x55, (byte) 0xFA, 0x7A, (byte) 0xAA, 0x2A},
                encode(PlaySDK.PLAY_AUDIO_FORMAT_G711_ALAW, samples));
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x7F, (byte) 0xCE, 0x4E, (byte) 0x80, 0x00},
                encode(PlaySDK.PLAY_AUDIO_FORMAT_G711_ULAW, samples));
    }

    @Test public void audioEncoderRefusesOtherFormatsAndInputWhileClosed() {
        // AAC and 8-bit samples are refused. Input and close are also refused while the encoder is
        // shut.
        assertFalse(sdk.openAudioEncoder(PlaySDK.PLAY_AUDIO_FORMAT_AAC, 1, 16, 8000));
        assertFalse(sdk.openAudioEncoder(PlaySDK.PLAY_AUDIO_FORMAT_G711_ALAW, 1, 8, 8000));
        assertFalse(sdk.inputAudioRawData(new byte[4]));
        assertFalse(sdk.closeAudioEncoder());
        // Two channels are accepted, but offset 2 with length 4 runs past the four-byte array, so
        // no encoded data comes out.
        assertTrue(sdk.openAudioEncoder(PlaySDK.PLAY_AUDIO_FORMAT_G711_ULAW, 2, 16, 8000));
        assertFalse(sdk.inputAudioRawData(new byte[4], 2, 4));
        assertNull(sdk.getAudioEncodedData());
    }

    @Test public void versionNamesTheCore() {
        assertTrue(PlaySDK.getVersion().contains("stand-in"));
    }
}
