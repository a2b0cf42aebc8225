package de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode;

import android.app.Activity;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** J23: after a code the app can't read, the scan screen's help opens the error-code screen with the code and the connections. */
public class ErrorCodeActivityTest extends AppTestCase {
    @Test
    public void theFailedCodeIsShownWithTheConnections() throws Exception {
        QrCodeScanActivity scan = start(QrCodeScanActivity.class, new Intent(), 1);
        scan.getViewModel().processQrCode("no code of this app");
        idle(3);
        scan.findViewById(R.id.openErrorCodeButton).performClick();
        Activity errors = follow(scan, 2);
        assertTrue(String.valueOf(errors), errors instanceof ErrorCodeActivity);
        assertTrue(Screen.text(errors), until(30, () -> Screen.read(errors).containsAll(List.of(errors.getString(R.string.error_code_qr_code),
                "no code of this app", errors.getString(R.string.error_code_internet), errors.getString(R.string.error_code_spot_server)))));
    }
}
