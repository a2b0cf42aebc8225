/*
 * Room row of languages with a name, a code, a detail code, a transcription string and an update
 * time; it is Serializable and expirable.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.io.Serializable;
import java.util.Date;

@Entity(tableName = "languages")
public class Language implements ExpirableEntity, Serializable {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;
    @ColumnInfo(name = "name")
    public final String name;
    @ColumnInfo(name = "code")
    public final String code;
    @ColumnInfo(name = "detail_code")
    public final String detailCode;
    @ColumnInfo(name = "transcription")
    public final String transcription;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    public Language(
            final long id,
            final String name,
            final String code,
            final String detailCode,
            final String transcription,
            final Date updatedAt) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.detailCode = detailCode;
        this.transcription = transcription;
        this.updatedAt = updatedAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Delegates to UpToDateChecker with this object, the same call Downloadable and GamePack make,
     * so all three share one freshness rule.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
