package de.dortevo.university.mobile.languageapplication.protokol.protocol;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageReceived;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

/**
 * A protocol factory uses specific parameters to create concrete
 * instances of the command and event handler implementations
 * for state change reactions and to react to commands.
 */
public abstract class ProtocolHandlerFactory
{
  /**
   * Context in which a created handler is executed.
   */
  protected final ConnectionController controller;
  
  /**
   * Constructor of the class that receives the handler's context.
   * @param controller representing the created handler's context
   */
  public ProtocolHandlerFactory ( final ConnectionController controller )
  {
    // Passed to every handler this factory creates, so all handlers share one connection context.
    this.controller = controller;
  }
  
  /**
   * @param event resolves the command from if the event contains one internally.
   *              In any other case the event itself is used.
   * @return instance of the requested command or event handler,
   *         which should perform the received command or event
   */
  public ProtocolHandler handler ( final Event event )
  {
    // A received command is unwrapped and dispatched by its command type. Any other event goes to
    // the event overload. Either overload may return null when no handler exists, so callers must
    // check for null.
    return event instanceof CommandMessageReceived ? get( ( (CommandMessageReceived) event ).message ) : get( event );
  }
  
  /**
   * @param command for which appropriate logic should be executed
   * @return an implementation of a {@link CommandHandler} that resembles
   *         the specified command's logic.
   */
  protected abstract CommandHandler get ( final Command command );
  
  /**
   * @param event for which appropriate logic should be executed
   * @return an implementation of a {@link EventHandler} that resembles
   *         the specified event's logic.
   */
  protected abstract EventHandler get ( final Event event );
}
