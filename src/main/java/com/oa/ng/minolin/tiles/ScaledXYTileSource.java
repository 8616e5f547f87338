/*
 * XY tile source that resizes each decoded tile to a square of the configured pixel size. File and
 * stream decoding both ask the bitmap pool for reuse at tileSize by tileSize, then pass the result
 * through scaleBitmap before wrapping it in a ReusableBitmapDrawable. Out of memory in either path
 * is logged and rethrown as LowMemoryException; other failures are logged and give null.
 */
package com.oa.ng.minolin.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.File;
import java.io.InputStream;

import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.Counters;

public class ScaledXYTileSource extends XYTileSource {

    private int tileSize;

    public ScaledXYTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, final int aTileSizePixels,
                              String aImageFilenameEnding, String[] aBaseUrl) {
        this(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl, null);
    }

    public ScaledXYTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, final int aTileSizePixels,
                              String aImageFilenameEnding, String[] aBaseUrl, String copyright) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl, copyright);
        // Kept here as well as in the superclass because the pool requests and scaleBitmap read
        // it.
        tileSize = aTileSizePixels;
    }

    @Override
    public Drawable getDrawable(final String aFilePath)
            throws BitmapTileSourceBase.LowMemoryException {
        try {
            // load the file as a bitmap and create a drawable from it
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Passes the final tile dimensions so the pool can offer a bitmap of that size for
            // reuse.
            BitmapPool.getInstance().applyReusableOptions(bitmapOptions, tileSize, tileSize);

            final Bitmap bitmap;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                // API level 15 decodes without the reusable options
                bitmap = BitmapFactory.decodeFile(aFilePath);
            else
                bitmap = BitmapFactory.decodeFile(aFilePath,
                        bitmapOptions);

            if (bitmap != null) {
                Bitmap scaledBitmap = scaleBitmap(bitmap);
                return new ReusableBitmapDrawable(scaledBitmap);
            } else {
                // if we couldn't load it then it's invalid - delete it
                if (new File(aFilePath).exists()) {
                    android.util.Log.d("OsmDroid",
                            aFilePath + " is an invalid image file, deleting...");
                    try {
                        new File(aFilePath).delete();
                    } catch (final Throwable e2) {
                        // A delete failure is only logged; the method still returns null.
                        android.util.Log.e("OsmDroid",
                                "Error deleting invalid file: " + aFilePath, e2);
                    }
                } else {
                    android.util.Log.d("OsmDroid",
                            "Request tile: " + aFilePath + " does not exist");
                }
            }

        } catch (final OutOfMemoryError e) {
            android.util.Log.e("OsmDroid",
                    "OutOfMemoryError loading bitmap: " + aFilePath);
            System.gc();
            // Logs the path and requests collection, then rethrows as the declared exception
            // instead of returning null.
            throw new BitmapTileSourceBase.LowMemoryException(e);
        } catch (Exception ex) {
            android.util.Log.e("OsmDroid",
                    "Unexpected error loading bitmap: " + aFilePath, ex);
            // Any other exception is added to the static Counters error tally, then null is
            // returned.
            Counters.tileDownloadErrors++;
            System.gc();
        }
        return null;
    }

    @Override
    public Drawable getDrawable(final InputStream aFileInputStream)
            throws BitmapTileSourceBase.LowMemoryException {
        try {
            // load the stream as a bitmap and create a drawable from it
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Same pooled-size request as the file path, but with no API level special case.
            BitmapPool.getInstance().applyReusableOptions(bitmapOptions, tileSize, tileSize);

            final Bitmap bitmap = BitmapFactory.decodeStream(aFileInputStream,
                    null, bitmapOptions);
            if (bitmap != null) {
                Bitmap scaledBitmap = scaleBitmap(bitmap);
                return new ReusableBitmapDrawable(scaledBitmap);
            }
        } catch (final OutOfMemoryError e) {
            android.util.Log.e("OsmDroid", "OutOfMemoryError loading bitmap");
            System.gc();
            throw new BitmapTileSourceBase.LowMemoryException(e);
        } catch (Exception ex) {
            // The stream carries no path, so the source's path base is logged instead; the method
            // then returns null.
            android.util.Log.w("OsmDroid",
                    "#547 Error loading bitmap" + pathBase(), ex);
        }
        return null;
    }

    public Bitmap scaleBitmap(Bitmap bitmap) {
        // Height alone decides: with tileSize 256 a 512x512 tile becomes 256x256, while a
        // 300-wide, 256-high tile passes through unscaled.
        if (tileSize != bitmap.getHeight()) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, tileSize, tileSize, true);
            // The decoded source is freed only when a separate scaled copy exists, since recycling
            // the returned bitmap would break the drawable.
            if (scaledBitmap != bitmap)
                bitmap.recycle();
            bitmap = scaledBitmap;
        }
        return bitmap;
    }
}
