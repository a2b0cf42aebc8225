/*
 * Moves the database from schema 30 to 31 by dropping and recreating messages and
 * user_message_status so that message ids autoincrement. Every stored message and read flag is
 * lost, and only the seeded welcome message comes back.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_30_31 extends Migration {

    public Migration_30_31() {
        super(30, 31);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("PRAGMA foreign_keys = OFF");
        // user_message_status is dropped before messages, the table it references, with foreign
        // key enforcement switched off around both drops.
        database.execSQL("DROP TABLE 'user_message_status'");
        database.execSQL("DROP TABLE 'messages'");
        database.execSQL("CREATE TABLE 'messages' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'title' TEXT, 'body' TEXT, 'updated_at' INTEGER)");
        database.execSQL("CREATE TABLE 'user_message_status' ('user_id' TEXT NOT NULL, 'message_id' INTEGER NOT NULL, 'read' INTEGER NOT NULL, PRIMARY KEY('user_id', 'message_id'), FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY('message_id') REFERENCES 'messages'('id') ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX 'index_user_message_status_message_id' ON 'user_message_status' ('message_id')");
        database.execSQL("CREATE INDEX 'index_user_message_status_user_id' ON 'user_message_status' ('user_id')");
        // Id 1 is given explicitly, so the autoincrement counter moves past it and later messages
        // get ids from 2 upward.
        database.execSQL("INSERT INTO 'messages' VALUES (1, '__welcome__', '__welcome__', 0)");
        database.execSQL("PRAGMA foreign_keys = ON");
    }
}
