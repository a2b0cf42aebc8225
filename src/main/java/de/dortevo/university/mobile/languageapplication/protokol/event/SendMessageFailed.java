package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

/**
 * An error occurred when sending a message
 */
public class SendMessageFailed extends Event
{
   public final Exception exception;

   /**
    * Creates this event instance
    */
   public SendMessageFailed(final Socket socket,final Exception exception)
   {
      super(socket);
      this.exception=exception;
   }
}
