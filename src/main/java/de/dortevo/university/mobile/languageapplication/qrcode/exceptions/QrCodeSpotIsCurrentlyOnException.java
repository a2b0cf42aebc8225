/*
 * Fixed-message QR failure, under the detailed base, reporting that a spot is currently on.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.exceptions;

public class QrCodeSpotIsCurrentlyOnException extends QrCodeDetailedException {

    public QrCodeSpotIsCurrentlyOnException() {
        super("Qr code failed to process, spot is currently on");
    }
}
