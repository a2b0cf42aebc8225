/*
 * Fallback handler that claims nothing: it emits false for every path, and handle already returns
 * false for null or empty ones.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks;

import io.reactivex.rxjava3.core.Maybe;

public class EmptyEntryPointHandler extends EntryPointHandler {

    @Override
    protected Maybe<Boolean> doHandle(final String intentDataPath) {
        return Maybe.just(false);
    }
}
