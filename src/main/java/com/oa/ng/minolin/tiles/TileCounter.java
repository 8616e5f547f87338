/*
 * Converts between degrees and tile numbers on the Web-Mercator grid of 2^zoom tiles per side. It
 * uses that grid both to count the tiles of a box over several zooms and to download them.
 * downloadTiles walks the same columns and rows that countTiles multiplies, fetches each tile to a
 * file under tmpDir with retries, and copies every tile that exists into one zip. Tile numbers are
 * always clamped into the grid, so degrees out of range give an edge tile.
 */
package com.oa.ng.minolin.tiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osmdroid.config.Configuration;

/**
 * Counts and fetches the Web-Mercator tiles that cover a box over a range of zoom levels. A box
 * whose east edge is west of its west edge crosses the 180th meridian.
 */
public class TileCounter {

    public static int lonToTileX(double lon, int zoom) {
        int n = 1 << zoom;
        // Longitude 0 at zoom 1 gives (180/360)·2 = 1. Longitude 180 gives 2, which is clamped to
        // the last column, 1.
        return Math.max(0, Math.min(n - 1, (int) Math.floor((lon + 180) / 360 * n)));
    }

    public static int latToTileY(double lat, int zoom) {
        int n = 1 << zoom;
        double r = Math.toRadians(lat);
        // The Mercator row: latitude 0 gives n/2. Latitudes past the grid's edge, about ±85.05°,
        // are clamped to the first or the last row.
        return Math.max(0, Math.min(n - 1, (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n)));
    }

    public static double tileXToLon(int x, int zoom) {
        // The west edge of column x: column 1 at zoom 1 gives longitude 0.
        return (double) x / (1 << zoom) * 360 - 180;
    }

    public static double tileYToLat(int y, int zoom) {
        // The north edge of row y: row 0 gives about 85.05, the top of the grid, and y equal to
        // 2^zoom gives the bottom edge.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1 << zoom)))));
    }

    /** The tile columns from west to east at zoom, wrapping across the 180th meridian. */
    public static int columns(double east, double west, int zoom) {
        // West 170 and east −170 at zoom 2 give columns 3 and 0, a count of −2 that wraps to 2.
        // West −10 and east 10 give columns 1 and 2, a count of 2 without wrapping.
        int count = lonToTileX(east, zoom) - lonToTileX(west, zoom) + 1;
        return count > 0 ? count : count + (1 << zoom);
    }

    public static int countTiles(int zoomFrom, int zoomTo, double north, double south, double east, double west) {
        int count = 0;
        for (int z = zoomFrom; z <= zoomTo; z++)
            count += columns(east, west, z) * (latToTileY(south, z) - latToTileY(north, z) + 1);
        return count;
    }

    /**
     * Fetches each tile from urlFormat (zoom, x, y) into tmpDir as zoom/x/y.png, skipping those
     * already there, so an interrupted download resumes, and packs them into the zip at zipPath
     * under the folder name of tmpDir, which is where osmdroid looks for that tile source's tiles.
     * A tile is tried up to attempts times; one that still fails is left out. An empty userAgent
     * sends osmdroid's. Returns the number of tiles in the zip.
     */
    public static int downloadTiles(String urlFormat, String zipPath, String tmpDir, int attempts, String userAgent,
                                    int zoomFrom, int zoomTo, double north, double south, double east, double west) {
        // Tiles are requested with osmdroid's configured user agent unless one is given.
        if (userAgent.equals(""))
            userAgent = Configuration.getInstance().getUserAgentValue();
        File dir = new File(tmpDir);
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (int z = zoomFrom; z <= zoomTo; z++) {
                int x0 = lonToTileX(west, z);
                for (int i = 0; i < columns(east, west, z); i++) {
                    // Column numbers wrap past the last column back to 0 when the box crosses the
                    // 180th meridian.
                    int x = (x0 + i) % (1 << z);
                    for (int y = latToTileY(north, z); y <= latToTileY(south, z); y++) {
                        String name = z + "/" + x + "/" + y + ".png";
                        File file = new File(dir, name);
                        // A tile already on disk needs no request. Otherwise up to attempts
                        // requests are made, stopping at the first one that writes the file.
                        for (int a = 0; a < attempts && !file.exists(); a++)
                            fetch(String.format(Locale.ROOT, urlFormat, z, x, y), file, userAgent);
                        if (!file.exists())
                            continue;
                        // Entries are named folder/zoom/x/y.png, where folder is the last segment
                        // of tmpDir.
                        zip.putNextEntry(new ZipEntry(dir.getName() + "/" + name));
                        try (InputStream in = new FileInputStream(file)) {
                            copy(in, zip);
                        }
                        zip.closeEntry();
                        count++;
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException while writing the zip ends the whole download; the count so far is
            // still returned.
            e.printStackTrace();
        }
        return count;
    }

    static void fetch(String url, File file, String userAgent) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            // Ten seconds each to connect and to read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 leaves no file, so the caller's loop tries again.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return;
            // Creates the zoom and x folders on first use.
            file.getParentFile().mkdirs();
            // Written under another name first, so a broken transfer leaves no tile behind.
            File part = new File(file.getPath() + ".part");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            part.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }
}
