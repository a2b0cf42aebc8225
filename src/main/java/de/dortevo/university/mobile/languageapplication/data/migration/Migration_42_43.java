/*
 * Upgrades schema 42 to 43 by adding slideshow_types to api_endpoints, zeroing updated_at there,
 * and creating a slideshow_types table indexed on its key.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_42_43 extends Migration {

    public Migration_42_43() {
        super(42, 43);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'slideshow_types' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");

        // slideshow_id is the primary key, so each slideshow has at most one type.
        database.execSQL("CREATE TABLE 'slideshow_types'('slideshow_id' INTEGER NOT NULL," +
                " 'type' TEXT, PRIMARY KEY('slideshow_id'))");

        database.execSQL("CREATE INDEX 'index_slideshow_types_slideshow_id' ON 'slideshow_types'('slideshow_id')");
    }
}
