/*
 * Upgrades the database from schema 38 to 39 by adding five TEXT columns to api_endpoints, zeroing
 * its updated_at, and creating the avatar bundle catalog tables along with the per-user tables
 * that point into them. Each table is created after the tables its foreign keys name, and each
 * foreign-key column gets its own index. Room compares the resulting schema with its entity
 * definitions after migrate returns. Table names, column types, NOT NULL flags, keys and index
 * names here must therefore match those definitions exactly.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_38_39 extends Migration {
    // Registers this migration for the step from version 38 to 39, which Room runs whenever an
    // upgrade path passes through that step.
    public Migration_38_39() {
        super(38, 39);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // No default is given, so each added column holds NULL in existing rows.
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'avatar_offline_bundle' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'avatar_representation' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'avatar_purchased' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'avatar_purchase' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'avatar_wear' TEXT");
        // Every endpoint row gets updated_at 0, which is older than any real time value it could
        // be compared against.
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");

        // id is a plain INTEGER primary key without AUTOINCREMENT, so ids supplied on insert are
        // kept; installed cannot be NULL while created_at may be.
        database.execSQL("CREATE TABLE 'avatar_offline_bundles' ('id' INTEGER NOT NULL, 'asset_id' INTEGER NOT" +
                " NULL, 'title' TEXT, 'content_url' TEXT, 'installed' INTEGER NOT" +
                " NULL, 'created_at' INTEGER, PRIMARY KEY('id'))");

        // Slots are created before items and body slots because both of those tables reference
        // slot ids.
        database.execSQL("CREATE TABLE 'avatar_offline_bundle_slots' ('id' INTEGER NOT NULL, 'name' TEXT," +
                " 'view_order' INTEGER NOT NULL, 'asset_id' INTEGER NOT NULL, PRIMARY KEY('id'))");

        // ON DELETE CASCADE means that, with SQLite foreign-key enforcement on, deleting a slot
        // also deletes every item in it.
        database.execSQL("CREATE TABLE 'avatar_offline_bundle_items' ('id' INTEGER NOT NULL, 'name' TEXT," +
                " 'price' REAL NOT NULL, 'asset_id' INTEGER NOT NULL," +
                " 'slot_id' INTEGER NOT NULL, 'active' INTEGER NOT NULL, PRIMARY KEY('id'), FOREIGN KEY" +
                "('slot_id') " +
                "REFERENCES 'avatar_offline_bundle_slots'('id') ON UPDATE NO ACTION ON DELETE CASCADE)");
        // SQLite does not index foreign-key columns on its own, so each child column here and
        // below gets an explicit index.
        database.execSQL("CREATE INDEX 'index_avatar_offline_bundle_items_slot_id' ON 'avatar_offline_bundle_items' ('slot_id')");
        // Bodies have no foreign keys and are created before the two join tables that reference
        // them.
        database.execSQL("CREATE TABLE 'avatar_offline_bundle_bodies' ('id' INTEGER NOT NULL, 'name' TEXT," +
                " 'type' TEXT," +
                " 'asset_id' INTEGER NOT" +
                " NULL, 'active' INTEGER NOT NULL, PRIMARY KEY('id'))");

        // Join table between bodies and slots with a surrogate AUTOINCREMENT id and no unique
        // pair, so one body may link to the same slot more than once; removing either side
        // cascades to the link row.
        database.execSQL("CREATE TABLE 'avatar_offline_bundle_body_slots'('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'body_id' INTEGER NOT NULL," +
                " 'slot_id' INTEGER NOT NULL, FOREIGN KEY('body_id') REFERENCES" +
                " 'avatar_offline_bundle_bodies'('id') ON UPDATE NO ACTION ON DELETE CASCADE" +
                ", FOREIGN KEY('slot_id') REFERENCES 'avatar_offline_bundle_slots'('id')" +
                " ON UPDATE NO" +
                " ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX 'index_avatar_offline_bundle_body_slots_body_id' ON 'avatar_offline_bundle_body_slots'('body_id')");
        database.execSQL("CREATE INDEX 'index_avatar_offline_bundle_body_slots_slot_id' ON 'avatar_offline_bundle_body_slots'('slot_id')");

        // Links bodies to items with an asset_id of their own; deleting a slot cascades to its
        // items and from there to these rows.
        database.execSQL("CREATE TABLE 'avatar_offline_bundle_body_items'('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'body_id' INTEGER NOT NULL," +
                " 'item_id' INTEGER NOT NULL," +
                " 'asset_id' INTEGER NOT" +
                " NULL, FOREIGN KEY('body_id') REFERENCES" +
                " 'avatar_offline_bundle_bodies'('id') ON UPDATE NO ACTION ON DELETE" +
                " CASCADE" +
                ", FOREIGN KEY('item_id') REFERENCES 'avatar_offline_bundle_items'('id')" +
                " ON UPDATE NO" +
                " ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX 'index_avatar_offline_bundle_body_items_body_id' ON 'avatar_offline_bundle_body_items'('body_id')");
        database.execSQL("CREATE INDEX 'index_avatar_offline_bundle_body_items_item_id' ON 'avatar_offline_bundle_body_items'('item_id')");

        // Holds one balance per user: user_id is both the primary key and a foreign key to users,
        // and value is a REAL that cannot be NULL.
        database.execSQL("CREATE TABLE 'virtual_money' ('user_id' TEXT NOT NULL, 'value' REAL" +
                " NOT NULL, PRIMARY KEY('user_id'), FOREIGN KEY('user_id') REFERENCES " +
                "'users'" +
                "('user_id') ON UPDATE NO ACTION ON DELETE CASCADE)");
        database.execSQL("CREATE INDEX 'index_virtual_money_user_id' ON 'virtual_money'('user_id')");

        // The composite primary key allows one row per user and body; representation_id is stored
        // without any foreign key.
        database.execSQL("CREATE TABLE 'user_avatar_bodies'('user_id' TEXT NOT NULL," +
                " 'body_id' INTEGER NOT NULL," +
                " 'representation_id' INTEGER NOT NULL, PRIMARY KEY('user_id', 'body_id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION " +
                "ON " +
                "DELETE CASCADE" +
                ", FOREIGN KEY('body_id') REFERENCES 'avatar_offline_bundle_bodies'('id') ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX 'index_user_avatar_bodies_user_id' ON 'user_avatar_bodies'('user_id')");
        database.execSQL("CREATE INDEX 'index_user_avatar_bodies_body_id' ON 'user_avatar_bodies'('body_id')");

        // A user holds each item at most once, and removing either the user or the item removes
        // the row.
        database.execSQL("CREATE TABLE 'user_avatar_items_purchased'('user_id' TEXT NOT NULL," +
                " 'item_id' INTEGER" +
                " NOT NULL, PRIMARY KEY('user_id', 'item_id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION " +
                "ON " +
                "DELETE CASCADE" +
                ", FOREIGN KEY('item_id') REFERENCES 'avatar_offline_bundle_items'('id') ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX 'index_user_avatar_items_purchased_user_id' ON 'user_avatar_items_purchased'('user_id')");
        database.execSQL("CREATE INDEX 'index_user_avatar_items_purchased_item_id' ON 'user_avatar_items_purchased'('item_id')");

        // Uses the same layout as the purchased table but is a separate table, so dressing an item
        // is recorded independently of owning it.
        database.execSQL("CREATE TABLE 'user_avatar_items_dressed'('user_id' TEXT NOT NULL," +
                " 'item_id' INTEGER" +
                " NOT NULL, PRIMARY KEY('user_id', 'item_id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION " +
                "ON " +
                "DELETE CASCADE" +
                ", FOREIGN KEY('item_id') REFERENCES 'avatar_offline_bundle_items'('id') ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX 'index_user_avatar_items_dressed_user_id' ON 'user_avatar_items_dressed'('user_id')");
        database.execSQL("CREATE INDEX 'index_user_avatar_items_dressed_item_id' ON 'user_avatar_items_dressed'('item_id')");
    }

}
