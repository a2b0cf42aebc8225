/*
 * Room row of mesh_log recording one event with a MAC address, mode, lifecycle, details, error
 * class name, message, stack trace and time. Fields are public and mutable; the throwable
 * constructor turns a live Throwable into the three text columns so it can be stored.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

@Entity(tableName = "mesh_log")
public class MeshLog implements DataEntity {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public long id;
    @ColumnInfo(name = "mac_address")
    public String macAddress;
    @ColumnInfo(name = "mode")
    public String mode;
    @ColumnInfo(name = "lifecycle")
    public String lifecycle;
    @ColumnInfo(name = "details")
    public String details;
    @ColumnInfo(name = "throwable")
    public String throwable;
    @ColumnInfo(name = "message")
    public String message;
    @ColumnInfo(name = "stacktrace")
    public String stacktrace;
    @ColumnInfo(name = "updated_at")
    public Date updatedAt;

    /**
     * No-argument constructor for filling fields one by one; Room ignores it and builds rows
     * through the full constructor.
     */
    @Ignore
    public MeshLog() {
    }

    @Ignore
    public MeshLog(final String macAddress, final String mode, final String lifecycle, final String details, final String throwable, final String message, final String stacktrace, final Date updatedAt) {
        this(0, macAddress, mode, lifecycle, details, throwable, message, stacktrace, updatedAt);
    }

    /**
     * throwable must be non-null, since it is used at once. printStackTrace writes into a
     * StringWriter through a PrintWriter, capturing the full trace as text.
     */
    @Ignore
    public MeshLog(final String macAddress, final String mode, final String lifecycle, final String details, final Throwable throwable, final Date updatedAt) {
        String stacktrace;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        stacktrace = sw.toString();

        this.id = 0;
        this.macAddress = macAddress;
        this.mode = mode;
        this.lifecycle = lifecycle;
        this.details = details;
        // getCanonicalName returns null for anonymous and local classes, so this column can be
        // null; getMessage may be null too.
        this.throwable = throwable.getClass().getCanonicalName();
        this.message = throwable.getMessage();
        this.stacktrace = stacktrace;
        this.updatedAt = updatedAt;
    }

    public MeshLog(final long id, final String macAddress, final String mode, final String lifecycle, final String details, final String throwable, final String message, final String stacktrace, final Date updatedAt) {
        this.id = id;
        this.macAddress = macAddress;
        this.mode = mode;
        this.lifecycle = lifecycle;
        this.details = details;
        this.throwable = throwable;
        this.message = message;
        this.stacktrace = stacktrace;
        this.updatedAt = updatedAt;
    }
}
