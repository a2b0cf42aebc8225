package de.dortevo.university.mobile.languageapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app the way Android does (the manifest's
 * Application, then its launcher activity) and prints what each screen it reaches shows.
 * Left out of the normal test run (pom: surefire excludes).
 */
public class StartApp extends AppTestCase {
    @Test
    public void start() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = start(launcher, launch, 3);
        for (int i = 0; screen != null && i < 5; i++) {
            System.out.println("=== " + screen.getClass().getSimpleName());
            for (String line : Screen.read(screen)) System.out.println("  " + line);
            screen = follow(screen, 3);
        }
    }
}
