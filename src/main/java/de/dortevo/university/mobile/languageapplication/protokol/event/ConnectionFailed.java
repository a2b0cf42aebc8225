package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

/**
 * A connection has failed (either accepting connection or establishing an outgoing connection)
 */
public class ConnectionFailed extends Event
{
    public final Exception exception;

    /**
     * Creates this event instance
     */
    public ConnectionFailed(final Exception exception){
        this.exception=exception;
    }
   public ConnectionFailed(final Socket socket,final Exception exception){
      super(socket);
      this.exception=exception;
   }
}
