/*
 * Checks that a PlaySurfaceView passes surface callbacks on to its own listener, holds an OpenGL
 * context while a surface exists, and updates its viewport when the bound player opens. A subclass
 * hook records every viewport update along with whether the player was open, so the expected list
 * pins both the order and the player state.
 */
package com.belsalin.playsdk;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The display job: a PlaySurfaceView bound to players, through the stand-in core from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PlaySurfaceViewTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * Calls super so the recording adds to the view's own viewport work rather than replacing it.
     */
    private final PlaySurfaceView view = new PlaySurfaceView(RuntimeEnvironment.getApplication()) {
        @Override protected void onSetViewport() {
            heard.add("viewport " + (getPlayer() != null && getPlayer().isOpened()));
            super.onSetViewport();
        }
    };

    @Test public void showsTheBoundPlayerAndPassesEventsOn() throws Exception {
        PlaySDK player = new PlaySDK();
        view.setPlayer(player);
        assertSame(player, view.getPlayer());
        assertSame(view, player.getPlaySurfaceView());
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                // These entries check the context: nonzero while the surface is available, and
                // already zero when the listener hears of its destruction.
                heard.add("available " + w + "x" + h + " context " + (view.mOpenGLContext != 0));
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
                heard.add("size " + w + "x" + h);
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                heard.add("destroyed context " + (view.mOpenGLContext != 0));
                return false;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {
                heard.add("updated");
            }
        });

        SurfaceTexture texture = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(texture, 320, 240);
        long context = view.mOpenGLContext;
        assertTrue(player.openStream(new byte[] {1}));
        // The static setViewport takes the view's context and the open player and reports success.
        assertTrue("the context shows the open player", PlaySDK.setViewport(context, player));
        view.onSurfaceTextureSizeChanged(texture, 640, 480);
        view.onSurfaceTextureUpdated(texture);
        assertFalse(view.onSurfaceTextureDestroyed(texture));
        assertEquals(0, view.mOpenGLContext);
        // Two viewport updates happen while the player is closed, before the listener hears of the
        // surface. Opening the player adds one with the player open, and the remaining callbacks
        // pass through in order.
        assertEquals(Arrays.asList("viewport false", "viewport false", "available 320x240 context true",
                "viewport true", "size 640x480", "updated", "destroyed context false"), heard);
        player.close();
    }

    @Test public void aLaterPlayerUnbindsTheEarlierOne() throws Exception {
        PlaySDK first = new PlaySDK(), second = new PlaySDK();
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        view.setPlayer(first);
        // Binding a second player clears the first one's link to the view, so only the second
        // player's open updates the viewport.
        view.setPlayer(second);
        assertNull(first.getPlaySurfaceView());
        assertSame(view, second.getPlaySurfaceView());
        heard.clear();
        first.openStream(new byte[] {1});
        assertEquals("the earlier player's open reaches the view no more", Arrays.asList(), heard);
        second.openStream(new byte[] {1});
        assertEquals(Arrays.asList("viewport true"), heard);
        first.close();
        second.close();
    }
}
