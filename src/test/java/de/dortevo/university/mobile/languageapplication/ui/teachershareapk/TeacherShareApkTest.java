/*
 * Tests sharing the app from the teacher's phone over local HTTP. After joining a classroom Wi-Fi,
 * the activity shows a download link. The test fetches that link with LocalHttp and checks the
 * response.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachershareapk;

import android.content.Intent;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.spot.ClassroomWifi;
import de.dortevo.university.mobile.languageapplication.spot.LocalHttp;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The teacher shares the app; a phone on the same Wi-Fi downloads it from the address in the QR code. */
public class TeacherShareApkTest extends AppTestCase {
    @Test
    public void phonesDownloadTheLatestApkFromTheTeacher() throws Exception {
        ClassroomWifi.join("Classroom");
        TeacherShareApkActivity activity = start(TeacherShareApkActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), TeacherShareApkActivity.class), 1);
        try {
            TextView link = activity.findViewById(R.id.qrTextView);
            // Waits up to 60 rounds for the link text, which appears only after the server has
            // started.
            until(60, () -> link.getText().toString().startsWith("http"));
            assertEquals("http://127.0.0.1:8181/latest.apk", link.getText().toString());

            LocalHttp apk = LocalHttp.get(8181, "/latest.apk");
            assertEquals(apk.body, 200, apk.code);
            // A response starting with "PK" is a ZIP archive, the format of an APK.
            assertTrue(apk.body.startsWith("PK"));
            // Only the APK path is served; another path answers 404.
            assertEquals(404, LocalHttp.get(8181, "/identify").code);
        } finally {
            activity.getViewModel().destroyServer();
            activity.finish();
        }
    }
}
