package com.app.llavedigital.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clase para gestionar la base de datos SQLite
 * Proporciona métodos CRUD (Create, Read, Update, Delete) para las tablas openers y coordenadas_match
 */
public class DatabaseManager {

    /**
     * database is only assigned by open(). Every method that uses this field directly throws
     * NullPointerException if open() has not been called. getTotalCount and getPendientesCount go
     * through the helper and work without it.
     */
    private DataBaseHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Constructor
     * @param context Contexto de la aplicación
     */
    public DatabaseManager(Context context) {
        dbHelper = new DataBaseHelper(context);
    }

    /**
     * Abre la conexión con la base de datos
     */
    public void open() {
        // The first call creates or upgrades the file, so onCreate and onUpgrade run here and may
        // do disk work on the calling thread.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Cierra la conexión con la base de datos
     */
    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        // The helper is closed as well, so a later open() reopens through the same helper.
        dbHelper.close();
    }

    /**
     * Obtiene una base de datos legible
     * @return SQLiteDatabase en modo lectura
     */
    private SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    /**
     * Obtiene una base de datos escribible
     * @return SQLiteDatabase en modo escritura
     */
    private SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    // ===== OPERACIONES CRUD PARA OPENERS =====

    /**
     * Inserta un nuevo opener en la base de datos
     * @param id ID del opener
     * @param idAdministrador ID del administrador
     * @param nombres Nombres del usuario
     * @param apellidos Apellidos del usuario
     * @param mail Email del usuario
     * @param pass Password del usuario
     * @param temp Valor de la columna temp
     * @param token Token de autenticación
     * @param createdAt Fecha de creación
     * @param updatedAt Fecha de actualización
     * @return ID de la fila insertada, o -1 si hubo error
     */
    public long insertOpener(String id, String idAdministrador, String nombres,
                             String apellidos, String mail, String pass,
                             String temp, String token, String createdAt, String updatedAt) {
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.COLUMN_ID, id);
        values.put(DataBaseHelper.COLUMN_ID_ADMINISTRADOR, idAdministrador);
        values.put(DataBaseHelper.COLUMN_NOMBRES, nombres);
        values.put(DataBaseHelper.COLUMN_APELLIDOS, apellidos);
        values.put(DataBaseHelper.COLUMN_MAIL, mail);
        values.put(DataBaseHelper.COLUMN_PASS, pass);
        values.put(DataBaseHelper.COLUMN_TEMP, temp);
        values.put(DataBaseHelper.COLUMN_TOKEN, token);
        values.put(DataBaseHelper.COLUMN_CREATED_AT, createdAt);
        values.put(DataBaseHelper.COLUMN_UPDATED_AT, updatedAt);

