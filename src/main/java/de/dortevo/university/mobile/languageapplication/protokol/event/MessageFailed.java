package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

/**
 * Produced when an error occurred when trying to read a message
 */
public class MessageFailed extends Event
{
    public final Exception exception;

    /**
     * Creates this event instance
     */
   public MessageFailed(final Socket socket,final Exception exception)
   {
      super(socket);
      this.exception=exception;
   }
}
