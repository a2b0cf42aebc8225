/*
 * Room migration from schema 67 to 68 that adds a nullable qr_code TEXT column to
 * creation_batch_users. Existing rows get NULL.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_67_68 extends Migration {

    public Migration_67_68() {
        super(67, 68);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'creation_batch_users' ADD COLUMN 'qr_code' TEXT");
    }
}
