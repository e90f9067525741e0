package com.app.llavedigital.db;

import android.content.Context;
import android.database.Cursor;

/**
 * The session is the opener row that holds a token, kept in the openers table through
 * DatabaseManager. Every read opens and closes its own connection.
 */
public class SessionManager {

    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    public boolean isLoggedIn() {
        DatabaseManager databaseManager = new DatabaseManager(context);
        databaseManager.open();
        try {
            return databaseManager.isUserLoggedIn();
        } finally {
            databaseManager.close();
        }
    }

    public String getUserId() {
        return getSessionValue(DataBaseHelper.COLUMN_ID);
    }

    public String getUserName() {
        return getSessionValue(DataBaseHelper.COLUMN_NOMBRES);
    }

    public String getUserFullName() {
        return (getUserName() + " " + getSessionValue(DataBaseHelper.COLUMN_APELLIDOS)).trim();
    }

    public String getUserEmail() {
        return getSessionValue(DataBaseHelper.COLUMN_MAIL);
    }

    /** Deletes every opener, and with them the token. */
    public void logout() {
        DatabaseManager databaseManager = new DatabaseManager(context);
        databaseManager.open();
        try {
            databaseManager.deleteAllUsers();
        } finally {
            databaseManager.close();
        }
    }

    /** A column of the first opener with a token, or "" when nobody is logged in. */
    private String getSessionValue(String column) {
        DatabaseManager databaseManager = new DatabaseManager(context);
        databaseManager.open();
        try (Cursor cursor = databaseManager.getAllOpeners()) {
            int tokenIndex = cursor.getColumnIndexOrThrow(DataBaseHelper.COLUMN_TOKEN);
            while (cursor.moveToNext()) {
                String token = cursor.getString(tokenIndex);
                if (token != null && !token.isEmpty()) {
                    String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
                    return value != null ? value : "";
                }
            }
            return "";
        } finally {
            databaseManager.close();
        }
    }
}
