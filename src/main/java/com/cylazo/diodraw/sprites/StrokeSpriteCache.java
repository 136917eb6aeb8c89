package com.cylazo.diodraw.sprites;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Per-sprite offscreen bitmaps held by soft references, so the collector may drop them under
 * memory pressure. A dropped bitmap is rendered again on the next get.
 */
public class StrokeSpriteCache extends AbstractMap<StrokeSprite, SoftReference<Bitmap>> {
    
    // Cache entries
    private final Map<StrokeSprite, SoftReference<Bitmap>> map;

    // Keep references to garbage collected objects.
    private final ReferenceQueue queue;
    
    // Keep references up to Stroke Sprites
    private final LinkedList<StrokeSprite> hardCache;
    private final int HARD_SIZE;
    
    /**
     * Reference for "on-demand" singleton allocations
     */
    private static class StrokeSpriteCacheHolder {
        /**
         * Created on the first getInstance call. Class initialization makes that creation happen
         * once.
         */
        private static final StrokeSpriteCache INSTANCE = new StrokeSpriteCache();
    }
    
    public static StrokeSpriteCache getInstance() {
        return StrokeSpriteCacheHolder.INSTANCE;
    }
    
    /**
     * Private constructor for singleton access
     */
    private StrokeSpriteCache(int aMaxHardCacheSize) {
        map = new HashMap<StrokeSprite, SoftReference<Bitmap>>();
        queue = new ReferenceQueue();
        hardCache = new LinkedList<StrokeSprite>();
        
        HARD_SIZE = aMaxHardCacheSize;
    }
    
    private StrokeSpriteCache() {
        this(10);
    }
    
    /**
     * Clear all elements of the cache
     */
    @Override
    public void clear() {
        hardCache.clear();
        
        clearGCCollected();
        
        map.clear();
    }
    
    private void clearGCCollected() {
        // Remove garbage collected items from the map
        SoftValue sv;
        
        // The collector enqueues a cleared SoftValue. Its key is what lets the map entry be
        // removed.
        while ((sv = (SoftValue)queue.poll()) != null) {
            map.remove(sv.key);
        }
    }

    @Override
    public Set entrySet() {
        // AbstractMap's Object-typed get, put, containsKey and iteration go through entrySet or
        // throw, so only the StrokeSprite overloads below are usable.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Get a bitmap related to a Stroke Sprite, or create one if no one was computed
     * @param key StrokeSprite used as a cache key
     * @return Valid bitmap (either from cache or created dynamically)
     */
    public Bitmap get(StrokeSprite key) {
        Bitmap result = null;
        
        // Nothing is invalidated here: a live cached bitmap is returned even if the sprite changed
        // since. A changed sprite needs remove() first.
        SoftReference<Bitmap> bitmapReference = map.get(key);
        if (bitmapReference != null) {
            result = bitmapReference.get();
        }
        
        // Create object on the fly if no reference was found
        if (result == null) {
            result = key.renderOffscreen();
            
            put(key, result);
                     
            // Holds the last HARD_SIZE sprites that needed a fresh bitmap, newest first. Trimming
            // the list leaves the map entry in place.
            hardCache.addFirst(key);
            if (hardCache.size() > HARD_SIZE) {
                hardCache.removeLast();
            }
        }
        
        return result;
    }
    
    public SoftReference<Bitmap> put(StrokeSprite key, Bitmap value) {
        // Remove old items
        clearGCCollected();
        
        // Insert new entry
        return map.put(key, new SoftValue(value, key, queue));
    }
    
    public SoftReference<Bitmap> remove(StrokeSprite key) {
        // Remove old items
        clearGCCollected();
        
        return map.remove(key);
    }
    
    @Override
    public int size() {
        // Remove old items
        clearGCCollected();
        
        // Return new size
        return map.size();
    }

    
    /**
     * Internal storage class for keeping references to objects in the map
     */
    private static class SoftValue extends SoftReference<Bitmap> {
        private final StrokeSprite key;
        
        /**
         * Carries the key so a collected value can be traced back to its map entry.
         */
        private SoftValue(Bitmap value, StrokeSprite key, ReferenceQueue q) {
            super(value, q);
            
            this.key = key;
        }
    }
}
