/*
 * Keeps a local copy of a bundled address SQLite database and runs raw queries against it.
 * Creating the shared instance copies the raw resource to addresses.db in the app files directory
 * when that file is missing or its length differs. query then opens that file directly and keeps
 * the connection. The SQLiteOpenHelper base gets no file name and empty hooks, so queries never go
 * through the helper's own database.
 */
package app.geocoding.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AddressDatabase extends SQLiteOpenHelper {
    private File databaseFile;
    private SQLiteDatabase addressDb = null;
    private static AddressDatabase instance = null;

    private AddressDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // The copy runs during construction, so the file is prepared before getInstance first
        // returns.
        this.prepareDatabase();
    }

    private void copyDatabaseFromResources() throws IOException {
        InputStream database = TaxophoneApplication.instance().getResources().openRawResource(R.raw.addresses);
        OutputStream databaseCopy = new FileOutputStream(this.databaseFile.getAbsolutePath());
        byte[] buffer = new byte[1024];

        int length;
        try {
            // read returns -1 at end of stream, which ends the loop. Each write uses the count
            // actually read, so a short final chunk is written without stale buffer bytes.
            while((length = database.read(buffer)) > 0) {
                databaseCopy.write(buffer, 0, length);
            }
        } finally {
            // The flush and both closes sit in separate try blocks, so one failure is logged
            // without skipping the rest. An exception from the copy loop itself still propagates
            // after this cleanup.
            try {
                databaseCopy.flush();
            } catch (IOException e) {
                Logger2.getInstance().logException(e);
            }

            try {
                databaseCopy.close();
            } catch (IOException e) {
                Logger2.getInstance().logException(e);
            }

            try {
                database.close();
            } catch (IOException e) {
                Logger2.getInstance().logException(e);
            }
        }

    }

    private void prepareDatabase() {
        try {
            this.databaseFile = new File(TaxophoneApplication.instance().getFilesDir(), "addresses.db");
            if(this.needsCopy(this.databaseFile)) {
                this.copyDatabaseFromResources();
            }
        } catch (Exception ex) {
            Logger2.getInstance().logException(ex);
            Logger2.getInstance().debug( this.getClass(), "не удается скопировать базу данных" );
        }

    }

    /**
     * The first call creates the instance. Later calls ignore their context and return that same
     * object.
     */
    public static AddressDatabase getInstance(Context context) {
        if(instance == null) {
            instance = new AddressDatabase(context, null, null, 1);
        }

        return instance;
    }

    /**
     * Only byte lengths are compared, so any size difference triggers a fresh copy over the old
     * file.
     */
    private boolean needsCopy(File createdDatabaseFile) throws IOException {
        return !createdDatabaseFile.exists() || !this.isResourceSizeEqual(createdDatabaseFile);
    }

    private boolean isResourceSizeEqual(File createdDatabaseFile) throws IOException {
        InputStream database = TaxophoneApplication.instance().getResources().openRawResource(R.raw.addresses);
        try {
            // The stream's available() count is taken as the resource size.
            int resourceSize = database.available();
            long createdFileSize = createdDatabaseFile.length();
            return createdFileSize == resourceSize;
        } finally {
            database.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database file with flags 0 on first use and reuses that connection; returns the
     * open cursor; the caller closes the cursor.
     */
    public Cursor query(String sql, String[] selectionArgs) {
        Logger2.getInstance().debug( this.getClass(), String.format("Запрос к базе данных: %s", sql) );
        if (selectionArgs != null) {
            Logger2.getInstance().debug( this.getClass(), String.format("Параметры: %s", Arrays.toString(selectionArgs)) );
        }

        // Reopens when the previous connection has been closed, so a closed handle is never
        // reused.
        if (this.addressDb == null || !this.addressDb.isOpen()) {
            this.addressDb = SQLiteDatabase.openDatabase(this.databaseFile.getAbsolutePath(), (SQLiteDatabase.CursorFactory)null, 0);
        }
        SQLiteDatabase db = this.addressDb;
        return db.rawQuery(sql, selectionArgs);
    }
}
