package de.dortevo.university.mobile.languageapplication.data.entity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class MeshLog implements DataEntity {
    public long id;
    public String macAddress;
    public String mode;
    public String lifecycle;
    public String details;
    public String throwable;
    public String message;
    public String stacktrace;
    public Date updatedAt;

    /**
     * Leaves id at 0, every String field null and updatedAt null.
     */
    public MeshLog() {
    }

    public MeshLog(final String macAddress, final String mode, final String lifecycle, final String details, final String throwable, final String message, final String stacktrace, final Date updatedAt) {
        this(0, macAddress, mode, lifecycle, details, throwable, message, stacktrace, updatedAt);
    }

    /**
     * throwable must not be null. The stack trace text includes the chain of causes.
     */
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
        // getCanonicalName returns null for anonymous and local classes, so this field may be
        // null.
        this.throwable = throwable.getClass().getCanonicalName();
        // getMessage may return null.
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
