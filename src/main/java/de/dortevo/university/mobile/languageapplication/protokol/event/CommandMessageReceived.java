package de.dortevo.university.mobile.languageapplication.protokol.event;

import de.dortevo.university.mobile.languageapplication.protokol.command.Command;

import java.net.Socket;

/**
 * New {@link Command} message received by the {@link Socket} associated with it and
 * its content deserialized to a {@link Command}
 */
public class CommandMessageReceived extends Event
{
   public final Command message;

   /**
    * Creates this event instance
    */
   public CommandMessageReceived(final Socket socket, final Command message)
   {
      super(socket);
      this.message = message;
   }
}
