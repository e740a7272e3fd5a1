package org.quaravia.pfff.data.migration;

import com.b50.migrations.AbstractMigration;

/**
 * Adds a labelJSON column to the country table.
 */
public class DBVersion9 extends AbstractMigration {
    @Override
    public void up() {
        // ADD COLUMN fills existing rows with NULL for labelJSON.
        execSQL("ALTER TABLE country ADD COLUMN labelJSON VARCHAR");
    }

    @Override
    public void down() {
        // Removes labelJSON by rebuilding the table: rename it, create country without the column,
        // copy the rows over, then drop the renamed copy.
        execSQL("ALTER TABLE country RENAME TO country_v9");
        execSQL("CREATE TABLE country ([name] VARCHAR COLLATE NOCASE, [enabled] INTEGER DEFAULT 0, [browsable] INTEGER DEFAULT 0, [country_code] VARCHAR COLLATE NOCASE, [factsheet_image_base_url] VARCHAR COLLATE NOCASE, [institution_image_base_url] VARCHAR COLLATE NOCASE, [published] VARCHAR COLLATE NOCASE, [last_updated] VARCHAR COLLATE NOCASE, [last_md5_hash] VARCHAR COLLATE NOCASE, [json] VARCHAR, [is_updating] INTEGER DEFAULT 0)");
        // is_updating is reset to 0 on every row, so any update flags set before the rollback are
        // lost. Row ids are copied, as other tables refer to them.
        execSQL("INSERT INTO country ([rowid], [name], [enabled], [browsable], [country_code], [factsheet_image_base_url], [institution_image_base_url], [published], [last_updated], [last_md5_hash], [json], [is_updating]) select [rowid], [name], [enabled], [browsable], [country_code], [factsheet_image_base_url], [institution_image_base_url], [published], [last_updated], [last_md5_hash], [json], 0 as is_updating from [country_v9]");
        execSQL("DROP TABLE [country_v9]");
        // Renaming the table moves its index along with it, so the index must be recreated on the
        // new table; its name is free again once country_v9 is dropped.
        execSQL("CREATE INDEX [country:browsable] ON [country] ([browsable])");
    }
}
