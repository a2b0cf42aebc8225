package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

/**
 * Base event class
 *
 */
public abstract class Event
{
	public final Socket socket;

	/**
	 * Creates a new socket less {@link Event} instance
	 */
	public Event() {
		this.socket = null;
	}

	/**
	 * Creates this event instance
	 * @param socket {@link java.net.Socket} bound to the {@link Event}
	 */
	public Event(final Socket socket) {
		this.socket = socket;
	}
}
