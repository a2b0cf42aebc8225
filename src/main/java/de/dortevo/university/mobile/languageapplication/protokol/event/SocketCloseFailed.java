/*
 * Event carrying the IOException thrown by Socket.close(), created with or without the socket it
 * concerns.
 */
package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.io.IOException;
import java.net.Socket;

/**
 * {@link Socket#close()} failed
 */
public class SocketCloseFailed extends Event
{
	public final IOException ioException;

	/**
	 * Creates this event instance
	 */
	public SocketCloseFailed(final IOException ioException){
		// The inherited socket stays null here, because Event's no-argument constructor sets it
		// so.
		this.ioException = ioException;
	}

	public SocketCloseFailed(final Socket socket, final IOException ioException) {
		super(socket);
		this.ioException = ioException;
	}
}
