/*
 * Base for deep-link handlers: handle emits false for a null or empty path and otherwise delegates
 * to doHandle, whose result tells whether the path was handled.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks;

import io.reactivex.rxjava3.core.Maybe;

public abstract class EntryPointHandler {

    public Maybe<Boolean> handle(final String intentDataPath) {
        boolean intentDataPathIsValid = intentDataPath != null && !intentDataPath.isEmpty();

        return intentDataPathIsValid ?
                doHandle(intentDataPath) :
                Maybe.just(false);
    }

    protected abstract Maybe<Boolean> doHandle(final String intentDataPath);
}
