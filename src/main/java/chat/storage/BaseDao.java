/*
 * Gives table DAOs shared database access: open() borrows the process-wide DatabaseManager, the
 * insert2, update2, delete2 and query2 helpers run on its writable or readable database, and
 * close() returns that reference. open() must run first, since dbManager stays null until then.
 */
package chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

public abstract class BaseDao {
    protected Context context = null;
    protected DatabaseManager dbManager = null;

    public BaseDao(Context context) {
        this.context = context;
    }

    /**
     * Each open should be paired with one close, because the manager counts its borrowers and
     * closes only when the count reaches zero.
     */
    public void close() {
        if (dbManager != null) {
            dbManager.release();
        }
    }

    public long delete2(String table, String where) {
        return dbManager.getDatabase(true).delete(table, where, null);
    }

    /**
     * Returns null when no local user is stored, so callers must handle a missing uid.
     */
    public String getCurrentUserUid() {
        UserEntity me = MyApplication.getApp(this.context).getAppHelper().getLocalUserInfo();
        return me != null ? me.getUser_uid() : null;
    }

    public abstract String getTableName();

    public long insert2(String table, String nullColumnHack, ContentValues values) {
        return dbManager.getDatabase(true).insert(table, nullColumnHack, values);
    }

    public void open() {
        dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * Reads from the subclass table; the where text is sent with no bound arguments, so every
     * value inside it must already be literal SQL.
     */
    public Cursor query2(String[] columns, String where) {
        return dbManager.getDatabase(false).query(getTableName(), columns, where, null, null, null, null);
    }

    public long update2(String table, ContentValues values, String where) {
        return dbManager.getDatabase(true).update(table, values, where, null);
    }
}
