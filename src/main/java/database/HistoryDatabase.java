/*
 * A process-wide singleton over one SQLiteOpenHelper. The helper creates the single history table
 * and owns the one HistoryDao bound to it. Every read goes through query(), which maps rows to
 * HistoryAddress ordered by id. Every write turns an address into columns with values().
 * Favourites and history share the table and are split only by the name condition. insertRecent
 * and update first look up an existing row, then update it or insert a new one.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

/**
 * The table of the user's addresses: trip history (rows without a name) and favourites (rows
 * with a name), kept in the app's own SQLite database.
 */
public class HistoryDatabase {
    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static HistoryDatabase instance;
    private final Helper helper;

    private HistoryDatabase(Context context) {
        helper = new Helper(context);
    }

    /**
     * Synchronized so concurrent first calls cannot build two helpers over the same file. It uses
     * the application object as the context.
     */
    public static synchronized HistoryDatabase getInstance() {
        if (instance == null) {
            instance = new HistoryDatabase(TaxophoneApplication.instance());
        }
        return instance;
    }

    public Helper getHelper() {
        return helper;
    }

    public static class Helper extends SQLiteOpenHelper {
        /**
         * Built in the field initializer with this, so each helper owns exactly one DAO that talks
         * to it.
         */
        private final HistoryDao dao = new HistoryDao(this);

        Helper(Context context) {
            // Schema version 1 in the file "history.db". onCreate runs only when the file does not
            // exist yet.
            super(context, "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // last_trip_date holds epoch milliseconds and is_poi an integer flag. id is assigned
            // by SQLite on insert.
            db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, subtitle TEXT,"
                    + " entrance_number TEXT, lat REAL, lon REAL, obtained_from TEXT, count INTEGER,"
                    + " last_trip_date INTEGER, hash TEXT, name TEXT, is_poi INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public HistoryDao historyDao() {
            return dao;
        }
    }

    public static class HistoryDao {
        /**
         * A row is a favourite only with a name that is neither NULL nor empty.
         */
        private static final String FAVORITE = "name IS NOT NULL AND name != ''";
        private final SQLiteOpenHelper helper;

        HistoryDao(SQLiteOpenHelper helper) {
            this.helper = helper;
        }

        public List<HistoryAddress> getAll() {
            return query(null, null);
        }

        public List<HistoryAddress> getAllHistory() {
            // NOT wraps the whole condition. A NULL name makes the inner AND false, and so does
            // name = '', so both rows count as history.
            return query("NOT (" + FAVORITE + ")", null);
        }

        public List<HistoryAddress> getAllFavorites() {
            return query(FAVORITE, null);
        }

        public List<HistoryAddress> search(String text) {
            // The text is wrapped in % so it matches anywhere in the three columns. Any % or _
            // inside the text also acts as a wildcard, and a null text becomes "%null%".
            String like = "%" + text + "%";
            return query("title LIKE ? OR subtitle LIKE ? OR name LIKE ?", new String[]{like, like, like});
        }

        public HistoryAddress findById(long id) {
            // Ids are unique, so at most one row comes back; no match gives null.
            return first(query("id = ?", new String[]{String.valueOf(id)}));
        }

        public HistoryAddress findByHash(String hash) {
            // A null hash returns null without querying. If several rows share a hash, the one
            // with the lowest id is taken, since query() sorts by id.
            return hash == null ? null : first(query("hash = ?", new String[]{hash}));
        }

        public void delete(HistoryAddress address) {
            // An address that was never stored (null id) is skipped.
            if (address.getId() != null) {
                deleteById(address.getId());
            }
        }

        public void deleteById(Integer id) {
            helper.getWritableDatabase().delete("history", "id = ?", new String[]{String.valueOf(id)});
        }

        public void clearAll() {
            // Removes every row, favourites included.
            helper.getWritableDatabase().delete("history", null, null);
        }

        public void insertAll(List<HistoryAddress> addresses) {
            // Each row is written on its own, outside a transaction. Each address receives its new
            // id.
            for (HistoryAddress address : addresses) {
                insert(address);
            }
        }

        public void insertFavorite(HistoryAddress address) {
            // Whether the row counts as a favourite depends only on the address's name.
            insert(address);
        }

