/*
 * Translates words the way the dictionary does, from the course's language into the user's, after
 * the language list has been fetched and stored.
 */
package de.dortevo.university.mobile.languageapplication.observable.translation;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.tools.Languages;
import de.dortevo.university.mobile.languageapplication.observable.language.DataObservable;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Look up words as Dictionary does: the course's language to the user's language. */
public class TranslationObservableTest extends ApiTestCase {

    @Test
    public void translatesATermOfTheCourseLanguage() throws InterruptedException {
        await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        LanguageObservable languages = Fi.get(LanguageObservable.class);
        // fetchAll returns both languages directly, but storing them is checked separately below.
        assertEquals(2, await(languages.fetchAll()).size());
        // the list is stored on the side; Dictionary and LanguagePicker read it from there later
        List<Language> stored = null;
        // Polls up to 60 times with 50 ms pauses, about three seconds, until the stored list holds
        // both languages; on timeout the size assertion below fails.
        for (int i = 0; i < 60 && (stored == null || stored.size() < 2); i++) {
            Thread.sleep(50);
            stored = await(Fi.get(DataObservable.class).fetchAll());
        }
        assertEquals(2, stored.size());

        // The course code "en" is first mapped to the dictionary's own code, while the target "de"
        // is used as it is.
        Language source = await(languages.fetchByLanguageCode(Languages.dortevoLanguageCodeToDictionaryLanguageCode("en")));
        Language target = await(languages.fetchByLanguageCode("de"));
        assertEquals("hallo", await(Fi.get(TranslationObservable.class).translateTerm(source.code, target.code, "Hello")).translation);
        // A word the backend does not know must fail; any RuntimeException passes.
        try {
            await(Fi.get(TranslationObservable.class).translateTerm(source.code, target.code, "Spaceship"));
            fail("translated an unknown word");
        } catch (RuntimeException expected) {
            // Dictionary shows "translation failed" and stays ready
        }
    }
}
