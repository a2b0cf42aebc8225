/*
 * Backs the language picker. initialize takes a list of languages, copies it, sorts it and
 * publishes it. search narrows the list as the user types, and select turns a tapped position into
 * the chosen Language plus navigation to DictionaryActivity. The full sorted list and the current
 * filtered list are both kept, and filtered being non-null is what marks a search as active. Every
 * result is pushed to the view through PublishSubjects, so only observers already subscribed
 * receive each value.
 */
package de.dortevo.university.mobile.languageapplication.ui.languagepicker;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.dictionary.DictionaryActivity;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanguagePickerViewModel extends BaseViewModel {
    /**
     * Emits "loading" and "ready" from initialize, and "complete" from select.
     */
    public final PublishSubject<String> state = PublishSubject.create();

    public final PublishSubject<List<Language>> languages = PublishSubject.create();
    public final PublishSubject<Language> language = PublishSubject.create();
    public final PublishSubject<Class<? extends AppCompatActivity>> next = PublishSubject.create();
    public final PublishSubject<String> search = PublishSubject.create();
    public final PublishSubject<Boolean> searching = PublishSubject.create();

    /**
     * The full list as sorted by initialize; search and clear both start from it.
     */
    private List<Language> languagesList;
    /**
     * Holds the languages matching the current search, or null when no search is active; select
     * reads positions from whichever list is currently shown.
     */
    private List<Language> filtered;

    public LanguagePickerViewModel() {

    }

    public void initialize(final List<Language> languages) {
        state.onNext("loading");

        List<Language> languagesList = new ArrayList<>();
        for (Language language : languages) {
            // Each Language is rebuilt into a new ArrayList, so sorting never reorders the
            // caller's list.
            languagesList.add(new Language(language.id, language.name, language.code, language.detailCode, language.transcription, language.updatedAt));
        }

        // Sorts by transcription, ignoring case. Locale.ROOT keeps lower-casing the same on every
        // device locale; for example "Ärabisch" and "arabic" compare in lower case.
        Collections.sort(languagesList, new Comparator<Language>() {
            @Override
            public int compare(Language o1, Language o2) {
                return o1.transcription.toLowerCase(Locale.ROOT).compareTo(o2.transcription.toLowerCase(Locale.ROOT));
            }
        });

        this.languagesList = languagesList;
        this.languages.onNext(languagesList);
        state.onNext("ready");
    }

    /**
     * The position refers to the list on screen: filtered while a search is active, otherwise the
     * full sorted list. The language is emitted before the navigation target so observers have it
     * when they navigate.
     */
    public void select(final int position) {
        if (filtered != null) {
            this.language.onNext(filtered.get(position));
        } else {
            this.language.onNext(this.languagesList.get(position));
        }
        next.onNext(DictionaryActivity.class);
        state.onNext("complete");
    }

    /**
     * An empty query drops the filter and shows the full list again. Any other query builds a
     * fresh filtered list in sorted order.
     */
    public void search(final String search) {
        if (search.isEmpty()) {
            if (filtered != null) {
                filtered.clear();
                filtered = null;
            }
            searching.onNext(false);
            languages.onNext(this.languagesList);
        } else {
            filtered = new ArrayList<>();
            String lowerCase = search.toLowerCase(Locale.ROOT);
            for (Language language : languagesList) {
                // Name and transcription match on any substring, while code and detailCode must
                // match the whole query. For example, "de" matches a language with code "de" and
                // also any name containing "de", but not a code of "den".
                if (
                    language.name.toLowerCase(Locale.ROOT).contains(lowerCase)
                        || language.transcription.toLowerCase(Locale.ROOT).contains(lowerCase)
                        || language.code.toLowerCase(Locale.ROOT).equals(lowerCase)
                        || language.detailCode.toLowerCase(Locale.ROOT).equals(lowerCase)
                ) {
                    filtered.add(language);
                }
            }
            searching.onNext(true);
            languages.onNext(filtered);
        }
    }

    /**
     * Unlike an empty search, clear also pushes "" to the search subject so the view can reset its
     * input field; it does not emit on searching.
     */
    public void clear() {
        filtered.clear();
        filtered = null;
        search.onNext("");
        languages.onNext(this.languagesList);
    }
}
