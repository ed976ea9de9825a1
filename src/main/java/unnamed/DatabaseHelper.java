/*
 * Keeps drafts in one SQLite table, images, with one row a photo: its id, media id, path and sort
 * order. SQLiteOpenHelper runs onCreate to make that table the first time a version 1 database is
 * opened. createDatabase forces that open, insertImage writes one row a call, and getImagePaths
 * reads back only the paths.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The drafts database: one row a photo that was taken into a video.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Version 1 with no cursor factory; onUpgrade is empty, so raising this number leaves the
        // existing table as it is.
        super(context, "drafts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE images (id INTEGER PRIMARY KEY, image_id INTEGER, path TEXT, sort_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the database, making it with its schema when it is absent. */
    public void createDatabase() throws IOException {
        getWritableDatabase();
    }

    public void insertImage(ImageData image) {
        ContentValues values = new ContentValues();
        values.put("id", image.id);
        values.put("image_id", image.imageId);
        values.put("path", image.path);
        values.put("sort_order", image.order);
        // id is the primary key, so a second row with the same id is not stored;
        // SQLiteDatabase.insert then returns -1 instead of throwing.
        getWritableDatabase().insert("images", null, values);
    }

    public ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        // Ordered by id, not by sort_order, so the paths come back in id order.
        Cursor cursor = getReadableDatabase().query("images", new String[]{"path"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
        return paths;
    }
}
