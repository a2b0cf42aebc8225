/*
 * Moves the database from schema 37 to 38 with one update: every api_endpoints row gets updated_at
 * 0 and '/universal' appended to consumer_kit_store_service, so 'x' becomes 'x/universal', while a
 * null value stays null.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_37_38 extends Migration {

    public Migration_37_38() {
        super(37, 38);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0, consumer_kit_store_service = consumer_kit_store_service || '/universal'");
    }
}
