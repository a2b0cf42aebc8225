/*
 * Picks the server-side handler for each incoming event or command by its runtime type and gives
 * it the shared controller. A Connected event maps to ConnectedHandler, Confirm to ConfirmHandler
 * and Mode to ModeHandler. Every other event or command yields null.
 */
package de.dortevo.university.mobile.languageapplication.protokol.protocol.server;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.Mode;
import de.dortevo.university.mobile.languageapplication.protokol.event.Connected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.CommandHandler;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.EventHandler;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.ProtocolHandlerFactory;

public class ServerFactory extends ProtocolHandlerFactory {
    public ServerFactory(ConnectionController controller) {
        super(controller);
    }

    @Override
    public EventHandler get(Event event) {
        if (event instanceof Connected) {
            return new ConnectedHandler(event, controller);
        } else {
            return null;
        }
    }

    @Override
    protected CommandHandler get(Command command) {
        // The checks use instanceof, so subclasses of Confirm or Mode also land on these handlers.
        if (command instanceof Confirm) {
            return new ConfirmHandler(command, controller);
        } else if (command instanceof Mode) {
            return new ModeHandler(command, controller);
        } else {
            return null;
        }
    }
}
