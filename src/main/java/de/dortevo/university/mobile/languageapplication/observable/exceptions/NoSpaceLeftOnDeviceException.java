/*
 * Unchecked IllegalStateException with a fixed message saying no space is left on the device.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class NoSpaceLeftOnDeviceException extends IllegalStateException {

    public NoSpaceLeftOnDeviceException() {
        super("No space left on device");
    }

}
