/*
 * Takes the database from schema version 81 to 82, rebuilding api_endpoints and adding secret_code
 * to user_offline_authentication. Room runs migrate when it opens a version 81 database for code
 * that expects 82. Afterwards it compares the tables with the entity definitions, so the column
 * list below must match them exactly.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_81_82 extends Migration {

    public Migration_81_82() {
        super(81, 82);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // Discards every stored endpoint row; because there is no IF EXISTS, the statement throws
        // if the table is absent.
        database.execSQL("DROP TABLE 'api_endpoints'");
        // The new table starts empty; only id is NOT NULL, so updated_at and every endpoint column
        // may hold NULL.
        database.execSQL("CREATE TABLE `api_endpoints` (`id` INTEGER NOT NULL, `subjects` TEXT, `subject` TEXT, `chapters` TEXT, `chapter` TEXT, `content_unit` TEXT, `slideshow_content_url` TEXT, `slideshow_zipped_content_url` TEXT, `slideshow_types` TEXT, `profiles` TEXT, `visited_subject` TEXT, `anonymous_sign_up` TEXT, `anonymous_sign_in` TEXT, `sign_up` TEXT, `sign_in` TEXT, `sign_in_secret_code` TEXT, `secret_code_generate` TEXT, `refresh_token` TEXT, `generate_users` TEXT, `generate_users_batch` TEXT, `set_password` TEXT, `username_available` TEXT, `email_available` TEXT, `delete_user` TEXT, `translation` TEXT, `languages` TEXT, `content_languages` TEXT, `subjects_test_ids` TEXT, `subject_test_ids` TEXT, `subjects_children_updated_at` TEXT, `group_color` TEXT, `score` TEXT, `score_history` TEXT, `consumer_kit_store_service` TEXT, `consumer_kit_wrapper_library` TEXT, `consumer_kit_wrapper_active` TEXT, `consumer_kit_wrapper_manage` TEXT, `consumer_kit_wrapper_tag_list` TEXT, `consumer_kit_wrapper_tag_create` TEXT, `learning_record_store_service` TEXT, `weekly_statistics` TEXT, `monthly_statistics` TEXT, `monthly_calculated_statistics` TEXT, `monthly_offline_statistics` TEXT, `monthly_offline_personal_statistics` TEXT, `offline_user_information` TEXT, `latest_chapter` TEXT, `content_unit_visit` TEXT, `methods` TEXT, `downloadables` TEXT, `downloadable_types` TEXT, `avatar_offline_bundle` TEXT, `avatar_representation` TEXT, `avatar_purchased` TEXT, `avatar_purchase` TEXT, `avatar_wear` TEXT, `avatar_undress` TEXT, `assets` TEXT, `audio_feedback` TEXT, `storyline` TEXT, `keyboards` TEXT, `index` TEXT, `updated_at` INTEGER, PRIMARY KEY(`id`))");
        // Existing user_offline_authentication rows get NULL in secret_code.
        database.execSQL("ALTER TABLE 'user_offline_authentication' ADD COLUMN 'secret_code' TEXT");
    }
}
