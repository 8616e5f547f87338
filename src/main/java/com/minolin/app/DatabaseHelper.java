/*
 * Opens the app's SQLite database from a folder taken from the settings, not from the platform's
 * default database directory. It does this by passing the superclass a ContextWrapper that
 * overrides both ways the platform can locate the file. onCreate builds every table and index for
 * a fresh file. onUpgrade adds the later columns and tables to older files, and each step depends
 * only on the old version number.
 */
package com.minolin.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.io.File;

/**
 * Opens the "minolin" database at schema version 24. onCreate builds the current schema and
 * onUpgrade brings older files up to it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Kept only so onCreate can show a Toast when a CREATE statement fails.
	 */
	Context context;

	DatabaseHelper(Context context, SettingsManager settings) {
		// keeps the database file in the configured storage folder
		super(new ContextWrapper(context) {
			@Override
			public SQLiteDatabase openOrCreateDatabase(String name,
					int mode, SQLiteDatabase.CursorFactory factory) {
				// The storage path is read again on every open, so a changed setting takes effect
				// the next time the database is opened.
				File dir = new File(settings.getStoragePath());
				if (!dir.exists())
					dir.mkdirs();
				// Opened read-write. The mode and factory arguments are ignored.
				return SQLiteDatabase.openDatabase(dir+"/"+name,
						null, SQLiteDatabase.CREATE_IF_NECESSARY);
			}

			// Newer platforms open the file at this path instead of calling the method above.
			@Override
			public File getDatabasePath(String name) {
				File dir = new File(settings.getStoragePath());
				// The result of mkdirs is not checked; it returns false when the folder already
				// exists, which is the normal case after the first run.
				dir.mkdirs();
				return new File(dir, name);
			}
		}, "minolin", null, 24);
		// Uses the caller's original context, not the wrapper, for showing messages.
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statements run in order. If one throws, the later ones are skipped, and the
		// exception is shown as a Toast instead of being rethrown, so onCreate still returns
		// normally.
		try {
			// tobject keeps a bounding box in north/south/east/west plus the eastp/westp pair, a
			// square value, and a points blob.
			db.execSQL(
					"CREATE TABLE tobject (" +
							"id " +
							"	integer primary key, " +
							"name " +
							"	text, " +
							"url " +
							"	text, " +
							"north " +
							"	double, " +
							"south " +
							"	double, " +
							"east " +
							"	double, " +
							"west " +
							"	double, " +
							"eastp " +
							"	double, " +
							"westp " +
							"	double, " +
							"square double," +
							"points blob);" );
            db.execSQL(
					"CREATE TABLE tpoint (" +
							"id " +
							"	   integer primary key autoincrement, " +
							"id_object integer, " +
							"x " +
							"		   double, " +
							"y " +
							"		   double " +
							");" );
            db.execSQL(
					"CREATE TABLE tcust (" +
							"key " +
							"	   text primary key, " +
							"value     text " +
							"); " );
			// The last seven columns, from mapname to downlname, and emptyblocks are the ones
			// onUpgrade adds to older files, so a new column must be added in both places.
			db.execSQL(
					"CREATE TABLE taborteddownl (" +
							"id " +
							"		integer primary key, " +
							"lat1       double," +
							"lon1       double," +
							"lat2       double," +
							"lon2       double," +
							"start_x  	integer, " +
							"end_x      integer, " +
							"start_y    integer, " +
							"end_y      integer, " +
							"level      integer, " +
							"current    integer," +
							"res_x      integer," +
							"res_y      integer," +
							"cur_x      integer," +
							"cur_y      integer," +
							"http_time  integer," +
							"parse_time integer," +
							"save_time  integer," +
							"step       integer," +
							"finished   text," +
							"message    text," +
							"text_downl integer," +
							"img_downl  integer," +
                            "emptyblocks blob," +
                            "mapname text," +
                            "custmap integer, " +
                            "custtext integer, " +
                            "custimg integer, " +
                            "minzoom integer, " +
                            "maxzoom integer, " +
                            "downlname text" +
                            ");" );
			db.execSQL(
					"CREATE TABLE tdescr (" +
							"id " +
							"		integer primary key, " +
							"descr      text" +
							"); " );
			db.execSQL(
					"CREATE TABLE tlocation (" +
							"id " +
							"		integer primary key, " +
							"lat        double," +
							"lon        double," +
							"zoom       float" +
							"); " );
            // Z1 covers the four bounding-box columns. Z2 lets the tpoint rows of one object be
            // found by id_object.
            db.execSQL("CREATE INDEX Z1 ON tobject(north, south, east, west)");
            db.execSQL("CREATE INDEX Z2 ON tpoint(id_object)");
            // The composite key lets each (x, y, zoom) tile appear at most once. The same
            // statement is repeated in onUpgrade.
            db.execSQL("CREATE TABLE ttiledownloaded (" +
                            "x integer, " +
                            "y integer, " +
                            "zoom integer, " +
                            "timesave integer, " +
                            "PRIMARY KEY (x, y, zoom)" +
                            ");");

		} catch (SQLException e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are independent ifs, so a file can pass through several of them. For
        // oldVersion 21, all three run: seven columns are added, then emptyblocks, then
        // ttiledownloaded is created. ALTER appends columns at the end, so in upgraded files
        // emptyblocks sits after downlname, not before mapname.
        if(oldVersion<23){
            db.execSQL("ALTER TABLE taborteddownl ADD COLUMN mapname text");
            db.execSQL("ALTER TABLE taborteddownl ADD COLUMN custmap integer");
            db.execSQL("ALTER TABLE taborteddownl ADD COLUMN custtext integer");
            db.execSQL("ALTER TABLE taborteddownl ADD COLUMN custimg integer");
            db.execSQL("ALTER TABLE taborteddownl ADD COLUMN minzoom integer");
            db.execSQL("ALTER TABLE taborteddownl ADD COLUMN maxzoom integer");
            db.execSQL("ALTER TABLE taborteddownl ADD COLUMN downlname text");
        }
        if(oldVersion<22){
            db.execSQL("ALTER TABLE taborteddownl ADD COLUMN emptyblocks blob");
        }
        // A version-23 file skips the two column blocks above and only gets the new table.
        if(oldVersion<24) {
            db.execSQL("CREATE TABLE ttiledownloaded (" +
                            "x integer, " +
                            "y integer, " +
                            "zoom integer, " +
                            "timesave integer, " +
                            "PRIMARY KEY (x, y, zoom)" +
                            ");");
        }
	}

	/**
	 * Overridden with an empty body, so opening the database adds no extra step.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
	}
}
