/*
 * Drives the player end to end under Robolectric. A view gets a player and a surface, and the
 * player opens on a stream header read from a file. It then takes the frame files in order and
 * prints its figures. Listeners are attached only after the header is accepted, since a closed
 * stream refuses them, and play() comes before any frame is fed. A JPEG snapshot of the newest
 * picture is written out if one exists, and the player is closed last.
 */
package com.belsalin.playsdk.example;

import android.graphics.SurfaceTexture;

import com.belsalin.playsdk.PlaySDK;
import com.belsalin.playsdk.PlaySurfaceView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例：把一个流头部和若干JPEG帧送入播放器，并显示在播放视图上。
 *
 * Runs under Robolectric, its host: mvn -B -q test -Pexample -Dheader=FILE -Dframes=FILE,FILE -Dsnapshot=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void run() throws IOException {
        PlaySurfaceView view = new PlaySurfaceView(RuntimeEnvironment.getApplication());
        PlaySDK player = new PlaySDK();
        // Binds in both directions: the view holds the player, and the player reports this view
        // from getPlaySurfaceView().
        view.setPlayer(player);
        // A device calls this when the view's surface is ready.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

        // A refused header, such as an empty file, ends the run here, because every later call
        // would only return false or defaults on a closed stream.
        if (!player.openStream(Files.readAllBytes(Paths.get(System.getProperty("header"))))) {
            System.out.println("openStream refused the header " + System.getProperty("header"));
            return;
        }
        player.setOnPictureSizeChangedListener(new PlaySDK.OnPictureSizeChangedListener() {
            @Override public void onPictureSizeChanged(PlaySDK sender, int width, int height) {
                System.out.println("picture size: " + width + "x" + height);
            }
        });
        player.setOnBufferStateListener(new PlaySDK.OnBufferStateListener() {
            @Override public void onBufferStateAlmostChange(PlaySDK sender, boolean empty) {
                System.out.println("buffer almost " + (empty ? "empty" : "full"));
            }
            @Override public void onBufferStateChanged(PlaySDK sender, int oldState, int newState) {
                System.out.println("buffer state: " + oldState + " -> " + newState);
            }
        });
        player.play();

        long timestamp = 0;
        for (String name : System.getProperty("frames").split(",")) {
            byte[] frame = Files.readAllBytes(Paths.get(name));
            System.out.println("input " + name + ": " + player.inputData(frame, 0, frame.length, PlaySDK.PLAY_FRAME_VIDEO_I, timestamp));
            timestamp += 40;
        }
        System.out.println("play state: " + player.getPlayState());
        System.out.println("buffered frames: " + player.getBufferedFrameCount());
        System.out.println("video size: " + player.getVideoWidth() + "x" + player.getVideoHeight());
        System.out.println("frame rate: " + player.getVideoFrameRate());
        System.out.println("version: " + PlaySDK.getVersion());

        // This is null unless some frame taken in was a JPEG picture, so the snapshot property is
        // only read when there is something to write.
        byte[] snapshot = player.snapshot2Jpeg();
        if (snapshot != null) {
            Files.write(Paths.get(System.getProperty("snapshot")), snapshot);
            System.out.println("snapshot: " + System.getProperty("snapshot") + " (" + snapshot.length + " bytes)");
        }
        player.close();
    }
}
