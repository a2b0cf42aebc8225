/*
 * Moves the Room database from schema 23 to 24 by rebuilding api_endpoints with a new score
 * column. When Room opens a version 23 database, it calls migrate. The method renames the old
 * table, creates the new layout, copies every row across and drops the old copy, in that order,
 * because the new table can only take the name once the old one has given it up.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_23_24 extends Migration {

    public Migration_23_24() {
        super(23, 24);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // Renaming frees the name api_endpoints for the new table while keeping the old rows
        // readable as the copy source.
        database.execSQL("ALTER TABLE 'api_endpoints' RENAME TO 'api_endpoints_tmp'");
        database.execSQL("CREATE TABLE 'api_endpoints' ('id' INTEGER NOT NULL, 'subjects' TEXT, 'subject' TEXT, 'chapters' TEXT, 'chapter' TEXT, 'content_unit' TEXT, 'profiles' TEXT, 'visited_subject' TEXT, 'anonymous_sign_up' TEXT, 'anonymous_sign_in' TEXT, 'sign_up' TEXT, 'sign_in' TEXT, 'refresh_token' TEXT, 'generate_users' TEXT, 'generate_authentication_key' TEXT, 'set_password' TEXT, 'translation' TEXT, 'languages' TEXT, 'subjects_test_ids' TEXT, 'subject_test_ids' TEXT, 'score' TEXT, 'consumer_kit_store_service' TEXT, 'learning_record_store_service' TEXT, 'latest_chapter' TEXT, 'content_unit_visit' TEXT, 'methods' TEXT, 'updated_at' INTEGER, PRIMARY KEY('id'))");
        // Each copied row gets an empty string for score and 0 for updated_at, and the other
        // columns carry over. SQLite matches the SELECT list to the column list by position, so
        // both lists must stay in the same order.
        database.execSQL("INSERT INTO 'api_endpoints'('id', 'subjects', 'subject', 'chapters', 'chapter', 'content_unit', 'profiles', 'visited_subject', 'anonymous_sign_up', 'anonymous_sign_in', 'sign_up', 'sign_in', 'refresh_token', 'generate_users', 'generate_authentication_key', 'set_password', 'translation', 'languages', 'subjects_test_ids', 'subject_test_ids', 'score', 'consumer_kit_store_service', 'learning_record_store_service', 'latest_chapter', 'content_unit_visit', 'methods', 'updated_at') " +
                "SELECT id, subjects, subject, chapters, chapter, content_unit, profiles, visited_subject, anonymous_sign_up, anonymous_sign_in, sign_up, sign_in, refresh_token, generate_users, generate_authentication_key, set_password, translation, languages, subjects_test_ids, subject_test_ids, '', consumer_kit_store_service, learning_record_store_service, latest_chapter, content_unit_visit, methods, 0 " +
                "FROM 'api_endpoints_tmp'");
        database.execSQL("DROP TABLE 'api_endpoints_tmp'");
    }
}
