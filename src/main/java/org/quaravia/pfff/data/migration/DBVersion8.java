/*
 * Rebuilds the six content tables so that country gains an is_updating integer column that
 * defaults to 0, while keeping existing rows. up() routes every table's rows through a parallel
 * set of _temp tables. The rows go out to the temp tables, and the real tables are dropped and
 * recreated from the single schema in createTables. The rows then come back through copyData with
 * its direction flipped, and the temp tables are dropped. down() drops all six tables outright, so
 * no rows survive a rollback.
 */
package org.quaravia.pfff.data.migration;

import com.b50.migrations.AbstractMigration;

/**
 * Adds is_updating column to Country table.
 */
public class DBVersion8 extends AbstractMigration {
    @Override
    public void up() {
        copyOldDataToNewTables(); // also removes old tables
    }

    @Override
    public void down() {
        // Dropping a table also drops its indices, so after these six statements nothing of this
        // version's schema or rows is left.
        execSQL("DROP TABLE languages");
        execSQL("DROP TABLE country_languages");
        execSQL("DROP TABLE factsheet_indexing");
        execSQL("DROP TABLE indexing_term");
        execSQL("DROP TABLE factsheet");
        execSQL("DROP TABLE country");
    }

    /**
     * Copies the tables into temporary tables, recreates the tables, copies the data back and drops the temporary tables.
     */
    public void copyOldDataToNewTables() {
        // The temp tables are made with plain CREATE TABLE, so a _temp table left from an
        // interrupted earlier run makes this first step fail before any rows move.
        createTemporaryTables();
        // IF NOT EXISTS leaves existing tables as they are but creates any missing ones empty, so
        // every SELECT in the following copy has a source table.
        createTables(true);
        copyData(true);

        // Only after the old definitions and their indices are gone can createTables(false) build
        // country with its is_updating column.
        dropAndRecreateTables();
        copyData(false);

        // Temp tables are dropped last, after the copy back, because until then they hold the only
        // copy of the rows.
        dropTemporaryTables();
    }

