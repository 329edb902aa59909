/*
 * Owns the single SQLiteOpenHelper for the chat database and shares it across DAOs through a
 * reference count. getInstance creates the manager on first use and counts each caller; release
 * takes one count away and, at zero, closes the helper and drops the instance so the next
 * getInstance builds a fresh one. The nested helper runs createTables on a new database and
 * upgradeDatabase when the stored version is below 16.
 */
package chat.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseManager {
    public static final String TAG = "DatabaseManager";
    /**
     * Number of getInstance calls not yet matched by release; both places change it under the
     * class lock.
     */
    private static int refCount = 0;
    private static DatabaseManager instance = null;
    private DbOpenHelper helper = null;

    private DatabaseManager(Context context) {
        this.helper = new DbOpenHelper(context);
    }

    /**
     * Builds the full schema for a fresh install; the first three statements lack IF NOT EXISTS,
     * so running this on a database that already has those tables throws.
     */
    public static void createTables(SQLiteDatabase db) {
        Log.d(TAG, "新建数据库表结构.");

        // _update_time defaults to the local time at insert and is what the DAO retention filters
        // compare against; date holds whatever value the caller supplies.
        db.execSQL("CREATE TABLE chat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,"
                + "_uid TEXT  ,senderId TEXT,senderDisplayName TEXT,date INTEGER,"
                + "msgType TEXT,finger_print_of_protocal TEXT,text TEXT,"
                + "quote_fp TEXT,quote_sender_uid TEXT,quote_sender_nick TEXT,"
                + "quote_status INTEGER,quote_content TEXT,quote_type INTEGER,"
                + "_update_time TIMESTAMP default (datetime('now', 'localtime')))");

        db.execSQL("CREATE TABLE alarms_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,"
                + "alarmType TEXT,dataId TEXT  ,title TEXT,alarm_content TEXT,date INTEGER,"
                + "flag_num TEXT,extra_string1 TEXT,is_always_top TEXT,is_at_me TEXT,_update_time2025 INTEGER,"
                + "_update_time TIMESTAMP default (datetime('now', 'localtime')))");

        db.execSQL("CREATE TABLE groupchat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,"
                + "_gid TEXT ,senderId TEXT ,senderDisplayName TEXT,date INTEGER,"
                + "msgType TEXT,finger_print_of_protocal TEXT,finger_print_of_parent TEXT,text TEXT,"
                + "quote_fp TEXT,quote_sender_uid TEXT,quote_sender_nick TEXT,"
                + "quote_status INTEGER,quote_content TEXT,quote_type INTEGER,"
                + "_update_time TIMESTAMP default (datetime('now', 'localtime')))");

        // The UNIQUE pair with ON CONFLICT REPLACE makes a second insert for the same owner_uid
        // and friend_uid delete the old row and store the new one, which gets a new _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS friends_list ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " owner_uid TEXT NOT NULL,"
                + " friend_uid TEXT NOT NULL,"
                + " nickname TEXT, user_mail TEXT, user_sex TEXT, avatar_file TEXT,"
                + " whats_up TEXT, user_desc TEXT, user_type TEXT, live_status INTEGER DEFAULT 0,"
                + " friend_remark TEXT, friend_mobile TEXT, friend_more_desc TEXT,"
                + " register_time TEXT, latest_login_time TEXT,"
                + " update_time TIMESTAMP DEFAULT (datetime('now', 'localtime')),"
                + " UNIQUE(owner_uid, friend_uid) ON CONFLICT REPLACE)");
    }

    /**
     * The only migration step: a database older than version 16 gains friends_list with the same
     * definition as createTables, the message tables are left as they are, and a failed create is
     * logged instead of aborting the upgrade.
     */
    public static void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "开始数据库增量迁移: " + oldVersion + " -> " + newVersion);
        
        // 旧版本低于16时创建 FriendsTable
        if (oldVersion < 16) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS friends_list ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " owner_uid TEXT NOT NULL,"
                        + " friend_uid TEXT NOT NULL,"
                        + " nickname TEXT, user_mail TEXT, user_sex TEXT, avatar_file TEXT,"
                        + " whats_up TEXT, user_desc TEXT, user_type TEXT, live_status INTEGER DEFAULT 0,"
                        + " friend_remark TEXT, friend_mobile TEXT, friend_more_desc TEXT,"
                        + " register_time TEXT, latest_login_time TEXT,"
                        + " update_time TIMESTAMP DEFAULT (datetime('now', 'localtime')),"
                        + " UNIQUE(owner_uid, friend_uid) ON CONFLICT REPLACE)");
                Log.d(TAG, "成功创建 FriendsTable 表");
            } catch (Exception e) {
                Log.w(TAG, "创建 FriendsTable 时出现异常（可能已存在）: " + e.getMessage());
                // 不抛出异常，因为表可能已经存在
            }
        }
        
        Log.d(TAG, "数据库增量迁移完成");
    }

    /**
     * The context from the first call is the one the helper keeps; later contexts are ignored
     * until release clears the instance. Example: two DAOs calling open raise the count to 2.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }

        refCount++;
        return instance;
    }

    /**
     * Continuing the example: the first release brings the count to 1 and closes nothing; the
     * second reaches 0, closes the helper and clears instance. Resetting to 0 in finally stops an
     * extra release from leaving the count negative.
     */
    public void release() {
        synchronized (DatabaseManager.class) {
            refCount--;
            if (refCount <= 0) {
                try {
                    if (instance != null) {
                        this.helper.close();
                        instance = null;
                    }
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                } finally {
                    refCount = 0;
                }
            }
        }
    }

    /**
     * Goes through SQLiteOpenHelper, which opens the file on first use and may run onCreate or
     * onUpgrade at that moment.
     */
    public SQLiteDatabase getDatabase(boolean forWriting) {
        return forWriting ? this.helper.getWritableDatabase() : this.helper.getReadableDatabase();
    }

    private static class DbOpenHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes onUpgrade run on existing installs, so any schema change needs
         * a matching step in upgradeDatabase.
         */
        private static final int DATABASE_VERSION = 16;
        private static final String DATABASE_NAME = "rainbowchat_pro.db";

        public DbOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Create Database.");

            DatabaseManager.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Upgrade Database from version " + oldVersion + " to " + newVersion);

            DatabaseManager.upgradeDatabase(db, oldVersion, newVersion);
        }
    }
}
