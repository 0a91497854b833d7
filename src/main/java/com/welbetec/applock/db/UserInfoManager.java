/*
 * Keeps a local SQLite database of three tables: user names with passwords, files filed under
 * named privacy folders, and package/class pairs for apps. One shared instance holds a single
 * DatabaseHelper, which creates the tables on first open and drops and rebuilds them whenever
 * DATABASE_VERSION changes. The public add, update, delete and list methods build selection
 * clauses with "?" placeholders and pass them through the private query, insert, update and delete
 * helpers. The add methods look up a matching row first and insert only when none is found, so
 * repeated adds do not create duplicates.
 */
package com.welbetec.applock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welbetec.applock.FileInfo;
import com.welbetec.applock.MediaFile;
import com.welbetec.applock.Util;
import com.welbetec.applock.applock.AppInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Callers get the one instance through getUserInfoManager; the constructor is private, and
 * closeDataBase closes the connection that instance shares.
 */
public class UserInfoManager {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "UserInfoManager";

    /**
     * Password stored and returned by getDefaultUser when the user table has no rows.
     */
    public static final String DEFAULT_PWD = "1234";

    private static final String DATABASE_NAME = "info.db";

    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade on the next open, which
     * drops all three tables and their data.
     */
    private static final int DATABASE_VERSION = 514;

    /**
     * The mOpenHelper.
     */
    private DatabaseHelper mOpenHelper = null;

    /**
     * The mUserInfoManager.
     */
    private static UserInfoManager mUserInfoManager = null;

    /**
     * Only the helper is built here; the database file is not opened or created until the first
     * query, insert, update or delete asks for it.
     */
    private UserInfoManager(Context context) {
        mOpenHelper = new DatabaseHelper(context, DATABASE_VERSION);
    }

    /**
     * Get the shared user info manager.
     * 
     * @param context
     * @return UserInfoManager
     */
    public static synchronized UserInfoManager getUserInfoManager(Context context) {
        // The Context from the first call is the one the helper keeps; contexts passed on later
        // calls are ignored.
        if (mUserInfoManager == null) {
            mUserInfoManager = new UserInfoManager(context);
        }
        return mUserInfoManager;
    }

    /**
     * Closes the helper's open database; a later call to any data method reopens it through the
     * helper.
     */
    public void closeDataBase() {
        mOpenHelper.close();
    }

    /**
     * Plain holder for one row of the user table, filled by getDefaultUser.
     */
    public static class User {
        public String mName;
        public String mPassword;
    }

    /**
     * The Class UserInfoTable.
     */
    public static class UserInfoTable {

        /**
         * The Constant INFO_TABLE.
         */
        public static final String INFO_TABLE = "info";

        /**
         * The Constant INFO_ID.
         */
        public static final String INFO_ID = "_id";

        /**
         * The Constant INFO_FILE_PATH.
         */
        public static final String INFO_FILE_PATH = "file_path";

        /**
         * The Constant INFO_FILE_TYPE.
         */
        public static final String INFO_FILE_TYPE = "type";

        /**
         * The Constant INFO_PRIVACY_FOLDER.
         */
        public static final String INFO_PRIVACY_FOLDER = "privacy_folder";
    }

    /**
     * The Class UserTable.
     */
    public static class UserTable {

        /**
         * The Constant USER_TABLE.
         */
        public static final String USER_TABLE = "user";

        /**
         * The Constant USER_ID.
         */
        public static final String USER_ID = "_id";

        /**
         * The Constant USER_NAME.
         */
        public static final String USER_NAME = "name";

        /**
         * The Constant USER_PWD.
         */
        public static final String USER_PWD = "password";
    }

    /**
     * The Class AppInfoTable.
     */
    public static class AppInfoTable {

        /**
         * The Constant INFO_TABLE.
         */
        public static final String INFO_TABLE = "app_info";

        /**
         * The Constant INFO_ID.
         */
        public static final String INFO_ID = "_id";

        /**
         * The Constant INFO_PACKAGE_NAME.
         */
        public static final String INFO_PACKAGE_NAME = "package_name";

        /**
         * The Constant INFO_CLASS_NAME.
         */
        public static final String INFO_CLASS_NAME = "class_name";
    }

