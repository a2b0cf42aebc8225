package de.dortevo.university.mobile.languageapplication.ui.main;

import android.app.Activity;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;

public class ExploreMainTest extends StudentTestCase {
    void dump(Activity a) {
        layout(a.getWindow().getDecorView());
        System.out.println("=== " + a.getClass().getSimpleName() + " " + a.getIntent().getExtras());
        for (String line : Screen.read(a)) System.out.println("  " + line);
    }
    @Test public void j33() throws Exception {
        backend.addUser("ed", "secret1", "ed@example.org", "CONTENT_SERVICE.statuses_visibility_role");
        await(Fi.get(UserAuthenticationObservable.class).loginPersonal("ed", "secret1"));
        chooseCourse(1);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        android.view.MenuItem item = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.navigationView)).getMenu().findItem(R.id.unpublishedContent);
        System.out.println("VISIBLE " + item.isVisible());
        Activity a = main;
        // click the drawer item
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.unpublishedContent, 0); idle(1);
        for (int i = 0; i < 4; i++) {
            Intent o = opened(a); System.out.println("OPENED " + o + " " + (o == null ? "" : o.getExtras()));
            if (o == null) break;
            @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(o.getComponent().getClassName());
            a = start(c, o, 3); dump(a);
            if (i == 0) { click(a, "A1"); }
        }
    }
}
