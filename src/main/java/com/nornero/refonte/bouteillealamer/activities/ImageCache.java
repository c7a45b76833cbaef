/*
 * Keeps one shared LruCache of bitmaps by string key, scales bitmaps so their longer side is 1000
 * pixels, and recycles any bitmap that leaves the cache.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache  extends  LruCache<String, Bitmap>{

    private static ImageCache ourInstance = null;

    public static ImageCache getInstance() {

        if (ourInstance==null){
            // maxSize 1 with the default sizeOf, which counts each entry as 1, so the cache holds
            // a single bitmap; adding a second evicts the first.
            ourInstance = new ImageCache(1);
        }
        return ourInstance;
    }


    public Bitmap rescaleBitmap(Bitmap laBitmap){

        Bitmap res = null;
        if (laBitmap==null){
            return null;
        }

        int height = laBitmap.getHeight(), width = laBitmap.getWidth();
        final int TAILLE_MAX=1000;
        int destWidth = TAILLE_MAX;
        int destHeight = TAILLE_MAX;


        // Example: 2000x1500 gives 1000x750, 500x250 is enlarged to 1000x500, and a square image
        // takes the else branch and becomes 1000x1000.
        if (width>height){
            destHeight = TAILLE_MAX*height/width;
            destWidth = TAILLE_MAX;
        } else {
            destWidth = TAILLE_MAX*width/height;
            destHeight = TAILLE_MAX;
        }

        res = Bitmap.createScaledBitmap(laBitmap, destWidth, destHeight, true);
        return res;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // LruCache also calls this on replacement and remove, not only on eviction, so a bitmap
        // must not be drawn once its key has been replaced, removed or evicted.
        oldValue.recycle();
    }

    public ImageCache(int maxSize) {
        super(maxSize);
    }
}
