/*
 * Loads Typeface objects from app assets or from file paths and keeps them in one map of soft
 * references keyed by the path string, held by a single lazily created instance. Both lookups
 * share that map, so a path first loaded from assets is returned from the cache when later asked
 * for as a file, and the reverse.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

class FontCache  {
    private Map<String,SoftReference<Typeface>> typefaceMap;

    private FontCache() {
        typefaceMap = new HashMap<String,SoftReference<Typeface>>();
    }

    public static FontCache getInstance() {
        return FontUtilHolder.instance;
    }

    /**
     * The holder class is initialized only on the first getInstance call, which creates the single
     * instance.
     */
    private static class FontUtilHolder {
        private static FontCache instance = new FontCache();
    }

    public Typeface getTypefaceByPath(Context context, String typefacePath){
        Typeface typeface = null;
        SoftReference<Typeface> typefaceRef = typefaceMap.get(typefacePath);
        // If the garbage collector has cleared the soft reference, lookup falls through and the
        // typeface is created again, replacing the entry.
        if(typefaceRef != null) {
            typeface = typefaceRef.get();
            if(typeface != null) {
                return typeface;
            }
        }

        try {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),typefacePath);
            Log.e("FontCache","create Typeface from asset success: "+typefacePath);
        } catch (Exception e) {
            Log.e("FontCache","create Typeface from asset failed: "+typefacePath + "; msg " + e.getMessage() + "; e " + e.toString());
            // Nothing is cached on failure, so the next call for the same path tries again.
            return null;
        }

        typefaceRef = new SoftReference<Typeface>(typeface);
        typefaceMap.put(typefacePath,typefaceRef);

        return typeface;
    }

    /**
     * Follows the same cache steps as getTypefaceByPath, but reads from a file system path instead
     * of the application's assets.
     */
    public Typeface getTypefaceByFile(Context context, String typefacePath){
        Typeface typeface = null;
        SoftReference<Typeface> typefaceRef = typefaceMap.get(typefacePath);
        if(typefaceRef != null) {
            typeface = typefaceRef.get();
            if(typeface != null) {
                return typeface;
            }
        }

        try {
            typeface = Typeface.createFromFile(typefacePath);
            Log.e("FontCache","create Typeface from file success: "+typefacePath);
        } catch (Exception e) {
            Log.e("FontCache","create Typeface from file failed: "+typefacePath + "; msg " + e.getMessage() + "; e " + e.toString());
            return null;
        }

        typefaceRef = new SoftReference<Typeface>(typeface);
        typefaceMap.put(typefacePath,typefaceRef);

        return typeface;
    }

}
