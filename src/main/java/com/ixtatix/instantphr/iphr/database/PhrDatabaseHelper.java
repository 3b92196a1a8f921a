/*
 * Stores and reads three SQLite tables for the app: accounts, key/value settings that belong to an
 * account, and free-standing key/value settings. Callers get a helper through getInstance. Every
 * public data method opens a writable connection into the shared db field, runs one insert,
 * update, delete or query, and then calls close in its finally block, so no connection stays open
 * between calls. Accounts travel as ReadingDetails, account settings as ListItem and free-standing
 * settings as MenuItem2, with columns copied to and from their fields by position. Single-row
 * lookups that find nothing return an object whose index or sequence is -1 instead of null.
 */
package com.ixtatix.instantphr.iphr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.MenuItem2;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite matches table and column names without regard to case, so spellings used below such as
 * siteid, siteId and SiteId all refer to the same column.
 */
public class PhrDatabaseHelper extends SQLiteOpenHelper {
    private static String TAG="DBHelper";
    /**
     * Holds the connection opened by the most recent data method; close closes it and resets it to
     * null, so a later call has to obtain a fresh one.
     */
    private SQLiteDatabase db;
    private PhrDatabaseHelper(Context context) {
        // The database file is phr.sqlite at schema version 1; while the version stays 1, onCreate
        // runs only when the file does not yet exist and onUpgrade is not invoked.
        super(context, "phr.sqlite", null, 1);
    }
    // Creates a new helper bound to the application context on every call
    public static synchronized PhrDatabaseHelper getInstance(Context context){
           return new PhrDatabaseHelper(context.getApplicationContext());
    }
    /**
     * Closes the connection held in db before the base helper's own close, and is called at the
     * end of every data method, so each method works on a newly opened connection. Synchronized,
     * so two threads sharing one helper cannot run it at the same time.
     */
    @Override
    public synchronized void close () {
        if (db != null && db.isOpen())  {
            db.close();
            db = null;
        }
        super.close();
    }
    /**
     * Creates the MySetting, Accounts and AccountSetting tables, and IF NOT EXISTS turns each
     * statement into a no-op when its table is already there. An SQLException is only logged, and
     * it skips the statements after it in the block.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
        db.execSQL("Create table IF NOT EXISTS MySetting (\"ID\" INTEGER PRIMARY KEY  AUTOINCREMENT , \"MyKey\" TEXT, \"MyValue\" TEXT)");
        db.execSQL ("CREATE TABLE IF NOT EXISTS Accounts (\"Id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"SiteName\" TEXT, \"SiteUrl\" TEXT," +
                " \"SiteServiceUrl\" TEXT, \"Status\" TEXT)");
        // SiteId links each setting row to an Accounts Id; no foreign key is declared, so deleting
        // an account leaves its settings in place until deleteAccountSettingsForSite is called.
        db.execSQL("CREATE TABLE IF NOT EXISTS AccountSetting (\"Id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"SiteId\" INTEGER NOT NULL , \"SiteKey\" TEXT, \"SiteValue\" TEXT)");
    }
        catch (SQLException e){
            Log.d (TAG, e.getMessage());
        }
    }

    /**
     * Left empty, so raising the version passed to the constructor would leave existing tables
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * Stores the ReadingDetails fields as an account: label as SiteName, type as SiteUrl, display
     * value as SiteServiceUrl and unit as Status. Returns the new row id, or 0 when an
     * SQLException reaches the catch. SQLiteDatabase.insert reports its own failures as -1, and
     * AUTOINCREMENT ids start at 1, so any value below 1 means no row was added.
     */
    public long insertAccount(ReadingDetails reading){
        ContentValues cv = new ContentValues();
        cv.put("siteName",reading.getLabel());
        cv.put("siteUrl",reading.getType());
        cv.put("siteServiceUrl",reading.getDisplayValue());
        cv.put("status",reading.getUnit());
        try {
            this.db = getWritableDatabase();
            return this.db.insert("Accounts", null, cv);
        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
            return 0;
        }
        finally {
            close ();
        }
    }
    /**
     * Rewrites the four account columns of the row whose id equals the reading's sequence, the
     * value that getAccounts and getAccount place there. The id is concatenated into the where
     * clause, so an id with no matching row updates nothing and raises no error.
     */
    public void updateAccount(ReadingDetails reading){
        ContentValues cv = new ContentValues();
        cv.put("siteName",reading.getLabel());
        cv.put("siteUrl",reading.getType());
        cv.put("siteServiceUrl",reading.getDisplayValue());
        cv.put("status",reading.getUnit());
        try {
            // Reuses a connection that is still open. Every other method closes its connection on
            // exit, so in practice this usually opens a new one.
            if (this.db == null || !this.db.isOpen())
                this.db = getWritableDatabase();
            this.db.update("Accounts", cv,"id=" + reading.getSequence() ,null);
        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        }
        finally {
            close ();
        }
    }
    /**
     * Removes only the Accounts row with this id; its AccountSetting rows need a separate call to
     * deleteAccountSettingsForSite.
     */
    public void deleteAccount(long id){

        try {
            this.db = getWritableDatabase();
            this.db.delete("Accounts","id="+id,null);
        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        }
        finally
        {
            close ();
        }
    }
    /**
     * Stores an account setting from a ListItem: account id as SiteId, name as SiteKey and
     * subtitle as SiteValue. Returns the row id, or 0 on a caught SQLException. No check is made
     * for an existing key, so inserting the same key twice for one site leaves two rows.
     */
    public long insertAccountSetting(ListItem listItem){
        ContentValues cv = new ContentValues();
        cv.put("siteid",listItem.getAccountId());
        cv.put("sitekey",listItem.getName());
        cv.put("sitevalue",listItem.getSubtitle());
        try {
            this.db = getWritableDatabase();
            return this.db.insert("AccountSetting",null,cv);
        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
            return 0;
        }
        finally
        {
            close ();
        }
    }
    /**
     * Deletes a single setting row by its own Id, which is the value ListItem index holds after a
     * read.
     */
    public void deleteAccountSetting(long id){
        try {
            this.db = getWritableDatabase();
            this.db.delete("AccountSetting","id=" + id,null);
        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        }
        finally
        {
            close ();
        }
    }
    /**
     * Deletes every setting row belonging to the given account id.
     */
    public void deleteAccountSettingsForSite(int siteId){

        try {
            this.db = getWritableDatabase();
            this.db.delete("AccountSetting","siteId=" + siteId,null);
        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        }
        finally
        {
            close ();
        }
    }
    /**
     * Returns all settings of one account as ListItems in the order SQLite yields them, with
     * index, account id, name and subtitle filled from Id, SiteId, SiteKey and SiteValue.
     */
    public List<ListItem> getAccountSettings(int siteId)
    {
        List<ListItem> items = null;
        Cursor cursor = null;
        try {
            items = new ArrayList<ListItem> ();
            String where = "siteid=" + siteId;
            this.db = getWritableDatabase();
            cursor = this.db.query("AccountSetting",new String[]{"id","siteId","siteKey","siteValue"},where,null,null,null,null);
            // The loop is bounded by the row count, not by the result of moveToNext. For zero rows
            // moveToFirst just returns false and the body never runs, so the result is an empty
            // list.
            int c = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < c; i++) {
                ListItem item = new ListItem ();
                item.setIndex(cursor.getInt(0));
                item.setAccountId(cursor.getInt(1));
                item.setName(cursor.getString(2));
                item.setSubtitle(cursor.getString(3));
                items.add(item);
                cursor.moveToNext();
            }


        } catch (SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            close ();
        }
        // The list is created before the query, so after an SQLException the caller still gets a
        // non-null list holding whatever rows were read before the failure.
        return items;
    }
    /**
     * Closes any connection still held when the helper is garbage-collected.
     */
    @Override
    protected void finalize()throws Throwable{
        close ();
        super.finalize();
    }
    /**
     * Returns every Accounts row as a ReadingDetails, filled with the reverse of the mapping
     * insertAccount uses and with the row Id as the sequence. An empty table gives an empty list,
     * and a caught SQLException gives the rows read so far.
     */
    public List<ReadingDetails> getAccounts()
    {
        List<ReadingDetails> accounts = null;
        Cursor cursor = null;
        try {

            accounts = new ArrayList<ReadingDetails> ();
            this.db = getWritableDatabase();
            cursor = this.db.query("Accounts",new String[]{"id","sitename","siteUrl","siteserviceUrl", "status"},null,null,null,null,null);
            int c = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < c; i++) {
                ReadingDetails readingDetails = new ReadingDetails();

                readingDetails.setSequence(cursor.getInt(0));
                readingDetails.setLabel(cursor.getString(1));
                readingDetails.setType(cursor.getString(2));
                readingDetails.setDisplayValue(cursor.getString(3));
                readingDetails.setUnit(cursor.getString(4));
                accounts.add(readingDetails);
                cursor.moveToNext();
            }


        } catch (SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            close ();
        }
        return accounts;
    }
    /**
     * Works like getAccounts, but for each account it also runs a second query on the same
     * connection. That query finds the account's setting whose key is PNAME and puts its value
     * into the source field, or an empty string when the account has none. So one extra query is
     * issued per account.
     */
    public List<ReadingDetails> getAccountsWithProjectName()
    {
        ListItem listItemProjectName = null;
        List<ReadingDetails> accounts = null;
        Cursor cursor = null;
        Cursor cursor1 = null;
        try {

            accounts = new ArrayList<ReadingDetails> ();
            this.db = getWritableDatabase();
            cursor = this.db.query("Accounts",new String[]{"id","sitename","siteUrl","siteserviceUrl", "status"},null,null,null,null,null);
            int c = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < c; i++) {

                listItemProjectName = null;
                ReadingDetails readingDetails = new ReadingDetails();

                readingDetails.setSequence(cursor.getInt(0));
                readingDetails.setLabel(cursor.getString(1));
                readingDetails.setType(cursor.getString(2));
                readingDetails.setDisplayValue(cursor.getString(3));
                readingDetails.setUnit(cursor.getString(4));
                //get project name
                 cursor1 = this.db.query(true,"AccountSetting",new String[]{"id","siteid","sitekey","sitevalue"},"siteid=" + readingDetails.getSequence() + " AND sitekey='PNAME'",null,null,null,null,null);
                listItemProjectName = new ListItem ();
                // The query asks for distinct rows with no ordering, so when an account has
                // several PNAME rows with different values, only the first one returned is used.
                if (cursor1.getCount()  > 0)
                {
                    cursor1.moveToFirst();
                    listItemProjectName.setIndex(cursor1.getInt(0));
                    listItemProjectName.setAccountId(cursor1.getInt(1));
                    listItemProjectName.setName(cursor1.getString(2));
                    listItemProjectName.setSubtitle(cursor1.getString(3));
                    readingDetails.setSource(listItemProjectName.getSubtitle());
                }
                else
                {
                    listItemProjectName.setIndex(-1);
                    readingDetails.setSource("");
                }
                // Closed on every pass because cursor1 is reassigned for the next account; the
                // finally block only sees the last one.
                cursor1.close();
                accounts.add(readingDetails);
                cursor.moveToNext();
            }


        } catch (SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor1 != null && !cursor1.isClosed())
                cursor1.close();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            close ();
        }
        return accounts;
    }
    /**
     * Looks up one account by id. When no row matches, the returned object has sequence -1, which
     * callers test instead of null. After a caught SQLException the object is returned without any
     * field set by this method.
     */
    public synchronized ReadingDetails getAccount(int siteId)
    {
        Cursor cursor = null;
        ReadingDetails readingDetails = new ReadingDetails ();
        try {
            String where = "id=" + siteId;
            this.db = getWritableDatabase();
                cursor = this.db.query(true, "Accounts",new String[]{"id","sitename","siteUrl","siteserviceUrl", "status"},where,null,null,null,null,null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    readingDetails.setSequence(cursor.getInt(0));
                    readingDetails.setLabel(cursor.getString(1));
                    readingDetails.setType(cursor.getString(2));
                    readingDetails.setDisplayValue(cursor.getString(3));
                    readingDetails.setUnit(cursor.getString(4));
                }
                else
                {
                    readingDetails.setSequence(-1);
                }


        } catch (SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            close ();
        }
        return readingDetails;
    }
    /**
     * Works like getAccount but matches on SiteUrl. The URL is passed as a bound argument, so
     * quotes or other special characters in it need no escaping. If several accounts share a URL,
     * the first row returned is used.
     */
    public ReadingDetails getAccountByUrl(String siteUrl)
    {
        Cursor cursor = null;
        ReadingDetails readingDetails = new ReadingDetails ();
        try {
            String where = "siteUrl=?";
            this.db = getWritableDatabase();
            // String.valueOf on a null URL yields the text "null", so a null argument matches only
            // a row whose SiteUrl is literally that word.
            cursor = this.db.query(true, "Accounts",new String[]{"id","sitename","siteUrl","siteserviceUrl", "status"},where,new String[]{String.valueOf(siteUrl)},null,null,null,null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                readingDetails.setSequence(cursor.getInt(0));
                readingDetails.setLabel(cursor.getString(1));
                readingDetails.setType(cursor.getString(2));
                readingDetails.setDisplayValue(cursor.getString(3));
                readingDetails.setUnit(cursor.getString(4));
            }
            else
            {
                readingDetails.setSequence(-1);
            }


        } catch (SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            close();
        }
        return readingDetails;
    }
    /**
     * Fetches one setting of an account by key. For example, siteId 3 and key PNAME build the
     * clause siteid=3 AND sitekey=? with PNAME bound to the placeholder. A missing setting gives
     * index -1, and with duplicate keys only the first row is returned.
     */
    public ListItem getAccountSetting(int siteId, String siteKey)
    {
        Cursor cursor = null;
        ListItem listItem = new ListItem();

        try {
            String where1 = "siteid=" + siteId + " AND " + "sitekey=?";
            this.db = getWritableDatabase();
            cursor = this.db.query(true, "AccountSetting",new String[]{"id","siteid","sitekey","sitevalue"},where1,new String[]{String.valueOf(siteKey)},null,null,null,null);
                if (cursor.getCount () > 0) {
                    cursor.moveToFirst();
                    listItem.setIndex(cursor.getInt(0));
                    listItem.setAccountId(cursor.getInt(1));
                    listItem.setName(cursor.getString(2));
                    listItem.setSubtitle(cursor.getString(3));
                }
            else
                listItem.setIndex(-1);

        } catch (SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            close();
        }
        return listItem;
    }

    /**
     * Finds the first setting in any account whose key and value both match; its account id shows
     * which account holds that value. Returns index -1 when nothing matches.
     */
    public synchronized ListItem getAccountSettingByKeyValue (String key, String value)
    {
        Cursor cursor1 = null;
        ListItem listItem = new ListItem();

        try {
            String where1 = "sitekey=? AND sitevalue=?";
            this.db = getWritableDatabase();
                cursor1 = this.db.query(true, "AccountSetting",new String[]{"id","siteid","sitekey","sitevalue"},where1,new String[]{String.valueOf(key), String.valueOf(value)},null,null,null, null);
                if (cursor1.getCount () > 0) {
                    cursor1.moveToFirst();
                    listItem.setIndex(cursor1.getInt(0));
                    listItem.setAccountId(cursor1.getInt(1));
                    listItem.setName(cursor1.getString(2));
                    listItem.setSubtitle(cursor1.getString(3));
                }
                else
                    listItem.setIndex(-1);

        } catch (SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor1 != null && !cursor1.isClosed())
                cursor1.close();
            close();
        }
        return listItem;
    }
    /**
     * Adds a free-standing setting with the item's title as MyKey and its subtitle as MyValue. An
     * existing row with the same key is not replaced, so repeated inserts create duplicates.
     * getMySetting then returns the first of them and deleteMySetting removes them all together.
     */
    public void insertMySetting (MenuItem2 menuItem2)
    {
        ContentValues cv = new ContentValues ();
        cv.put("mykey",menuItem2.getTitle());
        cv.put("myvalue",menuItem2.getSubtitle());
        try {

            this.db = getWritableDatabase();
            this.db.insert("MySetting",null,cv);
        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());

        }
        finally{
            close ();
        }
    }
    /**
     * Deletes every MySetting row with this key.
     */
    public void deleteMySetting ( String key)
    {
        try {

            this.db = getWritableDatabase();
            this.db.delete("MySetting","mykey=?",new String[]{String.valueOf(key)});

        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());

        }
        finally{
            close ();
        }
    }
    /**
     * Returns all free-standing settings as MenuItem2 objects, with index, title and subtitle
     * taken from ID, MyKey and MyValue. It behaves like getAccountSettings on an empty table and
     * on a caught SQLException.
     */
    public List<MenuItem2> getMySettings ()
    {
        List<MenuItem2> items = null;
        Cursor cursor = null;
        try {
            items = new ArrayList<MenuItem2> ();
            this.db = getWritableDatabase();
            cursor = this.db.query("MySetting",new String[]{"id","mykey","myvalue"},null,null,null,null,null);
            int c = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < c; i++) {
                MenuItem2 item = new MenuItem2 ();
                item.setIndex (cursor.getInt(0));
                item.setTitle(cursor.getString(1));
                item.setSubtitle(cursor.getString(2));
                items.add (item);
                cursor.moveToNext ();
            }
        }
        catch (SQLException e)
        {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        }
        finally{
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            close ();
        }
        return items;
    }
    /**
     * Reads one free-standing setting by key, using the first matching row; index -1 means the key
     * is absent.
     */
    public synchronized MenuItem2 getMySetting(String key)
    {
        Cursor cursor = null;
        MenuItem2 item = new MenuItem2();
        try {
            String where = "mykey=?";
            this.db = getWritableDatabase();
            cursor = this.db.query(true,"MySetting",new String[]{"id","mykey","myvalue"},where,new String[]{String.valueOf(key)},null,null,null,null);
            if (cursor.getCount () > 0) {
                cursor.moveToFirst();
                item.setIndex(cursor.getInt (0));
                item.setTitle(cursor.getString(1));
                item.setSubtitle(cursor.getString(2));
            }
            else
                item.setIndex(-1);

        } catch (SQLException e) {
            Log.d(TAG, "SQLite exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            close();
        }
        return item;
    }


}
