/*
 * Starts the QR scan screen and follows its buttons to two screens. The first test feeds the scan
 * view model a string that is no code of this app, presses the error-code button and checks that
 * the opened screen lists the failed text and the connection labels. The second test opens the
 * help menu and checks that the info screen names each kind of code. follow() yields the activity
 * that the scan screen started.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode;

import android.app.Activity;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.info.QrCodeScanInfoActivity;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The scan screen's help: after a code the app can't read it opens the error-code screen with the code and the connections; its help button opens a page on what each code does. */
public class ErrorCodeActivityTest extends AppTestCase {
    @Test
    public void theFailedCodeIsShownWithTheConnections() throws Exception {
        QrCodeScanActivity scan = start(QrCodeScanActivity.class, new Intent(), 1);
        // The text is passed straight to processQrCode instead of coming from a camera; idle lets
        // processing finish before the button is pressed.
        scan.getViewModel().processQrCode("no code of this app");
        idle(3);
        scan.findViewById(R.id.openErrorCodeButton).performClick();
        Activity errors = follow(scan, 2);
        assertTrue(String.valueOf(errors), errors instanceof ErrorCodeActivity);
        // The screen's text dump is the failure message, and until's result is asserted so a
        // timeout fails the test.
        assertTrue(Screen.text(errors), until(30, () -> Screen.read(errors).containsAll(List.of(errors.getString(R.string.error_code_qr_code),
                "no code of this app", errors.getString(R.string.error_code_internet), errors.getString(R.string.error_code_spot_server)))));
    }

    @Test
    public void theHelpPageSaysWhatEachCodeDoes() throws Exception {
        QrCodeScanActivity scan = start(QrCodeScanActivity.class, new Intent(), 1);
        scan.findViewById(R.id.topMenuHelp).performClick();
        Activity help = follow(scan, 2);
        assertTrue(String.valueOf(help), help instanceof QrCodeScanInfoActivity);
        assertTrue(Screen.text(help), Screen.read(help).containsAll(List.of(help.getString(R.string.qr_code_scan_info_login),
                help.getString(R.string.qr_code_scan_info_classroom), help.getString(R.string.qr_code_scan_info_teacher),
                help.getString(R.string.qr_code_scan_info_mesh), help.getString(R.string.qr_code_scan_info_groups))));
    }
}