        /** A trip to a known address updates its row (keeping its name); a new one is added. */
        public void insertRecent(HistoryAddress address) {
            // A null hash finds nothing, so such an address is always added as a new row.
            HistoryAddress existing = findByHash(address.getHash());
            if (existing == null) {
                insert(address);
            } else {
                // The stored name is copied onto the incoming address, which the caller's object
                // sees too. The new data then replaces the row while a favourite keeps its name.
                address.setName(existing.getName());
                helper.getWritableDatabase().update("history", values(address), "id = ?",
                        new String[]{String.valueOf(existing.getId())});
            }
        }

        /** Writes the row with this id, else the row with this hash, else a new row. */
        public void update(String title, String subtitle, String entranceNumber, double lat, double lon,
                           String obtainedFrom, int count, Date lastTripDate, String hash, String name,
                           int isPoi, Integer id) {
            HistoryAddress address = new HistoryAddress();
            address.setTitle(title);
            address.setSubtitle(subtitle);
            address.setEntranceNumber(entranceNumber);
            address.setLat(lat);
            address.setLon(lon);
            address.setObtainedFrom(obtainedFrom);
            address.setCount(count);
            address.setLastTripDate(lastTripDate);
            address.setHash(hash);
            address.setName(name);
            address.setIsPoi(isPoi);
            // When id is non-null the hash is not consulted. An id with no row leads to an insert.
            HistoryAddress existing = id != null ? findById(id) : findByHash(hash);
            if (existing == null) {
                insert(address);
            } else {
                // All columns are overwritten, name included, and the row keeps its id.
                helper.getWritableDatabase().update("history", values(address), "id = ?",
                        new String[]{String.valueOf(existing.getId())});
            }
        }

        private void insert(HistoryAddress address) {
            // SQLiteDatabase.insert returns -1 on error, so the address then gets id -1. The row
            // id is narrowed to int.
            long id = helper.getWritableDatabase().insert("history", null, values(address));
            address.setId((int) id);
        }

        private static ContentValues values(HistoryAddress address) {
            ContentValues values = new ContentValues();
            values.put("title", address.getTitle());
            values.put("subtitle", address.getSubtitle());
            values.put("entrance_number", address.getEntranceNumber());
            values.put("lat", address.getLat());
            values.put("lon", address.getLon());
            values.put("obtained_from", address.getObtainedFrom());
            values.put("count", address.getCount());
            // A null date is stored as SQL NULL, so query() can give null back.
            values.put("last_trip_date", address.getLastTripDate() == null ? null : address.getLastTripDate().getTime());
            values.put("hash", address.getHash());
            values.put("name", address.getName());
            values.put("is_poi", address.getIsPoi());
            return values;
        }

        private List<HistoryAddress> query(String where, String[] args) {
            List<HistoryAddress> result = new ArrayList<>();
            // Reads all columns in ascending id order. try-with-resources closes the cursor even
            // when a column lookup throws.
            try (Cursor c = helper.getReadableDatabase().query("history", null, where, args, null, null, "id")) {
                while (c.moveToNext()) {
                    HistoryAddress address = new HistoryAddress();
                    // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the
                    // column.
                    address.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                    address.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                    address.setSubtitle(c.getString(c.getColumnIndexOrThrow("subtitle")));
                    address.setEntranceNumber(c.getString(c.getColumnIndexOrThrow("entrance_number")));
                    address.setLat(c.getDouble(c.getColumnIndexOrThrow("lat")));
                    address.setLon(c.getDouble(c.getColumnIndexOrThrow("lon")));
                    address.setObtainedFrom(c.getString(c.getColumnIndexOrThrow("obtained_from")));
                    address.setCount(c.getInt(c.getColumnIndexOrThrow("count")));
                    int dateColumn = c.getColumnIndexOrThrow("last_trip_date");
                    // The null check keeps a missing date as null instead of Date(0).
                    address.setLastTripDate(c.isNull(dateColumn) ? null : new Date(c.getLong(dateColumn)));
                    address.setHash(c.getString(c.getColumnIndexOrThrow("hash")));
                    address.setName(c.getString(c.getColumnIndexOrThrow("name")));
                    address.setIsPoi(c.getInt(c.getColumnIndexOrThrow("is_poi")));
                    result.add(address);
                }
            }
            return result;
        }

        private static HistoryAddress first(List<HistoryAddress> list) {
            // An empty list gives null, which the find methods pass on.
            return list.isEmpty() ? null : list.get(0);
        }
    }
}
