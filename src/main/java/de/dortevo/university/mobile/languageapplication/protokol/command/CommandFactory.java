/*
 * Turns a generic Command into the subclass that matches its action, so callers can read typed
 * fields instead of raw JSON.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import org.json.JSONException;

public class CommandFactory {

    private CommandFactory() {

    }

    /**
     * Only a failure to decode or parse the envelope throws; a known action with bad parameters
     * does not.
     */
    public static Command get(final String encoded) throws JSONException {
        return get(new Command(encoded));
    }

    /**
     * Compares action with each known ACTION string in turn; an exact, case-sensitive match picks
     * the subclass.
     */
    public static Command get(final Command command) {
        try {
            if (command.action.equals(Welcome.ACTION)) {
                return new Welcome(command.parameters);
            } else if (command.action.equals(Confirm.ACTION)) {
                return new Confirm(command.parameters);
            } else if (command.action.equals(Mode.ACTION)) {
                return new Mode(command.parameters);
            } else if (command.action.equals(Identify.ACTION)) {
                return new Identify(command.parameters);
            } else if (command.action.equals(Waiting.ACTION)) {
                return new Waiting(command.parameters);
            } else if (command.action.equals(LifecycleState.ACTION)) {
                return new LifecycleState(command.parameters);
            } else if (command.action.equals(ExportedMetadata.ACTION)) {
                return new ExportedMetadata(command.parameters);
            } else if (command.action.equals(OfferFile.ACTION)) {
                return new OfferFile(command.parameters);
            } else if (command.action.equals(SendFile.ACTION)) {
                return new SendFile(command.parameters);
            } else if (command.action.equals(Logs.ACTION)) {
                return new Logs(command.parameters);
            }
        } catch (JSONException e) {
            /* do nothing */
        }
        // Returned when the action is unknown or the subclass constructor throws, for example a
        // MODE command with no "mode" key stays a plain Command.
        return command;
    }
}
