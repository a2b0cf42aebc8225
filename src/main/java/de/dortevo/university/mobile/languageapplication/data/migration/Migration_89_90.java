/*
 * Moves the schema from 89 to 90: api_endpoints gains password_recovery_email_code and
 * set_new_password columns, NULL in existing rows, and then has updated_at set to 0 on every row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_89_90 extends Migration {

    public Migration_89_90() {
        super(89, 90);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'password_recovery_email_code' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'set_new_password' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
