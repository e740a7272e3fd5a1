/*
 * Tests how DatabaseHelper creates and upgrades the app's SQLite database under Robolectric, and
 * how the DBVersion8 and DBVersion9 migrations roll back with down(). setUp deletes the database
 * file, so getWritableDatabase either builds a new schema or upgrades a file the case wrote at an
 * older version and marked with setVersion. The private names helper reads one column of every row
 * of a query into a list of strings, so table names, column names and row values can all be
 * checked with plain list asserts.
 */
package org.quaravia.pfff.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.pfff.TestSupport;
import org.quaravia.pfff.data.migration.DBVersion8;
import org.quaravia.pfff.data.migration.DBVersion9;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The application opened the database already; each case here starts from none.
        TestSupport.resetApp();
        context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    @Test
    public void freshInstallGetsTheSchemaOfVersions8And9() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

        // A fresh install must end at version 9, the same version an upgrade from 8 reaches.
        assertEquals(9, db.getVersion());
        List<String> tables = names(db, "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name");
        assertTrue(tables.containsAll(java.util.Arrays.asList(
                "country", "country_languages", "factsheet", "factsheet_indexing", "indexing_term", "languages")));
        assertFalse(tables.contains("country_temp"));
        List<String> countryColumns = names(db, "PRAGMA table_info(country)", 1);
        assertTrue(countryColumns.contains("is_updating"));
        assertTrue(countryColumns.contains("labelJSON"));
    }

    @Test
    public void upgradeFrom8KeepsRowsAndDownRollsBack() {
        // The file is opened directly rather than through DatabaseHelper, so no helper code runs;
        // DBVersion8.up builds the version-8 schema on it, and setVersion(8) makes the next helper
        // open treat the file as version 8.
        SQLiteDatabase v8 = context.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        DBVersion8 version8 = new DBVersion8();
        version8.setDatabase(v8);
        version8.up();
        v8.execSQL("INSERT INTO country (name, country_code, enabled) VALUES ('Kenya', 'KE', 1)");
        v8.setVersion(8);
        // Closed so that the helper's open below reads the stored version 8 and runs the upgrade
        // to 9.
        v8.close();

        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(9, db.getVersion());
        // get(0) throws if the Kenya row did not survive the upgrade, which also fails the case.
        assertEquals("Kenya", names(db, "SELECT name FROM country WHERE country_code = 'KE' AND enabled = 1").get(0));
        assertTrue(names(db, "PRAGMA table_info(country)", 1).contains("labelJSON"));

        DBVersion9 version9 = new DBVersion9();
        version9.setDatabase(db);
        version9.down();
        assertFalse(names(db, "PRAGMA table_info(country)", 1).contains("labelJSON"));
        assertEquals("Kenya", names(db, "SELECT name FROM country WHERE country_code = 'KE'").get(0));

        version8.setDatabase(db);
        version8.down();
        // After both downs the country table itself is expected to be gone.
        assertEquals(0, names(db, "SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'country'").size());
    }

    @Test
    public void upgradeFrom7AndRollbackKeepRowIdsThatRowsReferTo() {
        SQLiteDatabase v7 = context.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        // The version-7 schema is written by hand and has no id column, so factsheet.country_id
        // refers to SQLite's implicit rowid of country.
        v7.execSQL("CREATE TABLE country (name VARCHAR, enabled INTEGER, browsable INTEGER, country_code VARCHAR,"
                + " factsheet_image_base_url VARCHAR, institution_image_base_url VARCHAR, published VARCHAR,"
                + " last_updated VARCHAR, last_md5_hash VARCHAR, json VARCHAR)");
        v7.execSQL("CREATE TABLE factsheet (country_id INTEGER, language_id INTEGER NOT NULL, pan INTEGER,"
                + " title VARCHAR, published VARCHAR, last_updated VARCHAR, json VARCHAR)");
        v7.execSQL("INSERT INTO country (name, country_code) VALUES ('Ghana', 'GH'), ('Kenya', 'KE')");
        // A deleted pack leaves a gap in the row ids.
        v7.execSQL("DELETE FROM country WHERE country_code = 'GH'");
        // Ghana got rowid 1 and Kenya rowid 2, and after the delete Kenya keeps 2, so country_id 2
        // points at Kenya; if a migration gave the copied rows fresh ids, Kenya would get 1 and
        // the join would return an empty list.
        v7.execSQL("INSERT INTO factsheet (country_id, language_id, title) VALUES (2, 18, 'Maize lethal necrosis')");
        v7.setVersion(7);
        v7.close();

        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // _rowid_ is SQLite's alias for the implicit rowid that country_id holds.
        String join = "SELECT country.name FROM factsheet JOIN country ON country._rowid_ = factsheet.country_id";
        assertEquals("[Kenya]", names(db, join).toString());

        DBVersion9 version9 = new DBVersion9();
        version9.setDatabase(db);
        version9.down();
        assertEquals("[Kenya]", names(db, join).toString());
    }

    @Test
    public void missingMigrationsAreSkippedUnlessAlerted() {
        DatabaseHelper helper = new DatabaseHelper(context);
        // With the flag off, the same open of a new file succeeds, as in
        // freshInstallGetsTheSchemaOfVersions8And9; with it on, the open is expected to throw
        // IllegalStateException.
        helper.setAlertOnMissingMigrations(true);
        try {
            helper.getWritableDatabase();
            fail("versions 1 to 7 have no migration");
        } catch (IllegalStateException expected) {
            // expected
        }
    }

    private static List<String> names(SQLiteDatabase db, String sql) {
        return names(db, sql, 0);
    }

    /**
     * Returns an empty list when the query has no rows; column must be a valid index in the
     * result, and try-with-resources closes the cursor even if getString throws.
     */
    private static List<String> names(SQLiteDatabase db, String sql, int column) {
        List<String> result = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                result.add(c.getString(column));
            }
        }
        return result;
    }
}
