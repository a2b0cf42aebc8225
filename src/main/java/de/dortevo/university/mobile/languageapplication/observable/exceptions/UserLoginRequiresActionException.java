package de.dortevo.university.mobile.languageapplication.observable.exceptions;

import org.json.JSONObject;

/**
 * The server asks the user for an action (e.g. SET_PASSWORD, USE_PASSWORD_TOKEN, UNAUTHORIZED)
 * before a login can go on; parameters hold the action's details, or null. Unchecked because it
 * extends IllegalStateException, so callers need not declare it.
 */
public class UserLoginRequiresActionException extends IllegalStateException {
    private final String action;
    private final JSONObject parameters;

    public UserLoginRequiresActionException(final String action, final JSONObject parameters) {
        super("User login requires action: " + action);

        this.action = action;
        this.parameters = parameters;
    }

    public String getAction() {
        return action;
    }

    public JSONObject getParameters() {
        return parameters;
    }
}
