package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

/**
 * Produced when a new connection is accepted
 */
public class ConnectionAccepted extends Event
{
   /**
    * Creates this event instance
    */
   public ConnectionAccepted(final Socket socket){
      super(socket);
   }
}
