/*
 * Fixed-message QR failure whose text reports that a server is already connected; it extends the
 * detailed base.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.exceptions;

public class QrCodeSpotClientAlreadyConnectedException extends QrCodeDetailedException {


    public QrCodeSpotClientAlreadyConnectedException() {
        super("Qr code failed to process, server already connected");
    }
}