    /**
     * The Class DatabaseHelper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, int version) {
            super(context, DATABASE_NAME, null, version);
        }

        /*
         * (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.
         * database .sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The same StringBuilder pattern runs three times, giving "CREATE TABLE user (_id
            // INTEGER PRIMARY KEY,name TEXT,password TEXT);" and matching statements for info and
            // app_info.
            StringBuilder buf = new StringBuilder();
            buf.append("CREATE TABLE ");
            buf.append(UserTable.USER_TABLE);
            buf.append(" (");
            buf.append(UserTable.USER_ID).append(" INTEGER PRIMARY KEY,");
            buf.append(UserTable.USER_NAME).append(" TEXT,");
            buf.append(UserTable.USER_PWD).append(" TEXT");
            buf.append(");");
            db.execSQL(buf.toString());

            buf = new StringBuilder();
            buf.append("CREATE TABLE ");
            buf.append(UserInfoTable.INFO_TABLE);
            buf.append(" (");
            buf.append(UserInfoTable.INFO_ID).append(" INTEGER PRIMARY KEY,");
            buf.append(UserInfoTable.INFO_FILE_PATH).append(" TEXT,");
            buf.append(UserInfoTable.INFO_FILE_TYPE).append(" TEXT,");
            buf.append(UserInfoTable.INFO_PRIVACY_FOLDER).append(" TEXT");
            buf.append(");");
            db.execSQL(buf.toString());

            buf = new StringBuilder();
            buf.append("CREATE TABLE ");
            buf.append(AppInfoTable.INFO_TABLE);
            buf.append(" (");
            buf.append(AppInfoTable.INFO_ID).append(" INTEGER PRIMARY KEY,");
            buf.append(AppInfoTable.INFO_PACKAGE_NAME).append(" TEXT,");
            buf.append(AppInfoTable.INFO_CLASS_NAME).append(" TEXT");
            buf.append(");");
            db.execSQL(buf.toString());
        }

        /*
         * (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.
         * database .sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // No data is carried over: each table is dropped if present, then onCreate rebuilds
            // all three empty.
            db.execSQL("DROP TABLE IF EXISTS " + UserTable.USER_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + UserInfoTable.INFO_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + AppInfoTable.INFO_TABLE);
            onCreate(db);
        }
    }

    /**
     * Returns the first row the query yields from the user table, with no ordering asked for; if
     * the table is empty it stores "user" with DEFAULT_PWD through addUser and returns those
     * values.
     */
    public User getDefaultUser() {
        Cursor cur = query(UserTable.USER_TABLE, new String[] {
                UserTable.USER_NAME, UserTable.USER_PWD
        },
                null, null, null, null, null);
        // The defaults are set before the cursor is read, so they are what is returned whenever no
        // row is found.
        User user = new User();
        user.mName = "user";
        user.mPassword = DEFAULT_PWD;
        if (cur == null) {
            addUser(user.mName, user.mPassword);
            return user;
        } else if (cur.moveToFirst()) {
            user.mName = cur.getString(cur.getColumnIndex(UserTable.USER_NAME));
            user.mPassword = cur.getString(cur.getColumnIndex(UserTable.USER_PWD));
            cur.close();
        } else {
            addUser(user.mName, user.mPassword);
            cur.close();
        }
        return user;
    }

    /**
     * Inserts a new user or, when the name is already present, overwrites that user's password
     * through updateUser. Returns the new row id from insert, 0 for an existing name, or -1 for
     * null input or a null cursor.
     */
    public long addUser(String name, String password) {
        if (name == null || password == null) {
            Log.i(TAG, " addUser(): name or password is null!!");
            return -1;
        }

        String selectionClause = UserTable.USER_NAME + "=?";
        String[] selectionArgs = new String[] {
                name
        };
        long posi = -1;

        Cursor cur = query(UserTable.USER_TABLE, new String[] {
                UserTable.USER_NAME
        }, selectionClause,
                selectionArgs, null, null, null);
        if (cur != null) {
            // Name is the lookup key: an empty result means the name is new, so the row is
            // inserted.
            if (!cur.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(UserTable.USER_NAME, name);
                values.put(UserTable.USER_PWD, password);
                posi = insert(UserTable.USER_TABLE, values);
                cur.close();
            } else {
                updateUser(name, password);
                // After moveToFirst the cursor sits at position 0, so an existing name always
                // yields 0 here rather than its _id.
                posi = cur.getPosition();
                cur.close();
            }
        }

        return posi;
    }

