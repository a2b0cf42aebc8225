/*
 * Shared timing constants for QR code processing, all measured in milliseconds; the private
 * constructor prevents instances.
 */
package de.dortevo.university.mobile.languageapplication.qrcode;

import java.util.concurrent.TimeUnit;

public final class QrCode {

    public static final long DEFAULT_DELAY = 1500;
    public static final long DOUBLE_DELAY = 3000;
    public static final long DEFAULT_DEBOUNCE = 500;
    public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;

    private QrCode() {
    }

}
