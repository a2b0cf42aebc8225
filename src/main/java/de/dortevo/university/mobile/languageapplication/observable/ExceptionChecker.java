package de.dortevo.university.mobile.languageapplication.observable;

import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks for an exception type in what an observable chain emitted: the throwable itself, the
 * exceptions a CompositeException holds (in order) and their causes. "Last" is the one added
 * last, e.g. the exception an error handler threw on top of the original failure.
 */
public class ExceptionChecker {

    private ExceptionChecker() { }

    public static boolean isLast(final Throwable throwable, final Class<? extends Throwable> type) {
        final List<Throwable> throwables = flatten(throwable);
        return !throwables.isEmpty() && type.isInstance(throwables.get(throwables.size() - 1));
    }

    public static boolean exists(final Throwable throwable, final Class<? extends Throwable> type) {
        return getFirst(throwable, type) != null;
    }

    public static <T extends Throwable> T getLast(final Throwable throwable, final Class<T> type) {
        final List<Throwable> throwables = flatten(throwable);
        for (int i = throwables.size() - 1; i >= 0; i--) {
            if (type.isInstance(throwables.get(i))) {
                return type.cast(throwables.get(i));
            }
        }
        return null;
    }

    public static <T extends Throwable> T getFirst(final Throwable throwable, final Class<T> type) {
        for (Throwable t : flatten(throwable)) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    private static List<Throwable> flatten(final Throwable throwable) {
        final List<Throwable> throwables = new ArrayList<>();
        flatten(throwable, throwables);
        return throwables;
    }

    private static void flatten(final Throwable throwable, final List<Throwable> throwables) {
        if (throwable == null || throwables.contains(throwable)) {
            return;
        }
        if (throwable instanceof CompositeException) {
            for (Throwable t : ((CompositeException) throwable).getExceptions()) {
                flatten(t, throwables);
            }
        } else {
            throwables.add(throwable);
            flatten(throwable.getCause(), throwables);
        }
    }
}
