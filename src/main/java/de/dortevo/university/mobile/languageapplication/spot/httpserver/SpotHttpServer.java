/*
 * Embeds a NanoHTTPD server that sends every request through a ServeFactory obtained from
 * FactoryButler, by default with the "default" prefix on port 8192. run starts listening and then
 * the lifecycle hooks. finish stops the server, unregisters plugins and runs the completion hooks,
 * and the running flag keeps both from repeating.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.factories.FactoryButler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.plugins.Plugin;

import fi.iki.elonen.NanoHTTPD;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpotHttpServer extends NanoHTTPD {

	public final PublishSubject<Event> events;
	protected final ServeShared serveShared;
	protected final List<Plugin> plugins;
	protected final ServeFactory serveFactory;
	protected boolean running;

	public SpotHttpServer() {
		super(8192);

		this.events = PublishSubject.create();
		this.serveShared = new ServeShared(events);
		this.plugins = new ArrayList<>();
		this.serveFactory = FactoryButler.get("default", serveShared);
	}

	public SpotHttpServer(final String prefix) {
		super(8192);

		this.events = PublishSubject.create();
		this.serveShared = new ServeShared(events);
		this.plugins = new ArrayList<>();
		this.serveFactory = FactoryButler.get(prefix, serveShared);
	}

	public SpotHttpServer(final String prefix, final int port) {
		super(port);

		this.events = PublishSubject.create();
		this.serveShared = new ServeShared(events);
		this.plugins = new ArrayList<>();
		this.serveFactory = FactoryButler.get(prefix, serveShared);
	}

	/**
	 * The injected factory carries its own ServeShared, not the one created here, so extras set
	 * through setExtra reach its handlers only if the two are the same object.
	 */
	protected SpotHttpServer(final ServeFactory serveFactory, final int port) {
		super(port);

		this.events = PublishSubject.create();
		this.serveShared = new ServeShared(events);
		this.plugins = new ArrayList<>();
		this.serveFactory = serveFactory;
	}

	public PublishSubject<Event> getEvents() {
		return events;
	}

	/**
	 * Matches the exact runtime class, so a subclass of _class is not found; returns null when
	 * absent.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Plugin> T getPlugin(Class<T> _class) {
		for (Plugin plugin : plugins) {
			if (plugin.getClass() == _class) {
				return (T) plugin;
			}
		}

		return null;
	}

	/**
	 * Duplicates, judged by equals, are rejected. The plugin is added before its register callback
	 * runs, so getPlugin already finds it there.
	 */
	public boolean registerPlugin(final Plugin plugin) {
		if (plugins.indexOf(plugin) == -1) {
			plugins.add(plugin);
			plugin.register(this);
			return true;
		}
		return false;
	}

	public boolean unregisterPlugin(final Plugin plugin) {
		if (plugins.indexOf(plugin) != -1) {
			plugins.remove(plugin);
			plugin.unregister();
			return true;
		}
		return false;
	}

	/**
	 * Removes each plugin from the front of the list before its unregister callback runs.
	 */
	public void unregisterPlugins() {
		while (plugins.size() > 0) {
			Plugin plugin = plugins.remove(0);
			plugin.unregister();
		}
	}

	/**
	 * Starts on a non-daemon thread with NanoHTTPD's default socket read timeout. The lifecycle
	 * initialize runs only once the socket is up, and a failed start leaves running false.
	 */
	public boolean run() {
		if (!running) {
			try {
				start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);

				serveFactory.initialize();

				running = true;
			} catch (IOException ignore) {
				running = false;
			}
		}
		return running;
	}

	public void finish() {
		if (running) {
			stop();

			unregisterPlugins();

			serveFactory.complete();

			running = false;
		}

		// Cache clearing runs on every call, even when the server was not running.
		CacheAuthorizationHandler.clearCache();
	}

	public boolean isRunning() {
		return running;
	}

	public void setExtra(final String name, final Object value) {
		serveShared.extras.put(name, value);
	}

	public Object getExtra(final String name) {
		return serveShared.extras.get(name);
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			// Serve the requested page
			List<Class<? extends RequestHandler>> skip = new ArrayList<>();
			Response response = null;
			// A handler returns null to decline; the loop then asks the factory again with the
			// grown skip list, which moves on to the next matching entry or the unknown endpoint.
			do {
				RequestHandler requestHandler = serveFactory.get(session, skip);

				response = requestHandler.serve(session);
			} while (response == null);

			return response;
		} catch (Exception e) {
			return newFixedLengthResponse(
					Response.Status.SERVICE_UNAVAILABLE,
					"application/json",
					"{\"unexpected_exception\":\"" + e + "\"}"
			);
		}
	}
}
