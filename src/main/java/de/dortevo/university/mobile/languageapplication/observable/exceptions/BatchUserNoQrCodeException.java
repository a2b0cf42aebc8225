/*
 * Unchecked IllegalStateException with a fixed message saying a batch user has no QR code.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class BatchUserNoQrCodeException extends IllegalStateException {

    public BatchUserNoQrCodeException() {
        super("Batch user doesn't have a qr code");
    }

}