    /**
     * Generates the new tables.
     * @param checkIfExists if true, IF NOT EXISTS will be used; otherwise the tables are created unconditionally.
     */
    private void createTables(boolean checkIfExists) {
        String ifNotExistsStatement = "IF NOT EXISTS";
        // With checkIfExists true this yields CREATE TABLE IF NOT EXISTS [country] (...); with
        // false the empty string leaves CREATE TABLE  [country] (...), whose extra space SQLite
        // ignores.
        execSQL(new StringBuilder().append("CREATE TABLE ").append(checkIfExists ? ifNotExistsStatement : "")
                .append(" [country] ([name] VARCHAR COLLATE NOCASE, [enabled] INTEGER DEFAULT 0, [browsable] INTEGER DEFAULT 0, [country_code] VARCHAR COLLATE NOCASE, [factsheet_image_base_url] VARCHAR COLLATE NOCASE, [institution_image_base_url] VARCHAR COLLATE NOCASE, [published] VARCHAR COLLATE NOCASE, [last_updated] VARCHAR COLLATE NOCASE, [last_md5_hash] VARCHAR COLLATE NOCASE, [json] VARCHAR, [is_updating] INTEGER DEFAULT 0)").toString());
        // Square brackets let index names contain colons, and IF NOT EXISTS lands after INDEX as
        // SQLite requires.
        execSQL(new StringBuilder().append("CREATE INDEX ").append(checkIfExists ? ifNotExistsStatement : "").append(" [country:browsable] ON [country] ([browsable])").toString());

        execSQL(new StringBuilder().append("CREATE TABLE ").append(checkIfExists ? ifNotExistsStatement : "").append(" [factsheet] ([country_id] INTEGER, [language_id] INTEGER NOT NULL, [pan] INTEGER DEFAULT 0, [title] VARCHAR COLLATE NOCASE, [published] VARCHAR COLLATE NOCASE, [last_updated] VARCHAR COLLATE NOCASE, [json] VARCHAR)").toString());
        execSQL(new StringBuilder().append("CREATE INDEX ").append(checkIfExists ? ifNotExistsStatement : "").append(" [factsheet:country_id:language_id] ON [factsheet] ([country_id], [language_id])").toString());

        execSQL(new StringBuilder().append("CREATE TABLE ").append(checkIfExists ? ifNotExistsStatement : "").append(" [indexing_term] ([term_category] VARCHAR COLLATE NOCASE, [term] VARCHAR COLLATE NOCASE, [language] VARCHAR COLLATE NOCASE)").toString());
        execSQL(new StringBuilder().append("CREATE INDEX ").append(checkIfExists ? ifNotExistsStatement : "").append(" [indexing_term:term_category:term] ON [indexing_term] ([term_category], [term])").toString());

        // The composite primary key rejects a repeated (factsheet_id, indexing_term_id) pair, so
        // copyData fails if the source holds duplicates.
        execSQL(new StringBuilder().append("CREATE TABLE ").append(checkIfExists ? ifNotExistsStatement : "").append(" [factsheet_indexing]  ([factsheet_id] INTEGER, [indexing_term_id] INTEGER, PRIMARY KEY(factsheet_id, indexing_term_id))").toString());
        execSQL(new StringBuilder().append("CREATE INDEX ").append(checkIfExists ? ifNotExistsStatement : "").append(" [factsheet_indexing:factsheet_id] ON [factsheet_indexing] ([factsheet_id])").toString());

        execSQL(new StringBuilder().append("CREATE TABLE ").append(checkIfExists ? ifNotExistsStatement : "").append(" [country_languages] ([country_id] INTEGER NOT NULL, [language_id] INTEGER NOT NULL, [enabled] INTEGER NOT NULL)").toString());
        // Because the index is unique, any two rows sharing country_id and language_id make an
        // insert fail, including during the copy back.
        execSQL(new StringBuilder().append("CREATE UNIQUE INDEX ").append(checkIfExists ? ifNotExistsStatement : "").append(" [country_languages:country_id:language_id] ON [country_languages] ([country_id], [language_id])").toString());

        execSQL(new StringBuilder().append("CREATE TABLE ").append(checkIfExists ? ifNotExistsStatement : "").append(" [languages]  ([language_id] INTEGER NOT NULL, [name] VARCHAR NOT NULL)").toString());
        execSQL(new StringBuilder().append("CREATE UNIQUE INDEX ").append(checkIfExists ? ifNotExistsStatement : "").append(" [languages:language_id:name] ON [languages] ([language_id], [name])").toString());
    }

    /**
     * Drops the six tables together with their indices, then rebuilds them empty. IF EXISTS lets
     * this run when some tables are absent, and every row is lost unless it was copied out first.
     */
    public void dropAndRecreateTables() {
        execSQL("DROP TABLE IF EXISTS country");
        execSQL("DROP TABLE IF EXISTS factsheet");
        execSQL("DROP TABLE IF EXISTS indexing_term");
        execSQL("DROP TABLE IF EXISTS factsheet_indexing");
        execSQL("DROP TABLE IF EXISTS country_languages");
        execSQL("DROP TABLE IF EXISTS languages");
        // Unconditional creation is correct here because every table and index was just dropped.
        createTables(false);
    }

    /**
     * IF EXISTS lets this succeed even when some temp tables were never created.
     */
    private void dropTemporaryTables() {
        execSQL("DROP TABLE IF EXISTS country_temp");
        execSQL("DROP TABLE IF EXISTS factsheet_temp");
        execSQL("DROP TABLE IF EXISTS indexing_term_temp");
        execSQL("DROP TABLE IF EXISTS factsheet_indexing_temp");
        execSQL("DROP TABLE IF EXISTS country_languages_temp");
        execSQL("DROP TABLE IF EXISTS languages_temp");
    }

