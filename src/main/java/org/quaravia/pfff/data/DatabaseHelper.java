/*
 * Builds or upgrades the schema along one path: creation and upgrade both hand a version range to
 * migrate. migrate loads each step's migration class by name through reflection and runs it on the
 * open database. A fresh install replays every step from 1, so the migration classes together
 * define the whole schema.
 */
package org.quaravia.pfff.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.b50.migrations.AbstractMigration;

/**
 * Opens the app's database and brings its schema up to DATABASE_VERSION by running
 * data.migration.DBVersionN.up() for each version N after the one on disk.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "pfff.db";
    public static final int DATABASE_VERSION = 9;
    private static final String MIGRATION_CLASS_PREFIX = "org.quaravia.pfff.data.migration.DBVersion";

    private boolean alertOnMissingMigrations = false;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * When set, a version without a migration class throws instead of being skipped.
     */
    public void setAlertOnMissingMigrations(boolean alertOnMissingMigrations) {
        this.alertOnMissingMigrations = alertOnMissingMigrations;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        migrate(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db, oldVersion, newVersion);
    }

    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in ascending order, one per version; going from 7 to 9 loads DBVersion8 and
        // then DBVersion9. A missing class is skipped silently unless alertOnMissingMigrations is
        // set, and a class that can't be built always aborts the upgrade.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            AbstractMigration migration;
            try {
                migration = (AbstractMigration) Class.forName(MIGRATION_CLASS_PREFIX + version).newInstance();
            } catch (ClassNotFoundException e) {
                if (alertOnMissingMigrations) {
                    throw new IllegalStateException("No migration for database version " + version, e);
                }
                continue;
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            migration.setDatabase(db);
            migration.up();
        }
    }

    /**
     * Empties every table of the app.
     */
    public void wipeAll() {
        SQLiteDatabase db = getWritableDatabase();
        // Reads the table list from sqlite_master, leaving out Android's locale table and
        // sqlite_sequence, so autoincrement counters keep counting after a wipe; table names are
        // bracket-quoted in the DELETE.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        try {
            while (c.moveToNext()) {
                db.execSQL("DELETE FROM [" + c.getString(0) + "]");
            }
        } finally {
            c.close();
        }
    }
}
