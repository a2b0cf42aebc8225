package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;

/**
 * A single profile record, or a placeholder marked by the private empty flag rather than by null
 * fields.
 */
public class ApplicationProfile implements DataEntity {

    public final long id;

    public final String operation;

    public final String value;

    public final Date updatedAt;

    private final boolean empty;

    /**
     * Placeholder with id 0 and null operation, value and updatedAt. Only this instance reports
     * isEmpty() true.
     */
    public static ApplicationProfile empty(){
        return new ApplicationProfile();
    }

    private ApplicationProfile(){
        this.id = 0L;
        this.operation = null;
        this.value = null;
        this.updatedAt = null;
        this.empty = true;
    }

    /**
     * New record: id is 0 and updatedAt is the current time.
     */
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
     * Shared string keys; compare them with equals().
     */
    public final static String OPENED_ONCE = "OPENED_ONCE";
    public final static String FIRST_TIME_LOAD_COMPLETED = "FIRST_TIME_LOAD_COMPLETED";
    public final static String DEVICE_ID = "DEVICE_ID";
    public final static String IMPORTANT_RELEASE = "IMPORTANT_RELEASE";


    public boolean isEmpty(){
        return empty;
    }
}
