/*
 * Upgrades schema 39 to 40 by adding a nullable preview_image_id to content_units and an assets
 * column to api_endpoints, zeroing updated_at in chapters and api_endpoints, and creating the
 * assets table.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_39_40 extends Migration {

    public Migration_39_40() {
        super(39, 40);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'content_units' ADD COLUMN 'preview_image_id' INTEGER");
        // Every chapter row gets updated_at 0, the oldest possible value, in the same step that
        // adds the content_units column.
        database.execSQL("UPDATE chapters SET updated_at = 0");

        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'assets' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");

        database.execSQL("CREATE TABLE 'assets' ('id' INTEGER NOT NULL, 'type' TEXT, " +
                "'title' TEXT, 'size' INTEGER NOT" +
                " NULL, 'content_url' TEXT, 'updated_at' INTEGER, PRIMARY KEY('id'))");
    }

}
