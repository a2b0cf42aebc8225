package de.dortevo.university.mobile.languageapplication.protokol.message;

import de.dortevo.university.mobile.languageapplication.protokol.Callable;
import de.dortevo.university.mobile.languageapplication.protokol.Constants;
import de.dortevo.university.mobile.languageapplication.protokol.ConsumablePool;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.InputStream;
import java.net.Socket;

/**
 * Contains either a {@link CommandHandler} or {@link FileHandler} which reads messages
 * from the bound {@link InputStream}
 */
public class Reader extends ConsumablePool
{
	protected final Socket socket;
	protected final InputStream inputStream;
	protected final Callable terminate;
	protected final PublishSubject<Event> event;
	protected MessageHandler handler;
	protected int mode;
	protected int previousMode;
	protected Callable swapModeCallback;
	protected boolean connected;

	/**
	 * Creates this {@link Reader}
	 */
	public Reader(final Socket socket,
	              final InputStream inputStream,
	              final Callable terminate,
	              final PublishSubject<Event> event)
	{
		this.socket=socket;
		this.inputStream=inputStream;
		this.terminate=terminate;
		this.event=event;

		mode=Constants.MODE_UNDEFINED;
		previousMode=Constants.MODE_UNDEFINED;
	}

	/**
	 * Restores the mode saved by the previous {@link #swapMode(int)}
	 */
	public void swapMode()
	{
		if(previousMode!=Constants.MODE_UNDEFINED)
		{
			final int previousMode=this.previousMode;
			this.previousMode=Constants.MODE_UNDEFINED;
			setMode(previousMode);
		}
	}

	/**
	 * Swaps the mode while at the same time saving the prior one
	 */
	public void swapMode(final int mode)
	{
		swapMode(mode,null);
	}

	/**
	 * Swaps the mode while at the same time saving the prior one
	 */
	public void swapMode(final int mode,final Command command)
	{
		previousMode=this.mode;
		setMode(mode,command);
	}

	/**
	 * Sets the {@link MessageHandler}
	 */
	public void setMode(final int mode)
	{
		setMode(mode,null);
	}

	/**
	 * Sets the {@link MessageHandler}, the {@link Command} can be null under some circumstances
	 */
	public void setMode(final int mode,final Command command)
	{
		// dont set the same mode twice
		if(this.mode!=mode)
		{
			this.mode=mode;

			// stop the current handler
			if(handler!=null)
			{
				handler.stop();
				handler=null;
			}

			// reset/clear the swap mode callback if we have one
			if(swapModeCallback!=null)
				swapModeCallback=null;

			// create the message handler: void, command or file mode
			if(mode==Constants.MODE_VOID)
				handler=new VoidHandler(socket,inputStream,terminate,event);
			else if(mode==Constants.MODE_COMMAND)
				handler=new CommandHandler(socket,inputStream,terminate,event);
			else if(mode==Constants.MODE_FILE)
			{
				swapModeCallback=new Callable(){ @Override public void execute(){ swapMode(); } };
				handler=new FileHandler(socket,inputStream,terminate,event,command,swapModeCallback);
			}

			ensureHandlerConnect();
		}
	}

	@Override
	public void run()
	{
		// start in command mode
		setMode(Constants.MODE_COMMAND);
	}

	public void connect()
	{
		connected=true;
		ensureHandlerConnect();
	}

	@Override
	public void stop()
	{
		connected=false;

		if(handler!=null)
		{
			handler.stop();
			handler=null;
		}

		if(swapModeCallback!=null)
			swapModeCallback=null;
	}

	/**
	 * Connects the handler in case we already have a handler
	 */
	protected void ensureHandlerConnect()
	{
		if(connected && handler!=null)
			handler.connect();
	}
}
