/*
 * Abstract IllegalStateException base that gives each QR failure subclass its fixed message text.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.exceptions;

public abstract class QrCodeDetailedException extends IllegalStateException {

    public QrCodeDetailedException(final String s) {
        super(s);
    }
}