    /**
     * Rewrites the password of every row whose name matches, setting name to the same value.
     * Returns the number of rows changed, 0 when the name is absent, -1 for null input.
     */
    public int updateUser(String name, String password) {
        if (name == null || password == null) {
            Log.i(TAG, " updateUser(): name or password is null!!");
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(UserTable.USER_NAME, name);
        values.put(UserTable.USER_PWD, password);
        String whereClause = UserTable.USER_NAME + "=?";
        String[] whereArgs = new String[] {
                name
        };
        return update(UserTable.USER_TABLE, values, whereClause, whereArgs);
    }

    /**
     * Removes every row with the given name and returns how many were removed; 0 if none matched,
     * -1 for a null name.
     */
    public int deleteUser(String name) {
        if (name == null) {
            Log.i(TAG, " deleteUser(): name is null!!");
            return -1;
        }
        String whereClause = UserTable.USER_NAME + "=?";
        String[] whereArgs = new String[] {
                name
        };
        return delete(UserTable.USER_TABLE, whereClause, whereArgs);
    }

    private String getFileName(String filePath) {
        if (filePath == null)
            return null;
        // Takes the text after the last slash: "/sdcard/a/b.jpg" gives "b.jpg". With no slash,
        // lastIndexOf gives -1, so the whole path is returned.
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * Builds one FileInfo per info row whose privacy_folder equals the argument; an empty list
     * comes back when nothing matches or the cursor is null.
     */
    public ArrayList<FileInfo> getFileList(String privacyFolder) {
        ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
        String selectionClause = UserInfoTable.INFO_PRIVACY_FOLDER + "=?";
        String[] selectionArgs = new String[] {
                privacyFolder
        };
        Cursor cur = query(UserInfoManager.UserInfoTable.INFO_TABLE, new String[] {
                UserInfoManager.UserInfoTable.INFO_FILE_PATH,
                UserInfoManager.UserInfoTable.INFO_FILE_TYPE
        }, selectionClause,
                selectionArgs, null, null, null);
        if (cur != null) {
            // moveToFirst is tested before the do/while so an empty result never reads a row; both
            // branches close the cursor.
            if (cur.moveToFirst()) {
                do {
                    FileInfo fileInfo = new FileInfo();
                    String filePath = cur.getString(cur
                            .getColumnIndex(UserInfoManager.UserInfoTable.INFO_FILE_PATH));
                    String fileType = cur.getString(cur
                            .getColumnIndex(UserInfoManager.UserInfoTable.INFO_FILE_TYPE));
                    // File.length returns 0 for a path that no longer exists, so a stored path
                    // whose file is gone still produces an entry, with the size formatted from 0.
                    File file = new File(filePath);

                    fileInfo.mFileName = getFileName(filePath);
                    fileInfo.mFileType = fileType;
                    fileInfo.mFilePath = filePath;
                    fileInfo.mFileSize = Util.formatSize(file.length());
                    // Entries are always marked as files, never folders.
                    fileInfo.mIsFolder = false;
                    fileInfo.mMimeType = MediaFile.getFileType(filePath);

                    fileInfoList.add(fileInfo);
                } while (cur.moveToNext());
                cur.close();
            } else {
                cur.close();
            }
        }

        return fileInfoList;
    }

    /**
     * Records a file under a privacy folder unless a row already has the same path, type and
     * folder. Returns the new row id, 0 when the row exists, -1 for null path or folder or a null
     * cursor.
     */
    public long addInfo(String filePath, String fileType, String privacyFolder) {
        if (filePath == null || privacyFolder == null) {
            Log.i(TAG, " addInfo(): filePath or privacyFolder is null!!");
            return -1;
        }

        // All three columns must match, so the same path stored with another type or folder counts
        // as a separate row.
        String selectionClause = UserInfoTable.INFO_FILE_PATH + "=?" + " and "
                + UserInfoTable.INFO_FILE_TYPE + "=?" 
                + " and " + UserInfoTable.INFO_PRIVACY_FOLDER + "=?";
        String[] selectionArgs = new String[] {
                filePath, fileType, privacyFolder
        };
        long posi = -1;

        Cursor cur = query(UserInfoTable.INFO_TABLE, new String[] {
                UserInfoTable.INFO_FILE_PATH
        }, selectionClause,
                selectionArgs, null, null, null);
        if (cur != null) {
            if (!cur.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(UserInfoTable.INFO_FILE_PATH, filePath);
                values.put(UserInfoTable.INFO_FILE_TYPE, fileType);
                values.put(UserInfoTable.INFO_PRIVACY_FOLDER, privacyFolder);
                posi = insert(UserInfoTable.INFO_TABLE, values);
                cur.close();
            } else {
                // Existing row: the cursor is at position 0 after moveToFirst, so 0 is returned.
                posi = cur.getPosition();
                cur.close();
            }
        }

        return posi;
    }

    /**
     * Deletes rows matching path, type and folder together and returns the count removed; -1 for
     * null path or folder.
     */
    public int deleteInfo(String filePath, String fileType, String privacyFolder) {
        if (filePath == null || privacyFolder == null) {
            Log.i(TAG, " deleteInfo(): filePath or privacyFolder is null!!");
            return -1;
        }
        String whereClause = UserInfoTable.INFO_FILE_PATH + "=?" + " and "
                + UserInfoTable.INFO_FILE_TYPE + "=?"
                + " and " + UserInfoTable.INFO_PRIVACY_FOLDER + "=?";
        String[] whereArgs = new String[] {
                filePath, fileType, privacyFolder
        };
        return delete(UserInfoManager.UserInfoTable.INFO_TABLE, whereClause, whereArgs);
    }

    /**
     * Lists every stored package/class pair in whatever order the query returns them; an empty
     * list when the table is empty or the cursor is null.
     */
    public ArrayList<AppInfo> getAppInfoList() {
        ArrayList<AppInfo> appInfoList = new ArrayList<AppInfo>();
        Cursor cur = query(UserInfoManager.AppInfoTable.INFO_TABLE, new String[] {
                UserInfoManager.AppInfoTable.INFO_PACKAGE_NAME,
                UserInfoManager.AppInfoTable.INFO_CLASS_NAME
        }, null, null, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    AppInfo appInfo = new AppInfo();
                    String packageName = cur.getString(cur
                            .getColumnIndex(UserInfoManager.AppInfoTable.INFO_PACKAGE_NAME));
                    String className = cur.getString(cur
                            .getColumnIndex(UserInfoManager.AppInfoTable.INFO_CLASS_NAME));
                    appInfo.mPackageName = packageName;
                    appInfo.mClassName = className;
                    appInfoList.add(appInfo);
                } while (cur.moveToNext());
                cur.close();
            } else {
                cur.close();
            }
        }
        return appInfoList;
    }

