package de.dortevo.university.mobile.languageapplication.download;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks status, counts, sizes and failures for one entity. The constructor calls clear, so it
 * starts at STATUS_IDLE with no errors.
 */
public class MassDownloaderProgress {


    public final DataEntity entity;

    public final List<ErrorRecord> errors;


    public int status;

    public int totalItems;
    public int currentItems;

    public long totalSize;
    public long currentSize;


    public MassDownloaderProgress(final DataEntity entity) {
        super();

        this.entity = entity;
        this.errors = new ArrayList<>();

        clear();
    }


    /**
     * Sets STATUS_DOWNLOADING and drops the first error record for this content unit. Removing from the list
     * during iteration is only allowed because the loop breaks right after.
     */
    public void complete(final Subject level0, final Chapter level1, final ContentUnit level2) {
        status = MassDownloader.STATUS_DOWNLOADING;

        for (Iterator<ErrorRecord> it = errors.iterator(); it.hasNext(); ) {
            ErrorRecord errorRecord = it.next();
            if (errorRecord.level2.id == level2.id) {
                errors.remove(errorRecord);

                break;
            }
        }
    }

    /**
     * Sets STATUS_FAILED. A repeated failure of the same content unit increases its count instead of
     * adding a record, so each unit id has at most one record. level0 and level1 are kept from the
     * first failure.
     */
    public void failed(final Subject level0, final Chapter level1, final ContentUnit level2) {
        status = MassDownloader.STATUS_FAILED;

        ErrorRecord errorRecord = null;
        for (Iterator<ErrorRecord> it = errors.iterator(); it.hasNext(); ) {
            ErrorRecord iterate = it.next();
            if (iterate.level2.id == level2.id) {
                errorRecord = iterate;

                break;
            }
        }

        if (errorRecord != null) {
            errorRecord.count++;
        } else {
            errors.add(new ErrorRecord(level0, level1, level2));
        }
    }

    /**
     * A ratio from 0 to 1, not a percent. For example, 3 of 12 gives 0.25, and with both counts at
     * 0 the result is NaN.
     */
    public double getProgressItems() {
        return (double) currentItems / totalItems;
    }

    /**
     * Same as getProgressItems but by size. With both sizes at 0 the result is NaN.
     */
    public double getProgressSize() {
        return (double) currentSize / totalSize;
    }

    public void clear() {
        status = MassDownloader.STATUS_IDLE;
        totalItems = 0;
        currentItems = 0;
        totalSize = 0;
        currentSize = 0;

        errors.clear();
    }


    public static class Record {


        public final Subject level0;
        public final Chapter level1;
        public final ContentUnit level2;


        public Record(final Subject level0, final Chapter level1, final ContentUnit level2) {
            super();

            this.level0 = level0;
            this.level1 = level1;
            this.level2 = level2;
        }


    }

    public static class ErrorRecord extends Record {


        /**
         * Starts at 1 because the record is created on the first failure.
         */
        public int count = 1;


        public ErrorRecord(final Subject level0, final Chapter level1, final ContentUnit level2) {
            super(level0, level1, level2);
        }


    }

    public static class BrokenRecord extends Record {


        public Throwable reason;


        public BrokenRecord(final Subject level0, final Chapter level1, final ContentUnit level2, final Throwable reason) {
            super(level0, level1, level2);

            this.reason = reason;
        }


    }


}
