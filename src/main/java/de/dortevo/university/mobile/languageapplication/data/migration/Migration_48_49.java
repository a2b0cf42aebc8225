/*
 * Upgrades schema 48 to 49 by adding slideshow_content_url and slideshow_zipped_content_url to
 * api_endpoints and zeroing updated_at.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_48_49 extends Migration {

    public Migration_48_49() {
        super(48, 49);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'slideshow_content_url' " +
                "TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'slideshow_zipped_content_url' TEXT");
        // The reset runs after both ADD COLUMN statements, so every row that now carries the two
        // NULL columns is also marked with timestamp 0.
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
