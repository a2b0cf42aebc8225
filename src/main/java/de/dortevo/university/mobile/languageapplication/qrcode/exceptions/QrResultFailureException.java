/*
 * Generic QR processing failure that extends IllegalStateException directly, outside the
 * detailed-exception base.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.exceptions;

public class QrResultFailureException extends IllegalStateException {


    public QrResultFailureException() {
        super("Qr code failed to process");
    }
}
