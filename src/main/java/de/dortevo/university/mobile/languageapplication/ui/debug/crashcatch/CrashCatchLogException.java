/*
 * Unchecked exception whose message is the given log text prefixed with "crash catch exception: ".
 */
package de.dortevo.university.mobile.languageapplication.ui.debug.crashcatch;

@SuppressWarnings("SpellCheckingInspection")
public class CrashCatchLogException extends IllegalStateException {
    //<editor-fold desc="Construction">

    public CrashCatchLogException(final String log) {
        super("crash catch exception: " + log);
    }
    //</editor-fold>
}
