/*
 * Signals a scanned QR code for a user who is already a teacher.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.exceptions;

public class QrCodeAlreadyTeacherException extends QrCodeDetailedException {


    public QrCodeAlreadyTeacherException() {
        super("Qr code failed to process, already a teacher");
    }
}
