/*
 * Room migration from schema 76 to 77 that adds a calculated column to scores and score_logs and
 * fills it from each row's value using the same six bands. A value of exactly 1.0 gives 5, then 4,
 * 3, 2 and 1 for bands five hundredths wide down to 0.80, and anything below 0.80 gives 0.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_76_77 extends Migration {

    public Migration_76_77() {
        super(76, 77);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'scores' ADD COLUMN 'calculated' INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE 'score_logs' ADD COLUMN 'calculated' INTEGER NOT NULL DEFAULT 0");
        // For example, a value of 0.97 matches only the band at or above 0.95 and below 1, so it
        // gets 4. A value above 1.0 matches no statement and keeps the default 0.
        database.execSQL("UPDATE 'scores' SET 'calculated' = 5 WHERE value = 1.0");
        database.execSQL("UPDATE 'scores' SET 'calculated' = 4 WHERE value >= 0.95 AND value < 1");
        database.execSQL("UPDATE 'scores' SET 'calculated' = 3 WHERE value >= 0.90 AND value < 0.95");
        database.execSQL("UPDATE 'scores' SET 'calculated' = 2 WHERE value >= 0.85 AND value < 0.90");
        database.execSQL("UPDATE 'scores' SET 'calculated' = 1 WHERE value >=0.80 AND value < 0.85");
        database.execSQL("UPDATE 'scores' SET 'calculated' = 0 WHERE value < 0.80");
        database.execSQL("UPDATE 'score_logs' SET 'calculated' = 5 WHERE value = 1.0");
        database.execSQL("UPDATE 'score_logs' SET 'calculated' = 4 WHERE value >= 0.95 AND value < 1");
        database.execSQL("UPDATE 'score_logs' SET 'calculated' = 3 WHERE value >= 0.90 AND value < 0.95");
        database.execSQL("UPDATE 'score_logs' SET 'calculated' = 2 WHERE value >= 0.85 AND value < 0.90");
        database.execSQL("UPDATE 'score_logs' SET 'calculated' = 1 WHERE value >= 0.80 AND value < 0.85");
        database.execSQL("UPDATE 'score_logs' SET 'calculated' = 0 WHERE value < 0.80");
    }
}
