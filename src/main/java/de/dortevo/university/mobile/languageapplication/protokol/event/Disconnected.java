package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

/**
 * Disconnected from a {@link Socket}
 */
public class Disconnected extends Event
{
   /**
    * Creates this event instance
    */
   public Disconnected(final Socket socket)
   {
      super(socket);
   }
}
