package de.dortevo.university.mobile.languageapplication.ui.main;

import android.app.Activity;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

public class ExploreMainTest extends ApiTestCase {
    @Test
    public void explore() throws Exception {
        Fi.get(UserAuthenticationObservable.class).registerAnonymous().blockingGet();
        Activity screen = start(MainActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class), 3);
        for (int i = 0; screen != null && i < 4; i++) {
            System.out.println("=== " + screen.getClass().getSimpleName() + " " + screen.getIntent().getExtras());
            for (String line : Screen.read(screen)) System.out.println("  " + line);
            if (screen.getClass().getSimpleName().equals("SubjectSelectActivity")) {
                screen.findViewById(de.dortevo.university.mobile.languageapplication.R.id.englishListButton).performClick(); idle(2);
            }
            screen = follow(screen, 3);
        }
    }
}
