/*
 * Room migration from schema 68 to 69 that rebuilds consumer_kit_wrapper with a TEXT tag primary
 * key plus version and content_url columns.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_68_69 extends Migration {

    public Migration_68_69() {
        super(68, 69);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // The old rows are dropped rather than copied, so the rebuilt table starts empty.
        database.execSQL("DROP TABLE 'consumer_kit_wrapper'");
        database.execSQL("CREATE TABLE 'consumer_kit_wrapper'(" +
                "'tag' TEXT PRIMARY KEY NOT NULL, " +
                "'version' TEXT, " +
                "'content_url' TEXT" +
                ")");
    }
}
