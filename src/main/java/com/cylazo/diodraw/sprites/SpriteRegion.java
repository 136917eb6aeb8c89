package com.cylazo.diodraw.sprites;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton that computes sprite hit areas on a background thread, in the order the sprites were
 * queued.
 */
public class SpriteRegion {

    protected ConcurrentLinkedQueue<AbstractSprite> sprites = null;

    /**
     * addSprite starts a worker only while this is false; both read and set it under this object's lock.
     */
    protected boolean inRunning = false;

    /**
     * Lazy holder for the singleton instance.
     */
    private static class SpriteRegionHolder {
        private static final SpriteRegion INSTANCE = new SpriteRegion();
    }

    public static SpriteRegion getInstance() {
        return SpriteRegionHolder.INSTANCE;
    }

    private SpriteRegion() {
        sprites = new ConcurrentLinkedQueue<AbstractSprite>();
    }

    private void makeRegion() {

        // Drains the queue until it is empty, so sprites added meanwhile are handled by the same
        // worker.
        while (true) {
            AbstractSprite sprite;
            synchronized (this) {
                sprite = sprites.poll();
                if (sprite == null) {
                    // Cleared with the empty poll, so a sprite added after it starts a new worker.
                    inRunning = false;
                    break;
                }
            }

            sprite.calculateHitArea();
        }
    }

    public synchronized void addSprite(AbstractSprite sprite) {
        sprites.add(sprite);

        if (!inRunning) {
            inRunning = true;
            // calculateHitArea runs on this new thread, not on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    makeRegion();
                }
            }).start();
        }
    }
}
