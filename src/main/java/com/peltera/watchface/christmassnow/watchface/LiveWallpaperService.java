/*
 * A live wallpaper that shows the face, with one engine per wallpaper instance. Each surface
 * change builds a new face sized to the shorter side of the surface. drawFrame then renders it and
 * posts itself again every 20 ms on the main thread, for as long as the engine is visible.
 * Visibility changes are both passed to the face and used to restart or end that frame chain.
 */
package com.peltera.watchface.christmassnow.watchface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: the framed face, drawn frame after frame while the wallpaper is visible.
 */
public class LiveWallpaperService extends WallpaperService {
    /**
     * Milliseconds between frames, so at most about 50 frames a second.
     */
    private static final long FRAME_DELAY = 20;

    @Override
    public Engine onCreateEngine() {
        return new SnowEngine();
    }

    private class SnowEngine extends Engine {
        /**
         * Frames run on the main looper, so the engine's fields are only touched from one thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunnable = this::drawFrame;
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;
        private boolean visible;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceHolder = holder;
            // The previous face is told to unregister before it is replaced, so only the newest
            // face stays registered.
            if (drawWatchFace != null) {
                drawWatchFace.unregisterReceiver();
            }
            drawWatchFace = new DrawWatchFace(LiveWallpaperService.this, null, false, Math.min(width, height));
            drawWatchFace.resetEverything();
            // Re-applies the current visibility so the new face learns it and, if visible, the
            // frame chain restarts with it.
            onVisibilityChanged(visible);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (drawWatchFace != null) {
                drawWatchFace.onVisibilityChanged(visible);
            }
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Marking the engine hidden makes the next drawFrame return early, so no frame is
            // drawn into a destroyed surface.
            onVisibilityChanged(false);
        }

        private void drawFrame() {
            // Drops any pending frame first, so calls from onVisibilityChanged never start a
            // second, parallel chain.
            handler.removeCallbacks(drawRunnable);
            // When hidden or not yet set up, the chain ends here because nothing is posted again.
            if (!visible || drawWatchFace == null) {
                return;
            }
            drawWatchFace.onDraw();
            // lockCanvas may return null; that frame is skipped but the next one is still
            // scheduled.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                // The face is centred at half the canvas width over a black fill.
                drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2f);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            handler.postDelayed(drawRunnable, FRAME_DELAY);
        }
    }
}
