/*
 * Room migration from schema 74 to 75 in three parts. It creates an empty release_notes table. It
 * adds a hidden flag to avatar_offline_bundle_items and sets installed to 0 on every
 * avatar_offline_bundles row. It then rebuilds creation_batch_users by rename, create, copy and
 * drop, copying only id, creation_batch_id, user_id and qr_code, so the animal column and its
 * values are left behind.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_74_75 extends Migration {

    public Migration_74_75() {
        super(74, 75);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE 'release_notes'(" +
                "'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "'version' TEXT, " +
                "'page' INTEGER NOT NULL, " +
                "'valid_until' INTEGER, " +
                "'title' TEXT, " +
                "'description' TEXT, " +
                "'image_resource' TEXT, " +
                "'read' INTEGER NOT NULL" +
                ")");
        database.execSQL("ALTER TABLE 'avatar_offline_bundle_items' ADD COLUMN 'hidden' INTEGER NOT NULL DEFAULT 0");
        database.execSQL("UPDATE 'avatar_offline_bundles' SET installed = 0");
        // Foreign-key enforcement is switched off around the rebuild and switched back on at the
        // end, after creation_batch_users_tmp has been dropped.
        database.execSQL("PRAGMA foreign_keys = OFF");
        // IF EXISTS lets these steps run whether or not the index names are present. Dropping them
        // before the rename frees the names, so they can be created again on the new table.
        database.execSQL("DROP INDEX IF EXISTS 'index_creation_batch_creation_batch_id'");
        database.execSQL("DROP INDEX IF EXISTS 'index_creation_batch_user_id'");
        database.execSQL("ALTER TABLE 'creation_batch_users' RENAME TO 'creation_batch_users_tmp'");
        database.execSQL("CREATE TABLE 'creation_batch_users'(" +
                "'id' INTEGER NOT NULL, " +
                "'creation_batch_id' INTEGER NOT NULL, " +
                "'user_id' TEXT NOT NULL, " +
                "'qr_code' TEXT, " +
                "PRIMARY KEY('id'), " +
                "FOREIGN KEY('creation_batch_id') REFERENCES 'creation_batches'('id') ON UPDATE NO ACTION ON DELETE CASCADE, " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")");
        database.execSQL("CREATE INDEX 'index_creation_batch_user_id' ON 'creation_batch_users'('user_id')");
        database.execSQL("CREATE INDEX 'index_creation_batch_creation_batch_id' ON 'creation_batch_users'('creation_batch_id')");
        database.execSQL("INSERT INTO 'creation_batch_users'('id', 'creation_batch_id', 'user_id', 'qr_code') " +
                "SELECT `id`, `creation_batch_id`, `user_id`, `qr_code` FROM 'creation_batch_users_tmp'");
        database.execSQL("DROP TABLE 'creation_batch_users_tmp'");
        database.execSQL("PRAGMA foreign_keys = ON");
    }
}
