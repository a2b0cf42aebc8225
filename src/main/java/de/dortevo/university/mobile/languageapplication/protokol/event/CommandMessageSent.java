package de.dortevo.university.mobile.languageapplication.protokol.event;

import de.dortevo.university.mobile.languageapplication.protokol.command.Command;

import java.net.Socket;

/**
 * Produced when a {@link Command} message has been sent
 */
public class CommandMessageSent extends Event
{
   public final Command message;

   /**
    * Creates this event instance
    */
   public CommandMessageSent(final Socket socket,final Command message)
   {
      super(socket);
      this.message = message;
   }
}
