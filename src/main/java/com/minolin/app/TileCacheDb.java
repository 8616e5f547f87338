/*
 * Keeps parsed places in the tobject table and records tile downloads, with their save time, in
 * ttiledownloaded. saveObjects drops places whose id is already stored, then writes the remaining
 * places and all the given tiles inside one transaction. Each polygon's edge list is stored as a
 * Parcel blob. getSaveTime reads back a tile's save time. The tile insert statement is compiled
 * once in the constructor and rebound for every tile, and the database itself is neither opened
 * nor closed here.
 */
package com.minolin.app;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/*
 * Проверка существования записей в базе данных
 * записывает в нее информацию об объектах если их еще нет в базе
 * а также информацию о загруженных тайлах
 */

public class TileCacheDb {
    SQLiteDatabase db;

    /**
     * Compiled once against db and reused for every tile row, with its four parameters bound
     * before each execute.
     */
    SQLiteStatement insertStatement;

    TileCacheDb(SQLiteDatabase db) {
        this.db = db;

        this.insertStatement = this.db.compileStatement("INSERT OR REPLACE INTO ttiledownloaded (x, y, zoom, timesave) "
                + " VALUES (?, ?, ?, ?);");
    }

    void saveObjects(ArrayList<Place> places, ArrayList<PlaceInfo> downloadedTiles) {
        // Works on the caller's list in place: ids already stored are removed from it, and the
        // list is cleared after a successful write. Tiles are recorded even when no place is new.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "tobject");

        final int idColumn = ih.getColumnIndex("id");
        final int titleColumn = ih.getColumnIndex("name");
        final int urlColumn = ih.getColumnIndex("url");
        final int northColumn = ih.getColumnIndex("north");
        final int southColumn = ih.getColumnIndex("south");
        final int eastColumn = ih.getColumnIndex("east");
        final int westColumn = ih.getColumnIndex("west");
        final int squareColumn = ih.getColumnIndex("square");
        final int pointsColumn = ih.getColumnIndex("points");
        final int eastpColumn = ih.getColumnIndex("eastp");
        final int westpColumn = ih.getColumnIndex("westp");

        // && binds tighter than ||, so this returns when places is null, or when places is empty
        // and no tile list was given.
        if (places == null || places.size() < 1 && downloadedTiles == null) {
            ih.close();
            return;
        }

        long saveStart = SystemClock.uptimeMillis();

        // drop places whose ids are already stored
        String[] columns = {"id"};

        int i = 0;

        // One query per place, limited to one row. i advances only when a place is kept, because
        // remove shifts later items down. With ids [5,7,9] and 7 stored, 7 is removed and index 1
        // is checked again, now holding 9.
        while (i < places.size()) {
            String[] args = {Long.toString(places.get(i).id)};
            Cursor updateCursor =
                    db.query("tobject", columns, "id=?", args, null, null, null, "1");
            if (updateCursor != null && updateCursor.getCount() > 0) {
                //already exists
                places.remove(i);
            } else {
                i++;
            }
            updateCursor.close();
        }


        // Filtering may have emptied the list. With no tiles either, there is nothing to write.
        if (places.size() <= 0 && downloadedTiles == null) {
            ih.close();
            return;
        }

        // beginTransactionNonExclusive exists only from API 11, so older devices use the exclusive
        // beginTransaction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransactionNonExclusive();
        } else {
            db.beginTransaction();
        }

        for (int j = 0; j < places.size(); j++) {

            long id = places.get(j).id;

            double westp = places.get(j).west;
            double eastp = places.get(j).east;

            // eastp and westp hold longitudes moved into 0..360 alongside the signed values. For
            // example, -170 is stored as 190.
            if (westp < 0) {
                westp += 360.0;
            }
            if (eastp < 0) {
                eastp += 360.0;
            }

            // prepareForReplace makes execute run as INSERT OR REPLACE rather than a plain insert.
            ih.prepareForReplace();
            ih.bind(idColumn, id);
            ih.bind(titleColumn, places.get(j).title);
            ih.bind(urlColumn, places.get(j).url);
            ih.bind(northColumn, places.get(j).north);
            ih.bind(southColumn, places.get(j).south);
            ih.bind(eastColumn, places.get(j).east);
            ih.bind(westColumn, places.get(j).west);
            ih.bind(eastpColumn, eastp);
            ih.bind(westpColumn, westp);
            ih.bind(squareColumn, places.get(j).area);

            // PlaceItemList writes the edge list into a Parcel, and marshall turns it into the
            // bytes for the points column. The parcel is recycled once the bytes are taken.
            Parcel parcel = Parcel.obtain();
            new PlaceItemList(places.get(j).points).writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            parcel.recycle();

            ih.bind(pointsColumn, bytes);

            ih.execute();

            places.get(j).points.size();
        }

        // covered tiles
        if (downloadedTiles != null) {
            for (int j = 0; j < downloadedTiles.size(); j++) {

                insertStatement.bindLong(1, downloadedTiles.get(j).x);
                insertStatement.bindLong(2, downloadedTiles.get(j).y);
                insertStatement.bindLong(3, downloadedTiles.get(j).zoom);
                // timesave is wall-clock milliseconds at the moment of writing, which getSaveTime
                // returns.
                long current_time = System.currentTimeMillis();
                insertStatement.bindLong(4, current_time);

                insertStatement.execute();
            }
        }

        // Marking the transaction successful before endTransaction makes it commit; without this
        // mark, ending the transaction rolls back every place and tile written above.
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.v("TAG", "SAVEDB2 " + String.valueOf(SystemClock.uptimeMillis() - saveStart));

        places.clear();
        ih.close();
    }

    /**
     * Returns the timesave in epoch milliseconds of the first row matching the tile's x, y and
     * zoom, or 0 when that tile was never recorded.
     */
    long getSaveTime(PlaceInfo ti) {
        String[] columns = {"timesave"};
        String where = "x=" + String.valueOf(ti.x) +
                " AND y=" + String.valueOf(ti.y) +
                " AND zoom=" + String.valueOf(ti.zoom);
        Cursor updateCursor =
                db.query("ttiledownloaded", columns, where, null, null, null, null);
        long result = 0;
        if (updateCursor.moveToFirst()) {
            int timesaveColumn;
            timesaveColumn = updateCursor.getColumnIndex("timesave");
            result = updateCursor.getLong(timesaveColumn);
        }
        updateCursor.close();
        return result;
    }
}
