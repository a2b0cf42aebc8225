/*
 * Drives a dictionary screen that translates a typed term between a source and a target language.
 * initialize runs one chain: it loads the active user, then that user's active subject, whose
 * language becomes the source, then the user's preferred language as the target, and finally all
 * languages. It then publishes these through the BehaviorSubjects that the view reads. The fields
 * sourceLanguage, targetLanguage, currentTerm and latestTranslation hold the working state that
 * swap, change, translate and clear share, and the subjects mirror them outward. Picking a
 * language is a round trip: source() or target() emits the picker activity and a request code, and
 * change later receives that code back to decide which side to update.
 */
package de.dortevo.university.mobile.languageapplication.ui.dictionary;

import static android.app.Activity.RESULT_OK;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Languages;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SubjectsUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.translation.TranslationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.languagepicker.LanguagePickerActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class DictionaryViewModel extends BaseViewModel {
    /**
     * Request codes emitted on request and compared in change; a code that matches neither leaves
     * both languages unchanged.
     */
    private static final int REQUEST_SOURCE = 0;
    private static final int REQUEST_TARGET = 1;

    /**
     * Carries the string states "loading", "ready", "error" and "cleanRedirect"; as a
     * BehaviorSubject it replays the latest one to a view that subscribes late.
     */
    public final BehaviorSubject<String> state;

    public final BehaviorSubject<Language> source;
    public final BehaviorSubject<Language> target;
    public final BehaviorSubject<String> term;
    public final BehaviorSubject<String> translation;

    /**
     * Progress and failure text for the translation itself, kept apart from the screen-wide
     * messages.top channels.
     */
    public final PublishSubject<ParameterizedMessage> translationMessages;

    public final PublishSubject<Class<? extends AppCompatActivity>> next;

    public final BehaviorSubject<List<Language>> languages;
    public final PublishSubject<Integer> request;

    /**
     * Becomes true for non-empty input in term() and again after a failed translation, so a retry
     * stays possible.
     */
    public final BehaviorSubject<Boolean> translatable;

    /**
     * Set only in the success callback, so a failed or empty load lets a later initialize() run
     * the whole chain again.
     */
    private boolean initialized;

    /**
     * Kept as fields because later steps of the initialize chain need them after the lambda that
     * received them has ended.
     */
    private User user;
    private Language sourceLanguage;
    private Language targetLanguage;

    /**
     * currentTerm is the live input from term(); latestTerm is the last term sent for translation;
     * latestTranslation is the last successful result and becomes null after a failure or clear().
     */
    private String currentTerm;
    private String latestTerm;
    private String latestTranslation;

    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final LanguageObservable languageObservable;
    private final TranslationObservable translationObservable;

    public DictionaryViewModel(UserObservable userObservable, SubjectObservable subjectObservable, LanguageObservable languageObservable, TranslationObservable translationObservable) {
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.languageObservable = languageObservable;
        this.translationObservable = translationObservable;

        state = BehaviorSubject.create();

        source = BehaviorSubject.create();
        target = BehaviorSubject.create();
        this.term = BehaviorSubject.create();
        translation = BehaviorSubject.create();

        translationMessages = PublishSubject.create();

        next = PublishSubject.create();

        languages = BehaviorSubject.create();
        request = PublishSubject.create();

        translatable = BehaviorSubject.create();

        registerForNetworkStatus();
    }

    public DictionaryViewModel() {
        this(Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(LanguageObservable.class),
                Fi.get(TranslationObservable.class));
    }

    /**
     * Repeated calls return early once loading has succeeded.
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        state.onNext("loading");

        // The order is user, then subject, then source language (the subject's code converted to a
        // dictionary code), then target language (user.preferences.language), then the full list;
        // each doOnEvent stores its value before the next flatMap reads the field.
        subscription(
                userObservable.fetchActive()
                        .doOnEvent((_user, _throwable) -> {
                            // Failures are reported once, by the subscriber below.
                            if (_user != null) {
                                // Stored because the target lookup several steps later reads
                                // user.preferences.language.
                                user = _user;
                            }
                        }).flatMap(_user -> subjectObservable.fetchActiveFor(user)).flatMap(_activeSubject -> languageObservable.fetchByLanguageCode(Languages.dortevoLanguageCodeToDictionaryLanguageCode(_activeSubject.language)))
                        .doOnEvent((_source, _throwable) -> {
                            // Failures are reported once, by the subscriber below.
                            if (_source != null) {
                                sourceLanguage = _source;
                            }
                        })
                        .flatMap(_source -> languageObservable.fetchByLanguageCode(user.preferences.language))
                        .doOnEvent((_target, _throwable) -> {
                            // Failures are reported once, by the subscriber below.
                            if (_target != null) {
                                targetLanguage = _target;
                            }
                        })
                        .flatMap(_target -> languageObservable.fetchAll())
                        .subscribe(_languages -> {
                            initialized = true;

                            // The list and both languages are published before "ready", so the
                            // view has them all when it leaves the loading state.
                            languages.onNext(_languages);
                            source.onNext(sourceLanguage);
                            target.onNext(targetLanguage);
                            state.onNext("ready");
                        }, _throwable -> {
                            // Only a SubjectsUndefinedException, as ExceptionChecker.isLast judges
                            // it, gets the specific "active subject not set" error; every other
                            // failure gets the general warning.
                            if (ExceptionChecker.isLast(_throwable, SubjectsUndefinedException.class)) {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.dictionary_active_subject_not_set));
                                state.onNext("error");
                            } else {
                                messages.top.warning.onNext(new ParameterizedMessage(R.string.dictionary_error));
                                state.onNext("error");
                            }
                        }, () -> {
                            // A step that finds nothing, such as no language for a code, ends the
                            // chain empty.
                            messages.top.warning.onNext(new ParameterizedMessage(R.string.dictionary_error));
                            state.onNext("error");
                        })
        );
    }

    /**
     * Example: with German to English and "Haus" translated as "house", after the swap the
     * languages run English to German, the term shows "house" and it is translated back; with no
     * stored translation the term is blanked instead.
     */
    public void swap() {
        Language _source = sourceLanguage;
        sourceLanguage = targetLanguage;
        targetLanguage = _source;

        source.onNext(sourceLanguage);
        target.onNext(targetLanguage);

        if (latestTranslation != null) {
            term.onNext(latestTranslation);
            translate(latestTranslation);
        } else {
            term.onNext("");
        }
    }

    /**
     * Expects a non-null string, since isEmpty is called on it directly.
     */
    public void term(String _term) {
        currentTerm = _term;

        translatable.onNext(!_term.isEmpty());
    }

    /**
     * The activity class goes out first and the request code second; target() uses the same order
     * with REQUEST_TARGET.
     */
    public void source() {
        next.onNext(LanguagePickerActivity.class);
        request.onNext(REQUEST_SOURCE);
    }

    public void target() {
        next.onNext(LanguagePickerActivity.class);
        request.onNext(REQUEST_TARGET);
    }

    /**
     * Any result other than RESULT_OK is ignored; otherwise the current input is translated again
     * under the new pair, or the old translation is blanked when there is no input.
     */
    public void change(int _result, int _request, Language _language) {
        if (_result == RESULT_OK) {
            if (_request == REQUEST_SOURCE) {
                sourceLanguage = _language;
                source.onNext(_language);
            } else if (_request == REQUEST_TARGET) {
                targetLanguage = _language;
                target.onNext(_language);
            }
            if (currentTerm != null && !currentTerm.isEmpty()) {
                translate(currentTerm);
            } else {
                translation.onNext("");
            }
        }
    }

    /**
     * Dropping latestTranslation means a later swap() clears the term instead of carrying an old
     * result across.
     */
    public void clear() {
        latestTerm = null;
        latestTranslation = null;
        term.onNext("");
        translation.onNext("");
    }

    /**
     * Does nothing, without any message, for empty input or while either language is still unset,
     * for example before initialize has finished.
     */
    public void translate(String term) {
        if (!term.isEmpty() && sourceLanguage != null && targetLanguage != null) {
            state.onNext("loading");

            latestTerm = term;

            translationMessages.onNext(new ParameterizedMessage(R.string.dictionary_translating));

            subscription(
                    translationObservable.translateTerm(sourceLanguage.code, targetLanguage.code, term).subscribe(translationTerm -> {
                        latestTranslation = translationTerm.translation;

                        translation.onNext(latestTranslation);
                        state.onNext("ready");
                    }, _throwable -> {
                        // Cleared so that swap() cannot reuse a translation that belongs to an
                        // earlier term.
                        latestTranslation = null;

                        translationMessages.onNext(new ParameterizedMessage(R.string.dictionary_translation_failed));

                        // Chooses the message from isOnline(): online failures get a warning, and
                        // offline ones get the offline error.
                        if (isOnline()) {
                            messages.top.warning.onNext(new ParameterizedMessage(R.string.dictionary_translation_failed));
                        } else {
                            messages.top.error.onNext(new ParameterizedMessage(R.string.dictionary_offline_mode_warning));
                        }

                        // Returns to "ready" even on failure so the view leaves its loading state.
                        state.onNext("ready");

                        translatable.onNext(true);
                    })
            );
        }
    }

    /**
     * Emits the main activity first and then "cleanRedirect".
     */
    public void home() {
        next.onNext(MainActivity.class);
        state.onNext("cleanRedirect");
    }

    @Override
    protected void triggerNetworkStatus(boolean online) {
        // Only a change to offline produces a message; coming back online publishes nothing.
        if (!online) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.dictionary_offline_mode_warning));
        }
    }
}
