package de.dortevo.university.mobile.languageapplication.observable.translation;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.tools.Languages;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** J12 look up words as Dictionary does: the course's language to the user's language. */
public class TranslationObservableTest extends ApiTestCase {

    @Test
    public void translatesATermOfTheCourseLanguage() {
        await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        Language source = await(Fi.get(LanguageObservable.class).fetchByLanguageCode(Languages.dortevoLanguageCodeToDictionaryLanguageCode("en")));
        Language target = await(Fi.get(LanguageObservable.class).fetchByLanguageCode("de"));

        assertEquals("hallo", await(Fi.get(TranslationObservable.class).translateTerm(source.code, target.code, "Hello")).translation);
        try {
            await(Fi.get(TranslationObservable.class).translateTerm(source.code, target.code, "Spaceship"));
            fail("translated an unknown word");
        } catch (RuntimeException expected) {
            // Dictionary shows "translation failed" and stays ready
        }
    }
}
