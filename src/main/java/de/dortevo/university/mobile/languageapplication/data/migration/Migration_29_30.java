/*
 * Moves the database from schema 29 to 30 by adding monthly_offline_score. The table holds one
 * integer score per user, language, year and month, with a separate index on each of those four
 * key columns.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_29_30 extends Migration {

    public Migration_29_30() {
        super(29, 30);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        // Because of the four-part primary key, a second insert for the same user, language, year
        // and month conflicts instead of adding a row. No foreign keys are declared.
        database.execSQL("CREATE TABLE 'monthly_offline_score' ('user_id' TEXT NOT NULL, 'language' TEXT NOT NULL, 'year' INTEGER NOT NULL, 'month' INTEGER NOT NULL, 'score' INTEGER NOT NULL, PRIMARY KEY('user_id', 'language', 'year', 'month'))");
        database.execSQL("CREATE INDEX 'index_monthly_offline_score_user_id' ON 'monthly_offline_score' ('user_id')");
        database.execSQL("CREATE INDEX 'index_monthly_offline_score_language' ON 'monthly_offline_score' ('language')");
        database.execSQL("CREATE INDEX 'index_monthly_offline_score_year' ON 'monthly_offline_score' ('year')");
        database.execSQL("CREATE INDEX 'index_monthly_offline_score_month' ON 'monthly_offline_score' ('month')");
    }
}
