/*
 * Upgrades schema 43 to 44. It adds score_history to api_endpoints and zeroes updated_at there. It
 * then drops and recreates user_avatar_bodies, user_avatar_items_purchased and
 * user_avatar_items_dressed with the same columns and keys, keeping only the foreign key to users.
 * Finally it adds a note column to user_logs. Rows in the three recreated tables are not copied,
 * so those tables are empty afterwards.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_43_44 extends Migration {

    public Migration_43_44() {
        super(43, 44);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'score_history' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");

        // All six indexes are removed before their tables, and the same names are created again
        // below for the new tables.
        database.execSQL("DROP INDEX 'index_user_avatar_bodies_user_id'");
        database.execSQL("DROP INDEX 'index_user_avatar_bodies_body_id'");

        database.execSQL("DROP INDEX 'index_user_avatar_items_purchased_user_id'");
        database.execSQL("DROP INDEX 'index_user_avatar_items_purchased_item_id'");

        database.execSQL("DROP INDEX 'index_user_avatar_items_dressed_user_id'");
        database.execSQL("DROP INDEX 'index_user_avatar_items_dressed_item_id'");

        // No foreign key links these three tables to each other, so the order in which they are
        // dropped does not matter.
        database.execSQL("DROP TABLE 'user_avatar_bodies'");
        database.execSQL("DROP TABLE 'user_avatar_items_purchased'");
        database.execSQL("DROP TABLE 'user_avatar_items_dressed'");

        // body_id no longer references avatar_offline_bundle_bodies, so a body id can be stored
        // without a matching body row, and deleting a body leaves these rows in place.
        database.execSQL("CREATE TABLE 'user_avatar_bodies'('user_id' TEXT NOT NULL," +
                " 'body_id' INTEGER NOT NULL," +
                " 'representation_id' INTEGER NOT NULL, PRIMARY KEY('user_id', 'body_id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION " +
                "ON " +
                "DELETE CASCADE " +
                ")");
        database.execSQL("CREATE INDEX 'index_user_avatar_bodies_user_id' ON 'user_avatar_bodies'('user_id')");
        database.execSQL("CREATE INDEX 'index_user_avatar_bodies_body_id' ON 'user_avatar_bodies'('body_id')");

        // item_id here, and in the dressed table below, likewise loses its link to
        // avatar_offline_bundle_items and keeps only the users cascade.
        database.execSQL("CREATE TABLE 'user_avatar_items_purchased'('user_id' TEXT NOT NULL," +
                " 'item_id' INTEGER" +
                " NOT NULL, PRIMARY KEY('user_id', 'item_id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION " +
                "ON " +
                "DELETE CASCADE " +
                ")");
        database.execSQL("CREATE INDEX 'index_user_avatar_items_purchased_user_id' ON 'user_avatar_items_purchased'('user_id')");
        database.execSQL("CREATE INDEX 'index_user_avatar_items_purchased_item_id' ON 'user_avatar_items_purchased'('item_id')");

        database.execSQL("CREATE TABLE 'user_avatar_items_dressed'('user_id' TEXT NOT NULL," +
                " 'item_id' INTEGER" +
                " NOT NULL, PRIMARY KEY('user_id', 'item_id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION " +
                "ON " +
                "DELETE CASCADE " +
                ")");
        database.execSQL("CREATE INDEX 'index_user_avatar_items_dressed_user_id' ON 'user_avatar_items_dressed'('user_id')");
        database.execSQL("CREATE INDEX 'index_user_avatar_items_dressed_item_id' ON 'user_avatar_items_dressed'('item_id')");

        // Existing log rows get NULL in note.
        database.execSQL("ALTER TABLE 'user_logs' ADD COLUMN 'note' TEXT");
    }
}
