/*
 * Upgrades schema 54 to 55 by deleting content units whose method is TEST, then zeroing the remote
 * timestamps of subjects, chapters and content units.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_54_55 extends Migration {

    public Migration_54_55() {
        super(54, 55);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("DELETE FROM content_units WHERE method = \"TEST\"");
        // subjects and chapters get both remote_updated_at and remote_children_updated_at reset,
        // while content_units gets only remote_updated_at.
        database.execSQL("UPDATE subjects SET remote_updated_at = 0");
        database.execSQL("UPDATE subjects SET remote_children_updated_at = 0");
        database.execSQL("UPDATE chapters SET remote_updated_at = 0");
        database.execSQL("UPDATE chapters SET remote_children_updated_at = 0");
        database.execSQL("UPDATE content_units SET remote_updated_at = 0");
    }
}
