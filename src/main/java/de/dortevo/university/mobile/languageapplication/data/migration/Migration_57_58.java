/*
 * Room migration from schema 57 to 58 that creates the spot_server_configuration and
 * spot_client_configuration tables. Only the server table is seeded, with one row, so the client
 * table starts empty.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_57_58 extends Migration {

    public Migration_57_58() {
        super(57, 58);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE 'spot_server_configuration'(" +
                "'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "'features' TEXT, " +
                "'options' TEXT" +
                ")");
        // Seeds row 1 with an explicit id, so AUTOINCREMENT gives any later row an id above 1.
        database.execSQL("INSERT INTO 'spot_server_configuration'('id', 'features', 'options') " +
                "VALUES (1, 'noAnonymousUsers', null)");
        database.execSQL("CREATE TABLE 'spot_client_configuration'(" +
                "'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "'ip' TEXT, " +
                "'features' TEXT, " +
                "'options' TEXT" +
                ")");
    }
}
