/*
 * Applies a mode change that the peer requests. The reader switches to the new mode first, then a
 * successful MODE confirmation carrying that mode is written back.
 */
package de.dortevo.university.mobile.languageapplication.protokol.protocol.server;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.Mode;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.CommandHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeHandler extends CommandHandler {
    public ModeHandler(Command command, ConnectionController controller) {
        super(command, controller);
    }

    @Override
    public void handle() throws JSONException {
        int mode = ((Mode) command).mode;

        controller.reader.setMode(mode);

        // The parameters are built by concatenation, so mode 2 becomes {"mode":2}, under the same
        // "mode" key that ConfirmHandler reads with getInt.
        controller.writer.send(new Confirm(Confirm.compose(
            "MODE",
            true,
            new JSONObject("{\"mode\":" + mode + "}")
        )));
    }
}
