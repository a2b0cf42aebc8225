package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.io.IOException;

/**
 * An error occurred when accepting a connection
 */
public class AcceptingConnectionFailed extends Event
{
   public final IOException ioException;

   /**
    * Creates this event instance
    */
   public AcceptingConnectionFailed(final IOException ioException) {
      this.ioException = ioException;
   }
}
