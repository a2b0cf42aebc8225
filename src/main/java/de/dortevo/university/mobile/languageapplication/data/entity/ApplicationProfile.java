/*
 * A Room row in application_profiles that pairs an operation string with a value and a write time.
 * It also has a non-persisted empty flag, which lets callers return a placeholder where no row
 * exists. Only empty() produces a flagged instance. Both other constructors clear the flag, so any
 * row Room loads reports isEmpty() as false.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "application_profiles")
public class ApplicationProfile implements DataEntity {

    /**
     * Because of autoGenerate, inserting with id 0 lets SQLite assign the next key. Both non-Room
     * constructors rely on this by passing 0.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public final long id;

    @ColumnInfo(name = "operation")
    public final String operation;

    @ColumnInfo(name = "value")
    public final String value;

    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;

    /**
     * This is not a column, so it is never stored or loaded. Its value comes only from the
     * constructor used.
     */
    @Ignore
    private final boolean empty;

    public static ApplicationProfile empty(){
        return new ApplicationProfile();
    }

    /**
     * The placeholder has all fields null or zero. Code reading operation, value or updatedAt must
     * check isEmpty() first.
     */
    @Ignore
    private ApplicationProfile(){
        this.id = 0L;
        this.operation = null;
        this.value = null;
        this.updatedAt = null;
        this.empty = true;
    }

    /**
     * For new rows: the key is left at 0 for auto-generation and updatedAt is stamped now.
     */
    @Ignore
    public ApplicationProfile(String operation, String value){
        this.id = 0L;
        this.operation = operation;
        this.value = value;
        this.updatedAt = new Date();
        this.empty = false;
    }

    public ApplicationProfile(long id, String operation, String value, Date updatedAt){
        this.id = id;
        this.operation = operation;
        this.value = value;
        this.updatedAt = updatedAt;
        this.empty = false;
    }

    /**
     * Constant strings declared on the class. Nothing in this class compares operation or value
     * against them.
     */
    public final static String OPENED_ONCE = "OPENED_ONCE";
    public final static String FIRST_TIME_LOAD_COMPLETED = "FIRST_TIME_LOAD_COMPLETED";
    public final static String DEVICE_ID = "DEVICE_ID";
    public final static String IMPORTANT_RELEASE = "IMPORTANT_RELEASE";


    public boolean isEmpty(){
        return empty;
    }
}
