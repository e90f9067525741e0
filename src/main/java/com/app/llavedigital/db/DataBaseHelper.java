package com.app.llavedigital.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the schema of llave_digital.db. The column constants are shared by both tables, so
 * COLUMN_ID and COLUMN_CREATED_AT have different types per table: COLUMN_ID is a TEXT key in
 * openers and an autoincrement INTEGER in coordenadas_match.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    // Nombre de la base de datos
    private static final String DATABASE_NAME = "llave_digital.db";

    // Versión de la base de datos
    private static final int DATABASE_VERSION = 3;

    // Nombre de las tablas
    public static final String TABLE_OPENERS = "openers";

    // Columnas de la tabla openers
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ID_ADMINISTRADOR = "id_administrador";
    public static final String COLUMN_NOMBRES = "nombres";
    public static final String COLUMN_APELLIDOS = "apellidos";
    public static final String COLUMN_MAIL = "mail";
    public static final String COLUMN_PASS = "pass";
    public static final String COLUMN_TEMP = "temp";
    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_UPDATED_AT = "updated_at";

    // Tabla de coordenadas match (datos filtrados, listos para enviar)
    public static final String TABLE_COORDENADAS_MATCH = "coordenadas_match";

    // Columnas de coordenadas_match
    public static final String COLUMN_MAC = "mac";
    public static final String COLUMN_LATITUD = "latitud";
    public static final String COLUMN_LONGITUD = "longitud";
    public static final String COLUMN_DATETIME = "datetime";
    public static final String COLUMN_EVENTO = "evento";
    public static final String COLUMN_ESTADO = "estado";
    public static final String COLUMN_DATOS_BLUETOOTH = "datos_bluetooth";
    public static final String COLUMN_ENVIADO = "enviado";
    public static final String COLUMN_INTENTOS = "intentos_envio";
    public static final String COLUMN_FECHA_ENVIO = "fecha_envio";

    // SQL para crear la tabla openers
    private static final String CREATE_TABLE_OPENERS =
            "CREATE TABLE " + TABLE_OPENERS + " (" +
            COLUMN_ID + " TEXT PRIMARY KEY," +
            COLUMN_ID_ADMINISTRADOR + " TEXT," +
            COLUMN_NOMBRES + " TEXT," +
            COLUMN_APELLIDOS + " TEXT," +
            COLUMN_MAIL + " TEXT UNIQUE," +
            COLUMN_PASS + " TEXT," +
            COLUMN_TEMP + " TEXT DEFAULT ''," +
            COLUMN_TOKEN + " TEXT," +
            COLUMN_CREATED_AT + " TEXT," +
            COLUMN_UPDATED_AT + " TEXT" +
            ");";

    // SQL para crear tabla de coordenadas match (datos filtrados)
    private static final String CREATE_TABLE_COORDENADAS_MATCH =
            "CREATE TABLE " + TABLE_COORDENADAS_MATCH + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_MAC + " TEXT NOT NULL," +
            COLUMN_LATITUD + " REAL NOT NULL," +
            COLUMN_LONGITUD + " REAL NOT NULL," +
            COLUMN_DATETIME + " TEXT NOT NULL," +
            COLUMN_EVENTO + " TEXT," +
            COLUMN_ESTADO + " TEXT," +
            COLUMN_DATOS_BLUETOOTH + " TEXT," +
            COLUMN_ENVIADO + " INTEGER DEFAULT 0," +
            COLUMN_INTENTOS + " INTEGER DEFAULT 0," +
            COLUMN_FECHA_ENVIO + " TEXT," +
            COLUMN_CREATED_AT + " TEXT DEFAULT CURRENT_TIMESTAMP" +
            ");";

    // Índices para optimización
    private static final String CREATE_INDEX_MATCH_ENVIADO =
            "CREATE INDEX IF NOT EXISTS idx_match_enviado ON " + TABLE_COORDENADAS_MATCH +
            "(" + COLUMN_ENVIADO + ");";

    private static final String CREATE_INDEX_MATCH_MAC =
            "CREATE INDEX IF NOT EXISTS idx_match_mac ON " + TABLE_COORDENADAS_MATCH +
            "(" + COLUMN_MAC + ");";

    /**
     * Constructor
     * @param context Contexto de la aplicación
     */
    public DataBaseHelper(Context context) {
        // Raising DATABASE_VERSION is what makes SQLiteOpenHelper call onUpgrade on existing
        // installs. A fresh install only runs onCreate.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Se llama cuando la base de datos se crea por primera vez
     * @param db Base de datos SQLite
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Crear tabla openers
        db.execSQL(CREATE_TABLE_OPENERS);

        // Crear tabla coordenadas match (datos filtrados)
        db.execSQL(CREATE_TABLE_COORDENADAS_MATCH);
        // onCreate and the upgrade branch must create the same indexes, so both paths end with the
        // same schema.
        db.execSQL(CREATE_INDEX_MATCH_ENVIADO);
        db.execSQL(CREATE_INDEX_MATCH_MAC);
    }

    /**
     * Se llama cuando la versión de la base de datos cambia
     * @param db Base de datos SQLite
     * @param oldVersion Versión anterior
     * @param newVersion Nueva versión
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any install below version 3 loses every stored coordinate row, because the match table
        // is dropped and rebuilt empty. openers is not touched, so stored users and tokens survive
        // the upgrade.
        if (oldVersion < 3) {
            // Eliminar TODAS las tablas de coordenadas anteriores
            db.execSQL("DROP TABLE IF EXISTS coordenadas_bruto");
            // Recreating the table with the same CREATE statement as onCreate keeps the two paths
            // identical. This branch only runs below version 3, so a later version needs its own
            // branch.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_COORDENADAS_MATCH);

            // Crear solo la tabla de coordenadas match (datos filtrados, listos para enviar)
            db.execSQL(CREATE_TABLE_COORDENADAS_MATCH);
            db.execSQL(CREATE_INDEX_MATCH_ENVIADO);
            db.execSQL(CREATE_INDEX_MATCH_MAC);
        }
    }
}
