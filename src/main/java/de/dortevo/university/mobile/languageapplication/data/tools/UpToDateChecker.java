/*
 * Decides whether a cached entity is still fresh by comparing the age of its updatedAt, in
 * minutes, with a lifetime held in static fields. setValues and resetValues change those fields
 * for every later isUpToDate call, so they act as process-wide state. isUpToDate picks the
 * lifetime by runtime type: ApiEndpoints and Subject have their own, while Chapter and all other
 * entities share keepEntitiesFor.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ExpirableEntity;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** @noinspection BooleanMethodIsAlwaysInverted */
public final class UpToDateChecker {
    /**
     * A negative lifetime means an entity with a positive timestamp never expires; -1 is the
     * default.
     */
    public static int keepApiEndpointsFor = -1; // minutes
    public static int keepSubjectsFor = -1; // minutes
    public static int keepEntitiesFor = -1; // minutes

    private UpToDateChecker() {
    }

    public static void setValues(final int _keepApiEndpointsFor, final int _keepSubjectsFor, final int _keepEntitiesFor) {
        keepApiEndpointsFor = _keepApiEndpointsFor;
        keepSubjectsFor = _keepSubjectsFor;
        keepEntitiesFor = _keepEntitiesFor;
    }

    /**
     * Restores the never-expire defaults.
     */
    public static void resetValues() {
        keepApiEndpointsFor = -1;
        keepSubjectsFor = -1;
        keepEntitiesFor = -1;
    }

    /**
     * The order of the instanceof checks decides the rule. Any type not listed falls to
     * checkEntities, which needs a non-null updatedAt.
     */
    public static boolean isUpToDate(final ExpirableEntity entity) {
        if (entity instanceof ApiEndpoints) {
            return checkApiEndpoints(entity);
        } else if (entity instanceof Subject) {
            return checkSubject(entity);
        } else if (entity instanceof Chapter) {
            return checkChapter(entity);
        } else {
            return checkEntities(entity);
        }
    }

    private static boolean checkApiEndpoints(final ExpirableEntity entity) {
        final long entityTime = entity.getUpdatedAt().getTime();

        // With a negative lifetime, a timestamp of 0 or earlier still reaches the age test, and
        // its large age makes it stale.
        if (entityTime > 0 && keepApiEndpointsFor < 0) {
            return true;
        } else {
            final long currentTime = new Date().getTime();
            final long diff = currentTime - entityTime;
            // convert truncates, so an age of 89,999 ms counts as 1 minute. With
            // keepApiEndpointsFor = 30, an entry 30 minutes old gives 30 > 30, which is false, so
            // the lifetime is exclusive.
            final long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

            return keepApiEndpointsFor > minutes;
        }
    }

    /**
     * Follows the same rule as checkApiEndpoints, using keepSubjectsFor.
     */
    private static boolean checkSubject(final ExpirableEntity entity) {
        final long entityTime = entity.getUpdatedAt().getTime();

        if (entityTime > 0 && keepSubjectsFor < 0) {
            return true;
        } else {
            final long currentTime = new Date().getTime();
            final long diff = currentTime - entityTime;
            final long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

            return keepSubjectsFor > minutes;
        }
    }

    private static boolean checkChapter(final ExpirableEntity entity) {
        // Chapter alone handles a missing updatedAt: such a chapter is fresh only while
        // keepEntitiesFor is negative.
        if (entity.getUpdatedAt() == null) {
            return keepEntitiesFor < 0;
        }

        final long entityTime = entity.getUpdatedAt().getTime();

        if (entityTime > 0 && keepEntitiesFor < 0) {
            return true;
        } else {
            final long currentTime = new Date().getTime();
            final long diff = currentTime - entityTime;
            final long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

            return keepEntitiesFor > minutes;
        }
    }

    private static boolean checkEntities(final ExpirableEntity entity) {
        final long entityTime = entity.getUpdatedAt().getTime();

        if (entityTime > 0 && keepEntitiesFor < 0) {
            return true;
        } else {
            final long currentTime = new Date().getTime();
            final long diff = currentTime - entityTime;
            final long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

            return keepEntitiesFor > minutes;
        }
    }
}
