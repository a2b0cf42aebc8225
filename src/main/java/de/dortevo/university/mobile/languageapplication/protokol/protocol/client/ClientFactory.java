package de.dortevo.university.mobile.languageapplication.protokol.protocol.client;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.Mode;
import de.dortevo.university.mobile.languageapplication.protokol.command.SendFile;
import de.dortevo.university.mobile.languageapplication.protokol.command.Welcome;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.CommandHandler;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.EventHandler;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.ProtocolHandlerFactory;

/**
 * Derived implementation of a protokol factory
 * that specifically returns commands that are sent
 * from the server to the client.
 */
public class ClientFactory extends ProtocolHandlerFactory
{
  /**
   * Constructor of the class.
   * @param controller representing the created handler's context
   */
  public ClientFactory ( final ConnectionController controller )
  {
    super( controller );
  }
  
  @Override
  protected CommandHandler get ( final Command command )
  {
    // Only these four server commands have client handlers.
    if ( command instanceof Welcome )
    {
      return new WelcomeHandler( command, controller );
    }
    else if ( command instanceof Confirm )
    {
      return new ConfirmHandler( command, controller );
    }
    else if ( command instanceof Mode )
    {
      return new ModeHandler( command, controller );
    }
    else if ( command instanceof SendFile )
    {
      return new SendFileHandler( command, controller );
    }
    else
    {
      // Any other command gets no handler, so handler() returns null for it.
      return null;
    }
  }
  
  /**
   * As the client imposes no further restrictions
   * and thus doesn't require to intercept events
   * to give those a specific meaning, the return is null.
   */
  @Override
  public EventHandler get ( final Event event )
  {
    // Because this always returns null, every event that is not a received command gets no handler
    // on the client.
    return null;
  }
}
