/*
 * Bing tile source whose decoded tiles are resized to one square size chosen at construction. Both
 * getDrawable overloads decode with pooled reusable options, pass the bitmap through scaleBitmap
 * and wrap it in a ReusableBitmapDrawable. getTileSizePixels reports that same size.
 */
package com.oa.ng.minolin.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;

import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;

public class ScaledBingMapTileSource extends BingMapTileSource {

    /**
     * Edge length in pixels of every tile returned from either getDrawable overload.
     */
    private int tileSize;

    public ScaledBingMapTileSource(String pName, String bingMapKey, int tileSize) {
        super(bingMapKey);
        this.mName = pName;
        this.tileSize = tileSize;
    }

    @Override
    public Drawable getDrawable(final String aFilePath) {
        try {
            // load the file as a bitmap and create a drawable from it
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            BitmapPool.getInstance().applyReusableOptions(bitmapOptions);
            final Bitmap bitmap = BitmapFactory.decodeFile(aFilePath, bitmapOptions);
            if (bitmap != null) {
                Bitmap scaledBitmap = scaleBitmap(bitmap);
                return new ReusableBitmapDrawable(scaledBitmap);
            } else {
                // if we couldn't load it then it's invalid - delete it
                try {
                    // An undecodable file is removed, any delete failure is ignored, and null is
                    // returned.
                    new File(aFilePath).delete();
                } catch (final Throwable e) {
                }
            }
        } catch (final OutOfMemoryError e) {
            // Out of memory is swallowed here after requesting collection, so this path returns
            // null where the stream path throws LowMemoryException.
            System.gc();
        }
        return null;
    }

    @Override
    public Drawable getDrawable(final InputStream aFileInputStream) throws BitmapTileSourceBase.LowMemoryException {
        try {
            // load the stream as a bitmap and create a drawable from it
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            BitmapPool.getInstance().applyReusableOptions(bitmapOptions);
            // Stream tiles decode as ARGB_4444, two bytes per pixel; the file path sets no config.
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
            final Bitmap bitmap = BitmapFactory.decodeStream(aFileInputStream, null, bitmapOptions);
            if (bitmap != null) {
                Bitmap scaledBitmap = scaleBitmap(bitmap);
                return new ReusableBitmapDrawable(scaledBitmap);
            }
        } catch (final OutOfMemoryError e) {
            System.gc();
            throw new BitmapTileSourceBase.LowMemoryException(e);
        }
        return null;
    }

    @Override
    public int getTileSizePixels() {
        return tileSize;
    }

    public Bitmap scaleBitmap(Bitmap bitmap) {
        // Only height is compared: with tileSize 512 a 256x256 tile becomes 512x512, but a
        // non-square tile whose height already matches is returned unchanged.
        if (tileSize != bitmap.getHeight()) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, tileSize, tileSize, true);
            // The source is recycled only when a distinct scaled copy was made, so the returned
            // bitmap stays usable.
            if (scaledBitmap != bitmap)
                bitmap.recycle();
            bitmap = scaledBitmap;
        }
        return bitmap;
    }
}
