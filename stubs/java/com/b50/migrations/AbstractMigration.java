package com.b50.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the com.b50.migrations library, which no registry serves: a migration runs its SQL
 * on the database it was handed.
 */
public abstract class AbstractMigration {
    private SQLiteDatabase database;

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    protected void execSQL(String sql) {
        database.execSQL(sql);
    }

    public abstract void up();

    public abstract void down();
}
