/*
 * Handles the peer's confirmations during the server-side handshake. After a successful WELCOME
 * confirmation, the server asks the peer to switch to command mode and records welcomeConfirmed in
 * the controller's session map. A successful MODE confirmation switches the reader to the
 * confirmed mode. The first such confirmation after the welcome also sends a Waiting command.
 * Confirmations with success false, or with any other subject, change nothing.
 */
package de.dortevo.university.mobile.languageapplication.protokol.protocol.server;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.Constants;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.Mode;
import de.dortevo.university.mobile.languageapplication.protokol.command.Waiting;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.CommandHandler;

import org.json.JSONException;

public class ConfirmHandler extends CommandHandler {
    public ConfirmHandler(Command command, ConnectionController controller) {
        super(command, controller);
    }

    @Override
    public void handle() throws JSONException {
        String what = ((Confirm) command).what;
        boolean success = ((Confirm) command).success;

        if (what.equals("WELCOME") && success) {
            controller.writer.send(new Mode(Constants.MODE_COMMAND));

            controller.session.put(
                "welcomeConfirmed",
                true
            );
        } else if (what.equals("MODE") && success) {
            // getInt throws JSONException when the parameters lack "mode", so the reader keeps its
            // old mode and nothing below runs.
            controller.reader.setMode(command.parameters.getInt("mode"));

            // Both keys gate Waiting. A MODE confirmation that arrives before the welcome sends
            // nothing, and once firstModeConfirmed is set, later confirmations only switch the
            // reader.
            if (controller.session.containsKey("welcomeConfirmed") &&
                !controller.session.containsKey("firstModeConfirmed")
            ) {
                controller.session.put(
                        "firstModeConfirmed",
                        true
                );

                controller.writer.send(new Waiting());
            }
        }
    }
}
