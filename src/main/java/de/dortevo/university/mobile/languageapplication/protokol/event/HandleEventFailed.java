package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

import org.json.JSONException;

/**
 * Produced when handling an event failed
 */
public class HandleEventFailed extends Event
{
	public final JSONException jsonException;

	/**
	 * Creates this event instance
	 * @param socket {@link Socket} associated with the failed {@link Event}
	 * @param jsonException Occurred while handling the event
	 */
	public HandleEventFailed(final Socket socket, final JSONException jsonException){
		super(socket);
		this.jsonException = jsonException;
	}
}
