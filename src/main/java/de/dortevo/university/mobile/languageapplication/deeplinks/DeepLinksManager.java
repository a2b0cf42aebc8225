/*
 * Dispatches a deep-link path to the handlers in the listed order and emits true as soon as one of
 * them handles it, or false when none does.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.Arrays;

import org.jalvavo.instancefactory.Inject;

public class DeepLinksManager extends EntryPointHandler {

    @Inject
    private final GoToSubject goToSubject = null;
    @Inject
    private final GoToChapter goToChapter = null;
    @Inject
    private final GoToContentUnitGroup goToContentUnitGroup = null;
    @Inject
    private final GoToKeyword goToKeyword = null;
    @Inject
    private final GoToContent goToContent = null;
    @Inject
    private final GoToPasswordRecovery goToPasswordRecovery = null;
    @Inject
    private final GoToPersonalCoach goToPersonalCoach = null;
    @Inject
    private final EmptyEntryPointHandler emptyEntryPointHandler = null;

    @Override
    protected Maybe<Boolean> doHandle(final String intentDataPath) {
        // concat subscribes to one handler at a time and firstElement stops at the first true, so
        // later handlers do not run once one succeeds. The filter drops false results, empty
        // completions add nothing, and the trailing empty handler supplies the final false. An
        // error from any handler ends the chain with that error.
        return Maybe.concat(Arrays.asList(
                goToSubject.handle(intentDataPath),
                goToChapter.handle(intentDataPath),
                goToContentUnitGroup.handle(intentDataPath),
                goToKeyword.handle(intentDataPath),
                goToContent.handle(intentDataPath),
                goToPasswordRecovery.handle(intentDataPath),
                goToPersonalCoach.handle(intentDataPath),
                emptyEntryPointHandler.handle(intentDataPath)
        )).filter(new Predicate<Boolean>() {
            @Override
            public boolean test(Boolean success) {
                return success;
            }
        }).concatWith(emptyEntryPointHandler.handle(intentDataPath)).firstElement();
    }
}