    /**
     * Removes rows whose package and class both match and returns the count removed; -1 if either
     * argument is null.
     */
    public int deleteAppInfo(String packageName, String className) {
        if (packageName == null || className == null) {
            Log.i(TAG, " deleteAppInfo(): packageName or className is null!!");
            return -1;
        }
        String whereClause = AppInfoTable.INFO_PACKAGE_NAME + "=?" + " and "
                + AppInfoTable.INFO_CLASS_NAME + "=?";
        String[] whereArgs = new String[] {
                packageName, className
        };
        return delete(UserInfoManager.AppInfoTable.INFO_TABLE, whereClause, whereArgs);
    }

    /**
     * Adds a package/class pair only if that exact pair is absent. Returns the new row id, 0 when
     * the pair exists, -1 for null input or a null cursor.
     */
    public long addAppInfo(String packageName, String className) {
        if (packageName == null || className == null) {
            Log.i(TAG, " addAppInfo(): packageName or className is null!!");
            return -1;
        }

        String selectionClause = AppInfoTable.INFO_PACKAGE_NAME + "=?" + " and "
                + AppInfoTable.INFO_CLASS_NAME + "=?";
        String[] selectionArgs = new String[] {
                packageName, className
        };
        long posi = -1;

        // Only _id is projected because the lookup only needs to know whether a row exists.
        Cursor cur = query(AppInfoTable.INFO_TABLE, new String[] {
                AppInfoTable.INFO_ID
        }, selectionClause,
                selectionArgs, null, null, null);
        if (cur != null) {
            if (!cur.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(AppInfoTable.INFO_PACKAGE_NAME, packageName);
                values.put(AppInfoTable.INFO_CLASS_NAME, className);
                posi = insert(AppInfoTable.INFO_TABLE, values);
                cur.close();
            } else {
                posi = cur.getPosition();
                cur.close();
            }
        }

        return posi;
    }

    /**
     * Each call asks the helper for the database, so the first call after construction or
     * closeDataBase opens it and runs onCreate or onUpgrade if needed.
     */
    private Cursor query(String tableName, String[] columns, String selection,
            String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.query(tableName, columns, selection, selectionArgs,
                groupBy, having, sortOrder);
    }

    /**
     * Returns the row id of the inserted row, or -1 when SQLiteDatabase.insert fails.
     */
    private long insert(String tableName, ContentValues values) {
        return mOpenHelper.getReadableDatabase().insert(tableName, "", values);
    }

    /**
     * Returns the number of rows the where clause matched and changed.
     */
    private int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.update(tableName, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows deleted by the where clause.
     */
    private int delete(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.delete(tableName, whereClause, whereArgs);
    }
}
