package de.dortevo.university.mobile.languageapplication.protokol.message;

import de.dortevo.university.mobile.languageapplication.protokol.Callable;
import de.dortevo.university.mobile.languageapplication.protokol.ConsumablePool;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.InputStream;
import java.net.Socket;

/**
 * Abstract message handler used as base class to read either a command or a file
 */
public abstract class MessageHandler extends ConsumablePool
{
	protected final Socket socket;
	protected final InputStream inputStream;
	protected final Callable terminate;
	protected boolean connected;

	/**
	 * Creates this message handler
	 * @param socket Bound {@link Socket} that will be used to read messages from
	 */
	public MessageHandler(final Socket socket,
						  final InputStream inputStream,
	                      final Callable terminate,
						  final PublishSubject<Event> event)
	{
		super(event);
		this.socket=socket;
		this.inputStream =inputStream;
		this.terminate=terminate;
	}

	public void connect()
	{
		if(!connected)
		{
			connected=true;
			start();
		}
	}

	@Override
	public void stop()
	{
		connected=false;
	}
}