        // insert returns -1 instead of throwing on a constraint failure, for example a duplicate
        // id (primary key) or a mail already stored (UNIQUE).
        return database.insert(DataBaseHelper.TABLE_OPENERS, null, values);
    }

    /**
     * Verifica las credenciales de login del usuario
     * @param mail Email del usuario
     * @param pass Contraseña del usuario
     * @return true si las credenciales son válidas, false en caso contrario
     */
    public boolean checkLogin(String mail, String pass) {
        String[] columns = { DataBaseHelper.COLUMN_ID };
        // Both values are compared exactly as stored, with SQLite's default binary collation, so
        // case matters. Any matching row counts as a valid login.
        String selection = DataBaseHelper.COLUMN_MAIL + " = ? AND " +
                          DataBaseHelper.COLUMN_PASS + " = ?";
        String[] selectionArgs = { mail, pass };

        Cursor cursor = database.query(DataBaseHelper.TABLE_OPENERS,
                                       columns,
                                       selection,
                                       selectionArgs,
                                       null,
                                       null,
                                       null);

        boolean isValid = cursor.getCount() > 0;
        cursor.close();
        return isValid;
    }

    /**
     * Obtiene un opener por su email
     * @param mail Email del usuario
     * @return Cursor con los datos del opener, vacío si no existe
     */
    public Cursor getUserByMail(String mail) {
        String selection = DataBaseHelper.COLUMN_MAIL + " = ?";
        String[] selectionArgs = { mail };

        // The caller owns the returned cursor and must close it. Because mail is UNIQUE, it holds
        // at most one row.
        return database.query(DataBaseHelper.TABLE_OPENERS,
                            null,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            null);
    }

    /**
     * Obtiene un opener por su ID
     * @param id ID del opener
     * @return Cursor con los datos del opener, vacío si no existe
     */
    public Cursor getUserById(String id) {
        String selection = DataBaseHelper.COLUMN_ID + " = ?";
        String[] selectionArgs = { id };

        // id is the primary key, so at most one row is returned. The caller closes the cursor.
        return database.query(DataBaseHelper.TABLE_OPENERS,
                            null,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            null);
    }

    /**
     * Actualiza el token de un usuario
     * @param mail Email del usuario
     * @param token Nuevo token
     * @return Número de filas afectadas
     */
    public int updateToken(String mail, String token) {
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.COLUMN_TOKEN, token);

        String whereClause = DataBaseHelper.COLUMN_MAIL + " = ?";
        String[] whereArgs = { mail };

        // Only the token changes. A return of zero means no row has that mail.
        return database.update(DataBaseHelper.TABLE_OPENERS,
                              values,
                              whereClause,
                              whereArgs);
    }

    /**
     * Actualiza los datos de un usuario
     * @param mail Email del usuario
     * @param nombres Nuevos nombres
     * @param apellidos Nuevos apellidos
     * @param pass Nueva contraseña
     * @param temp Nuevo valor de la columna temp
     * @param updatedAt Fecha de actualización
     * @return Número de filas afectadas
     */
    public int updateUser(String mail, String nombres, String apellidos,
                         String pass, String temp, String updatedAt) {
        // All five columns are overwritten. A null argument stores NULL rather than keeping the
        // old value.
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.COLUMN_NOMBRES, nombres);
        values.put(DataBaseHelper.COLUMN_APELLIDOS, apellidos);
        values.put(DataBaseHelper.COLUMN_PASS, pass);
        values.put(DataBaseHelper.COLUMN_TEMP, temp);
        values.put(DataBaseHelper.COLUMN_UPDATED_AT, updatedAt);

        String whereClause = DataBaseHelper.COLUMN_MAIL + " = ?";
        String[] whereArgs = { mail };

        return database.update(DataBaseHelper.TABLE_OPENERS,
                              values,
                              whereClause,
                              whereArgs);
    }

    /**
     * Elimina un opener por su email
     * @param mail Email del usuario
     * @return Número de filas afectadas
     */
    public int deleteUser(String mail) {
        String whereClause = DataBaseHelper.COLUMN_MAIL + " = ?";
        String[] whereArgs = { mail };

        // Because mail is UNIQUE, this removes at most one row.
        return database.delete(DataBaseHelper.TABLE_OPENERS,
                              whereClause,
                              whereArgs);
    }

    /**
     * Elimina todos los usuarios de la base de datos
     */
    public void deleteAllUsers() {
        // Stored tokens go too, so isUserLoggedIn returns false afterwards.
        database.delete(DataBaseHelper.TABLE_OPENERS, null, null);
    }

    /**
     * Verifica si hay algún usuario logueado (con token)
     * @return true si hay un usuario logueado, false en caso contrario
     */
    public boolean isUserLoggedIn() {
        // Any opener row with a non-empty token counts, whichever user it belongs to.
        String query = "SELECT COUNT(*) FROM " + DataBaseHelper.TABLE_OPENERS +
                      " WHERE " + DataBaseHelper.COLUMN_TOKEN + " IS NOT NULL" +
                      " AND " + DataBaseHelper.COLUMN_TOKEN + " != ''";

        Cursor cursor = database.rawQuery(query, null);

        boolean isLoggedIn = false;
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            isLoggedIn = count > 0;
        }

        cursor.close();
        return isLoggedIn;
    }

    /**
     * Obtiene el token guardado del usuario actual
     * @return String con el token, o cadena vacía si no existe
     */
    public String getSavedToken() {
        // If several rows have a token, LIMIT without ORDER BY returns whichever row SQLite yields
        // first.
        String query = "SELECT " + DataBaseHelper.COLUMN_TOKEN + " FROM " +
                      DataBaseHelper.TABLE_OPENERS +
                      " WHERE " + DataBaseHelper.COLUMN_TOKEN + " IS NOT NULL" +
                      " AND " + DataBaseHelper.COLUMN_TOKEN + " != '' LIMIT 1";

        Cursor cursor = database.rawQuery(query, null);

        String token = "";
        if (cursor.moveToFirst()) {
            token = cursor.getString(0);
        }

        cursor.close();
        return token;
    }

    /**
     * Obtiene todos los openers de la base de datos
     * @return Cursor con todos los openers
     */
    public Cursor getAllOpeners() {
        return database.query(DataBaseHelper.TABLE_OPENERS,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);
    }

    /**
     * Cuenta el número total de openers en la base de datos
     * @return Número total de openers
     */
    public int getOpenersCount() {
        String query = "SELECT COUNT(*) FROM " + DataBaseHelper.TABLE_OPENERS;
        Cursor cursor = database.rawQuery(query, null);

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    // ===== OPERACIONES PARA COORDENADAS (participante) =====

    /**
     * Inserta un evento de la mac participante en coordenadas_match
     *
     * @param mac Dirección MAC del participante
     * @param latitud Latitud del evento
     * @param longitud Longitud del evento
     * @param datetime Fecha y hora del evento
     * @param evento Tipo de evento
     * @param estado Estado del participante
     * @param datosBluetooth Datos adicionales de Bluetooth
     * @return ID de la fila insertada, o -1 si hubo error
     */
    public long insertEvento(String mac, double latitud, double longitud,
                              String datetime, String evento, String estado,
                              String datosBluetooth) {
        // New rows start pending with zero attempts. created_at comes from the device clock in
        // local time instead of the UTC CURRENT_TIMESTAMP default. Its yyyy-MM-dd HH:mm:ss form
        // sorts as text in time order, which getPendientesEnviar relies on.
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.COLUMN_MAC, mac);
        values.put(DataBaseHelper.COLUMN_LATITUD, latitud);
        values.put(DataBaseHelper.COLUMN_LONGITUD, longitud);
        values.put(DataBaseHelper.COLUMN_DATETIME, datetime);
        values.put(DataBaseHelper.COLUMN_EVENTO, evento);
        values.put(DataBaseHelper.COLUMN_ESTADO, estado);
        values.put(DataBaseHelper.COLUMN_DATOS_BLUETOOTH, datosBluetooth);
        values.put(DataBaseHelper.COLUMN_ENVIADO, 0);
        values.put(DataBaseHelper.COLUMN_INTENTOS, 0);

        // Agregar timestamp de creación
        values.put(DataBaseHelper.COLUMN_CREATED_AT,
                   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                   .format(new Date()));

        return database.insert(DataBaseHelper.TABLE_COORDENADAS_MATCH, null, values);
    }

    /**
     * Obtiene los eventos pendientes de envío, los más antiguos primero
     * Siempre consulta coordenadas_match (datos filtrados, listos para enviar)
     * @param limite Número máximo de eventos a devolver
     * @return Cursor con los eventos con enviado = 0
     */
    public Cursor getPendientesEnviar(int limite) {
        // limite is an int, so concatenating it cannot change the query's structure. Zero returns
        // no rows, and a negative value means no limit in SQLite. Rows created in the same second
        // come back in no defined order.
        String query = "SELECT * FROM " + DataBaseHelper.TABLE_COORDENADAS_MATCH +
                      " WHERE " + DataBaseHelper.COLUMN_ENVIADO + " = 0" +
                      " ORDER BY " + DataBaseHelper.COLUMN_CREATED_AT + " ASC" +
                      " LIMIT " + limite;

        // The caller owns the cursor and must close it.
        return database.rawQuery(query, null);
    }

    /**
     * Actualiza el estado de envío de un evento de participante
     * @param id ID del registro
     * @param enviado 0 = pendiente, 1 = enviado
     * @param intentos Número de intentos de envío
     * @param fechaEnvio Fecha/hora del último intento (puede ser null)
     * @return Número de filas afectadas
     */
    public int updateMatchEnviado(long id, int enviado, int intentos, String fechaEnvio) {
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.COLUMN_ENVIADO, enviado);
        values.put(DataBaseHelper.COLUMN_INTENTOS, intentos);
        // With a null fechaEnvio the column is left unchanged, so the previous attempt date stays.
        if (fechaEnvio != null) {
            values.put(DataBaseHelper.COLUMN_FECHA_ENVIO, fechaEnvio);
        }

        String whereClause = DataBaseHelper.COLUMN_ID + " = ?";
        // The id is bound as text. The INTEGER affinity of the key column makes SQLite compare it
        // as a number.
        String[] whereArgs = { String.valueOf(id) };

        return database.update(DataBaseHelper.TABLE_COORDENADAS_MATCH,
                               values, whereClause, whereArgs);
    }

    /**
     * Cuenta el total de eventos en coordenadas_match
     * @return Número total de coordenadas
     */
    public int getTotalCount() {
        String query = "SELECT COUNT(*) FROM " + DataBaseHelper.TABLE_COORDENADAS_MATCH;
        // Uses the helper's connection rather than the field, so this works before open(). When a
        // connection is already open, SQLiteOpenHelper returns it.
        Cursor cursor = getReadableDatabase().rawQuery(query, null);

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Cuenta los eventos pendientes de envío en coordenadas_match
     * @return Número de eventos con enviado = 0
     */
    public int getPendientesCount() {
        String query = "SELECT COUNT(*) FROM " + DataBaseHelper.TABLE_COORDENADAS_MATCH +
                      " WHERE " + DataBaseHelper.COLUMN_ENVIADO + " = 0";
        // Same connection handling as getTotalCount.
        Cursor cursor = getReadableDatabase().rawQuery(query, null);

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Obtiene una coordenada de coordenadas_match por su ID
     * @param id ID del registro
     * @return Cursor con los datos, vacío si no existe
     */
    public Cursor getMatchById(long id) {
        String selection = DataBaseHelper.COLUMN_ID + " = ?";
        String[] selectionArgs = { String.valueOf(id) };

        return database.query(DataBaseHelper.TABLE_COORDENADAS_MATCH,
                            null, selection, selectionArgs, null, null, null);
    }
}
