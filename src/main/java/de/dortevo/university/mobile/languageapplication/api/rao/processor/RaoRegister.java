/*
 * Holds one process-wide handler that Processor uses whenever it is non-null.
 */
package de.dortevo.university.mobile.languageapplication.api.rao.processor;

public final class RaoRegister {

    public static TransactionHandler transactionHandler = null;

    private RaoRegister() { }

}
