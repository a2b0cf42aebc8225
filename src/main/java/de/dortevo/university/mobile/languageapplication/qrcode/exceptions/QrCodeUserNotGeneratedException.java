/*
 * Fixed-message QR failure for a code that points at a regular user rather than a generated one.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.exceptions;

public class QrCodeUserNotGeneratedException extends QrCodeDetailedException {


    public QrCodeUserNotGeneratedException() {
        super("Qr code points to regular (not generated) user");
    }
}
