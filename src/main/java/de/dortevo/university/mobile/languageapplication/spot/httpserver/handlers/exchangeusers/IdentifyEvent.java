/*
 * Event emitted when a client identifies itself successfully; it carries the client's IP, and
 * cloneWith copies the IP and date and attaches a user.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class IdentifyEvent extends ClientEvent {

	public static final String NAME = "identifyEvent";

	public IdentifyEvent(final String ip) {
		super(NAME, ip);
	}

	/**
	 * Used only by cloneWith, so the copy keeps the original date.
	 */
	private IdentifyEvent(
			final String ip,
			final User user,
			final Date date
	) {
		super(NAME, ip, user, date);
	}

	@Override
	protected String message() {
		return "Client with ip: " + ip + " identified";
	}

	@Override
	public IdentifyEvent cloneWith(final User user) {
		return new IdentifyEvent(ip, user, date);
	}
}
