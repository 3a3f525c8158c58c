/*
 * Stores readings (user, reader ID, date text, pending flag) and readers (MAC, label, type) in a
 * local SQLite database opened through MainApplication's context. Each method gets a connection
 * from SQLiteOpenHelper, runs one insert, query, update or delete, and maps rows to and from
 * Reading and Reader objects. The pending flag is stored as 1 or 0 and read back as true only for
 * 1. Lists of readings come newest first by ID. clearOldReadings trims settled history to
 * CommonSettings.getMaxHistorySize(). Raising DATABASE_VERSION makes onUpgrade drop and recreate
 * both tables, losing their rows.
 */
package jalmelin.fichaje.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jalmelin.fichaje.MainApplication;
import jalmelin.fichaje.dao.Reader;
import jalmelin.fichaje.dao.Reading;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * Raising this number runs onUpgrade on the next open, which wipes both tables.
   */
  private static final int DATABASE_VERSION = 1;

  private static final String DATABASE_NAME = "ReadingDataBase";

  private static final String TABLE_READING = "reading";
  private static final String TABLE_READER = "reader";

  private static final String KEY_ID       = "id";
  private static final String KEY_USER     = "user";
  private static final String KEY_READER_ID = "readerId";
  private static final String KEY_DATE = "date";
  private static final String KEY_PENDING = "pending";
  private static final String KEY_MAC = "mac";
  private static final String KEY_LABEL = "label";
  private static final String KEY_TYPE = "type";

  /**
   * An "id INTEGER PRIMARY KEY" column aliases SQLite's rowid. When an insert gives no id, SQLite
   * assigns one and insert returns it.
   */
  private static final String CREATE_TABLE_READING = "CREATE TABLE " + TABLE_READING + "("
          + KEY_ID + " INTEGER PRIMARY KEY,"
          + KEY_USER + " TEXT,"
          + KEY_READER_ID + " TEXT,"
          + KEY_DATE + " TEXT,"
          + KEY_PENDING + " INTEGER"
          + ")";

  private static final String CREATE_TABLE_READER = "CREATE TABLE " + TABLE_READER + "("
          + KEY_ID + " INTEGER PRIMARY KEY,"
          + KEY_MAC + " TEXT,"
          + KEY_LABEL + " TEXT,"
          + KEY_TYPE + " INTEGER"
          + ")";

  /**
   * The constructor does not open the database. The file is opened, and created through onCreate
   * if missing, on the first getReadableDatabase or getWritableDatabase call.
   */
  public DatabaseHelper() {

    super(MainApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);

  }

  /**
   * SQLiteOpenHelper calls this only when the database file does not exist yet, creating both
   * tables.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {

    db.execSQL(CREATE_TABLE_READING);
    db.execSQL(CREATE_TABLE_READER);

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    // on upgrade drop older tables
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_READING);
    // Dropping before onCreate is required, because CREATE TABLE without IF NOT EXISTS fails on a
    // table that is still there.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_READER);

    // create new tables
    onCreate(db);

  }

  // reading

  public long createReading(Reading reading) {

    // No id is put, so SQLite assigns it. On success the new id is written back into reading. On
    // failure insert returns -1 and the object's id is left as it was.
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put(KEY_USER, reading.getUser());
    values.put(KEY_READER_ID, reading.getReaderId());
    values.put(KEY_DATE, reading.getDate());
    values.put(KEY_PENDING, reading.isPending() ? 1 : 0);

    //insertar fila:
    long insertedId = db.insert(TABLE_READING, null, values);
    if(insertedId != -1) {
      reading.setId((int)insertedId);
    }

    return insertedId;

  }

  /**
   * Unlike createReading, this inserts the reader's own id. If that id already exists, the insert
   * fails, returns -1 and leaves the reader unchanged.
   */
  public long createReader(Reader reader) {

    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put(KEY_ID, reader.getId());
    values.put(KEY_MAC, reader.getMac());
    values.put(KEY_LABEL, reader.getLabel());
    values.put(KEY_TYPE, reader.getType());

    //insertar fila:
    long insertedId = db.insert(TABLE_READER, null, values);
    if(insertedId != -1) {
      reader.setId((int)insertedId);
    }

    return insertedId;

  }

  /**
   * Returns the reading with this id, or null when there is none. Because the id is an int,
   * building the query by concatenation cannot inject SQL text.
   */
  public Reading getReading(int reading_id) {

    SQLiteDatabase db = this.getReadableDatabase();

    String selectQuery = "SELECT * FROM " + TABLE_READING + " WHERE "
            + KEY_ID + " = " + reading_id;

    Cursor c = db.rawQuery(selectQuery, null);

    if (c != null) {
      if(c.getCount() ==  0) {
        c.close();
        return null;
      }

      c.moveToFirst();

      int id = c.getInt(c.getColumnIndex(KEY_ID));
      String user = c.getString(c.getColumnIndex(KEY_USER));
      // The readerId column is declared TEXT but read with getInt, so the stored text is converted
      // to a number here.
      int readerId = c.getInt(c.getColumnIndex(KEY_READER_ID));
      String date = c.getString(c.getColumnIndex(KEY_DATE));
      boolean pending = c.getInt(c.getColumnIndex(KEY_PENDING)) == 1;

      Reading reading = new Reading(id, user, readerId, date, pending);

      c.close();

      return reading;

    }
    else {
      return null;
    }

  }

  /**
   * Returns the row with the highest id, or null if the table is empty. Since createReading lets
   * SQLite assign ids, that is the most recently inserted reading still present.
   */
  public Reading getLastReading() {

    SQLiteDatabase db = this.getReadableDatabase();

    String selectQuery = "SELECT * FROM " + TABLE_READING + " ORDER BY " + KEY_ID + " DESC LIMIT 1";

    Cursor c = db.rawQuery(selectQuery, null);

    if (c != null) {
      if(c.getCount() ==  0) {
        c.close();
        return null;
      }

      c.moveToFirst();

      int id = c.getInt(c.getColumnIndex(KEY_ID));
      String user = c.getString(c.getColumnIndex(KEY_USER));
      int readerId = c.getInt(c.getColumnIndex(KEY_READER_ID));
      String date = c.getString(c.getColumnIndex(KEY_DATE));
      boolean pending = c.getInt(c.getColumnIndex(KEY_PENDING)) == 1;

      Reading reading = new Reading(id, user, readerId, date, pending);

      c.close();

      return reading;

    }
    else {
      return null;
    }

  }

  /**
   * Same lookup as getReading but for the reader table. It returns null when no reader has this
   * id.
   */
  public Reader getReader(int reader_id) {

    SQLiteDatabase db = this.getReadableDatabase();

    String selectQuery = "SELECT * FROM " + TABLE_READER + " WHERE "
            + KEY_ID + " = " + reader_id;

    Cursor c = db.rawQuery(selectQuery, null);

    if (c != null) {
      if(c.getCount() ==  0) {
        c.close();
        return null;
      }

      c.moveToFirst();

      int id = c.getInt(c.getColumnIndex(KEY_ID));
      String mac = c.getString(c.getColumnIndex(KEY_MAC));
      String label = c.getString(c.getColumnIndex(KEY_LABEL));
      int type = c.getInt(c.getColumnIndex(KEY_TYPE));

      Reader reader = new Reader(id, mac, label, type);

      c.close();

      return reader;

    }
    else {
      return null;
    }

  }

  /**
   * Returns every reading, newest id first. When the table is empty, moveToFirst is false and the
   * list is empty.
   */
  public List<Reading> getAllReadings() {

    List<Reading> readings= new ArrayList<>();
    String selectQuery = "SELECT * FROM " + TABLE_READING + " ORDER BY " + KEY_ID + " DESC";

    SQLiteDatabase db = this.getReadableDatabase();
    Cursor c = db.rawQuery(selectQuery, null);

    if (c.moveToFirst()) {
      do {

        int id = c.getInt(c.getColumnIndex(KEY_ID));
        String user = c.getString(c.getColumnIndex(KEY_USER));
        int readerId = c.getInt(c.getColumnIndex(KEY_READER_ID));
        String date = c.getString(c.getColumnIndex(KEY_DATE));
        boolean pending = c.getInt(c.getColumnIndex(KEY_PENDING)) == 1;

        Reading reading = new Reading(id, user, readerId, date, pending);

        readings.add(reading);

      } while (c.moveToNext());
    }

    c.close();

    return readings;
  }

  /**
   * Has no ORDER BY, so the readers come back in whatever order SQLite returns them.
   */
  public List<Reader> getAllReaders() {

    List<Reader> readers= new ArrayList<>();
    String selectQuery = "SELECT * FROM " + TABLE_READER;

    SQLiteDatabase db = this.getReadableDatabase();
    Cursor c = db.rawQuery(selectQuery, null);

    if (c.moveToFirst()) {
      do {

        int id = c.getInt(c.getColumnIndex(KEY_ID));
        String mac = c.getString(c.getColumnIndex(KEY_MAC));
        String label = c.getString(c.getColumnIndex(KEY_LABEL));
        int type = c.getInt(c.getColumnIndex(KEY_TYPE));

        Reader reader = new Reader(id, mac, label, type);

        readers.add(reader);

      } while (c.moveToNext());
    }

    c.close();

    return readers;
  }

  /**
   * Returns only readings stored with pending = 1, in no specified order.
   */
  public List<Reading> getPendingReadings() {

    List<Reading> readings = new ArrayList<>();
    String selectQuery = "SELECT * FROM " + TABLE_READING + " WHERE " + KEY_PENDING + " = 1";

    SQLiteDatabase db = this.getReadableDatabase();
    Cursor c = db.rawQuery(selectQuery, null);

    if (c.moveToFirst()) {
      do {

        int id = c.getInt(c.getColumnIndex(KEY_ID));
        String user = c.getString(c.getColumnIndex(KEY_USER));
        int readerId = c.getInt(c.getColumnIndex(KEY_READER_ID));
        String date = c.getString(c.getColumnIndex(KEY_DATE));
        boolean pending = c.getInt(c.getColumnIndex(KEY_PENDING)) == 1;

        Reading reading = new Reading(id, user, readerId, date, pending);

        readings.add(reading);

      } while (c.moveToNext());
    }

    c.close();

    return readings;
  }

  /**
   * Overwrites every column but id for the row whose id matches. It returns the count of rows
   * changed, which is 0 when no such row exists.
   */
  public int updateReading(Reading reading) {

    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put(KEY_USER, reading.getUser());
    values.put(KEY_READER_ID, reading.getReaderId());
    values.put(KEY_DATE, reading.getDate());
    values.put(KEY_PENDING, reading.isPending()?1:0);

    return db.update(TABLE_READING, values, KEY_ID + " = ?",
            new String[] { String.valueOf(reading.getId()) });

  }

  /**
   * The id is not among the values, so it only selects the row and is never changed.
   */
  public int updateReader(Reader reader) {

    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put(KEY_MAC, reader.getMac());
    values.put(KEY_LABEL, reader.getLabel());
    values.put(KEY_TYPE, reader.getType());

    return db.update(TABLE_READER, values, KEY_ID + " = ?",
            new String[] { String.valueOf(reader.getId()) });
  }

  /**
   * The id is bound as a "?" argument. Deleting an id that does not exist does nothing and raises
   * no error.
   */
  public void deleteReading(String reading_id) {

    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_READING, KEY_ID + " = ?",
            new String[] { String.valueOf(reading_id) });

  }

  public void deleteReader(String reader_id) {

    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_READER, KEY_ID + " = ?",
            new String[] { String.valueOf(reader_id) });

  }

  /**
   * Removes all rows from both tables but keeps the tables, so inserts work again at once.
   */
  public void clearDataBase() {

    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_READING, null, null);
    db.delete(TABLE_READER, null, null);

  }

  /**
   * Deletes settled readings (pending = 0) that are not among the newest N ids, where N is
   * CommonSettings.getMaxHistorySize(). Example: with N = 50 and ids 1–60, ids 11–60 stay, and of
   * ids 1–10 only those still pending survive. Pending rows inside the newest 50 count toward N.
   */
  public void clearOldReadings() {

    String whereClause = KEY_PENDING + " = 0 AND " + KEY_ID + " NOT IN " +
            "(SELECT " + KEY_ID + " FROM " + TABLE_READING + " ORDER BY " + KEY_ID + " DESC LIMIT ?)";

    SQLiteDatabase db = this.getReadableDatabase();

    db.delete(TABLE_READING, whereClause, new String[] { String.valueOf(CommonSettings.getMaxHistorySize()) });

  }

  /**
   * Empties only the reader table and leaves readings alone.
   */
  public void clearReaders() {

    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_READER, null, null);

  }

  /**
   * Gets the connection (which opens it if it was closed) and then closes it. A later get*Database
   * call opens it again.
   */
  public void closeDB() {
    SQLiteDatabase db = this.getReadableDatabase();
    if (db != null && db.isOpen())
      db.close();
  }

}
