/*
 * Moves the database from schema 27 to 28 by adding a messages table and a user_message_status
 * table that stores a read flag for each user and message pair, then seeds one message.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_27_28 extends Migration {

    public Migration_27_28() {
        super(27, 28);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE 'messages' ('id' INTEGER NOT NULL, 'title' TEXT, 'body' TEXT, 'updated_at' INTEGER, PRIMARY KEY('id'))");
        // Rows here are deleted along with either their user or their message.
        database.execSQL("CREATE TABLE 'user_message_status' ('user_id' TEXT NOT NULL, 'message_id' INTEGER NOT NULL, 'read' INTEGER NOT NULL, PRIMARY KEY('user_id', 'message_id'), FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY('message_id') REFERENCES 'messages'('id') ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX 'index_user_message_status_message_id' ON 'user_message_status' ('message_id')");
        database.execSQL("CREATE INDEX 'index_user_message_status_user_id' ON 'user_message_status' ('user_id')");
        // Inserts message id 1 with title and body '__welcome__' and updated_at 0. The values
        // follow the table's column order: id, title, body, updated_at.
        database.execSQL("INSERT INTO 'messages' VALUES (1, '__welcome__', '__welcome__', 0)");
    }
}