    /**
     * Columns match createTables exactly, including is_updating on country_temp, but no indices
     * are built because these tables only hold rows between the two copies.
     */
    private void createTemporaryTables() {
        execSQL("CREATE TABLE [country_temp] ([name] VARCHAR COLLATE NOCASE, [enabled] INTEGER DEFAULT 0, [browsable] INTEGER DEFAULT 0, [country_code] VARCHAR COLLATE NOCASE, [factsheet_image_base_url] VARCHAR COLLATE NOCASE, [institution_image_base_url] VARCHAR COLLATE NOCASE, [published] VARCHAR COLLATE NOCASE, [last_updated] VARCHAR COLLATE NOCASE, [last_md5_hash] VARCHAR COLLATE NOCASE, [json] VARCHAR, [is_updating] INTEGER DEFAULT 0)");
        execSQL("CREATE TABLE [factsheet_temp] ([country_id] INTEGER, [language_id] INTEGER NOT NULL, [pan] INTEGER DEFAULT 0, [title] VARCHAR COLLATE NOCASE, [published] VARCHAR COLLATE NOCASE, [last_updated] VARCHAR COLLATE NOCASE, [json] VARCHAR)");
        execSQL("CREATE TABLE [indexing_term_temp] ([term_category] VARCHAR COLLATE NOCASE, [term] VARCHAR COLLATE NOCASE, [language] VARCHAR COLLATE NOCASE)");
        execSQL("CREATE TABLE [factsheet_indexing_temp]  ([factsheet_id] INTEGER, [indexing_term_id] INTEGER, PRIMARY KEY(factsheet_id, indexing_term_id))");
        execSQL("CREATE TABLE [country_languages_temp] ([country_id] INTEGER NOT NULL, [language_id] INTEGER NOT NULL, [enabled] INTEGER NOT NULL)");
        execSQL("CREATE TABLE [languages_temp] ([language_id] INTEGER NOT NULL, [name] VARCHAR NOT NULL)");
    }

    /**
     * Copies data between temporary and original tables.
     * @param toTemp if true, copy to temp tables; otherwise copy from the temp tables back to the real tables.
     */
    private void copyData(boolean toTemp) {
        // fromTemp is the opposite of toTemp, so each statement reads from the side it does not
        // write to. With toTemp true the first becomes INSERT INTO [country_temp] ... from
        // [country]; with false it becomes INSERT INTO [country] ... from [country_temp].
        boolean fromTemp = !toTemp;
        // is_updating is always written as 0 instead of copied, because the source country table
        // may not have that column yet. Row ids are copied, as other tables refer to them.
        execSQL(new StringBuilder().append("INSERT INTO [country").append(toTemp ? "_temp" : "").append("] ([rowid], [name], [enabled], [browsable], [country_code], [factsheet_image_base_url], [institution_image_base_url], [published], [last_updated], [last_md5_hash], [json], [is_updating]) select [rowid], [name], [enabled], [browsable], [country_code], [factsheet_image_base_url], [institution_image_base_url], [published], [last_updated], [last_md5_hash], [json], 0 as is_updating from [country").append(fromTemp ? "_temp" : "").append("]").toString());
        // factsheet and indexing_term carry their rowid across just as country does.
        execSQL(new StringBuilder().append("INSERT INTO [factsheet").append(toTemp ? "_temp" : "").append("] ([rowid], [country_id], [language_id], [pan], [title], [published], [last_updated], [json]) select [rowid], [country_id], [language_id], [pan], [title], [published], [last_updated], [json] from [factsheet").append(fromTemp ? "_temp" : "").append("]").toString());
        execSQL(new StringBuilder().append("INSERT INTO [indexing_term").append(toTemp ? "_temp" : "").append("] ([rowid], [term_category], [term], [language]) select [rowid], [term_category], [term], [language] from [indexing_term").append(fromTemp ? "_temp" : "").append("]").toString());
        // This and the next two tables copy only their named columns, so each insert assigns their
        // rowids afresh.
        execSQL(new StringBuilder().append("INSERT INTO [factsheet_indexing").append(toTemp ? "_temp" : "").append("] ([factsheet_id], [indexing_term_id]) select [factsheet_id], [indexing_term_id] from [factsheet_indexing").append(fromTemp ? "_temp" : "").append("]").toString());
        execSQL(new StringBuilder().append("INSERT INTO [country_languages").append(toTemp ? "_temp" : "").append("] ([country_id], [language_id], [enabled]) select [country_id], [language_id], [enabled] from [country_languages").append(fromTemp ? "_temp" : "").append("]").toString());
        execSQL(new StringBuilder().append("INSERT INTO [languages").append(toTemp ? "_temp" : "").append("] ([language_id], [name]) select [language_id], [name] from [languages").append(fromTemp ? "_temp" : "").append("]").toString());
    }
}
