/*
 * Checks DatabaseManager against the Robolectric SQLite file. One test covers the openers table:
 * login checks, the saved token, and user edits and deletion. The other builds a version 2
 * database by hand and checks that opening it upgrades it to version 3.
 */
package com.app.llavedigital.db;

import static com.app.llavedigital.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    /**
     * Fixed text used for every created/updated argument.
     */
    private static final String T = "2026-12-17 10:00:00";

    @Test
    public void theOpenerStoreChecksLoginsAndKeepsTheToken() {
        DatabaseManager db = new DatabaseManager(app());
        db.open();
        assertNotEquals(-1, db.insertOpener("7", "1", "Ana", "Rojas", "ana@llave.test", "clave", "", "tok", T, T));
        // A second opener with the same mail is refused with -1, and checkLogin matches the mail
        // case-sensitively.
        assertEquals(-1, db.insertOpener("8", "1", "Otra", "Vera", "ana@llave.test", "x", "", "t2", T, T));
        assertTrue(db.checkLogin("ana@llave.test", "clave"));
        assertFalse(db.checkLogin("ANA@llave.test", "clave"));
        // Being logged in follows the saved token: once updateToken stores "", isUserLoggedIn
        // turns false.
        assertTrue(db.isUserLoggedIn());
        assertEquals("tok", db.getSavedToken());

        // A null surname is stored as null, one row changes, and the new password then passes
        // checkLogin.
        assertEquals(1, db.updateUser("ana@llave.test", "Ana María", null, "nueva", "", T));
        try (Cursor user = db.getUserById("7")) {
            user.moveToFirst();
            assertEquals("Ana María", user.getString(user.getColumnIndexOrThrow("nombres")));
            assertNull(user.getString(user.getColumnIndexOrThrow("apellidos")));
        }
        assertTrue(db.checkLogin("ana@llave.test", "nueva"));
        assertEquals(1, db.updateToken("ana@llave.test", ""));
        assertFalse(db.isUserLoggedIn());
        assertEquals("", db.getSavedToken());
        assertEquals(1, db.deleteUser("ana@llave.test"));
        assertEquals(0, db.getOpenersCount());
        db.close();
    }

    @Test
    public void anUpgradeFromVersion2KeepsOpenersAndRebuildsTheEventTable() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("llave_digital.db"), null);
        // The old schema has the same openers columns plus two coordinate tables.
        // coordenadas_match holds one row with mac AA.
        old.execSQL("CREATE TABLE openers (id TEXT PRIMARY KEY, id_administrador TEXT, nombres TEXT, apellidos TEXT,"
                + " mail TEXT UNIQUE, pass TEXT, temp TEXT DEFAULT '', token TEXT, created_at TEXT, updated_at TEXT)");
        old.execSQL("INSERT INTO openers (id, mail, token) VALUES ('7', 'ana@llave.test', 'tok')");
        old.execSQL("CREATE TABLE coordenadas_bruto (id INTEGER PRIMARY KEY, mac TEXT)");
        old.execSQL("CREATE TABLE coordenadas_match (id INTEGER PRIMARY KEY, mac TEXT)");
        old.execSQL("INSERT INTO coordenadas_match (mac) VALUES ('AA')");
        // Version 2 makes the manager's open run the upgrade.
        old.setVersion(2);
        old.close();

        DatabaseManager db = new DatabaseManager(app());
        db.open();
        // The token survives the upgrade, but the old match row does not: the count is 0, yet new
        // events insert and count as pending.
        assertEquals("tok", db.getSavedToken());
        assertEquals(0, db.getTotalCount());
        assertNotEquals(-1, db.insertEvento("AA", 1, 2, T, "open", "ABIERTA", "{}"));
        assertEquals(1, db.getPendientesCount());
        db.close();
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app().getDatabasePath("llave_digital.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Of the three names, exactly two come back. Sorted, coordenadas_bruto would come first,
        // so idx_match_enviado being first means the old table is gone and both indexes exist.
        try (Cursor tables = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE name IN"
                + " ('coordenadas_bruto', 'idx_match_enviado', 'idx_match_mac') ORDER BY name", null)) {
            assertEquals(2, tables.getCount());
            tables.moveToFirst();
            assertEquals("idx_match_enviado", tables.getString(0));
        }
        assertEquals(3, upgraded.getVersion());
        upgraded.close();
    }
}
