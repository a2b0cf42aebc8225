/*
 * An IllegalStateException with a fixed message that keeps the given console message list by
 * reference, not as a copy.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer;

import java.util.List;

public class ConsumerKitWrapperRuntimeException extends IllegalStateException {

    public final List<String> consoleMessages;

    public ConsumerKitWrapperRuntimeException(final List<String> consoleMessages) {
        super("Consumer kit wrapper runtime exception");

        this.consoleMessages = consoleMessages;
    }

}
