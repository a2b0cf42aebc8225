package de.dortevo.university.mobile.languageapplication.protokol.protocol.client;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.Welcome;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.CommandHandler;

import org.json.JSONException;

/**
 * Answers the server's welcome with a confirmation if the
 * announced protocol version is supported, otherwise rejects
 * it and terminates the connection.
 */
public class WelcomeHandler extends CommandHandler
{
  /**
   * Constructor of the class that receives
   * the represented command.
   * @param command that should be processed
   * @param controller representing this handler's context
   */
  public WelcomeHandler ( final Command command, final ConnectionController controller )
  {
    super( command, controller );
  }
  
  @Override
  public void handle () throws JSONException
  {
    // Version 1 and above is accepted, while 0 or a negative version is rejected.
    if ( ( (Welcome) command ).version >= 1 )
    {
      controller.writer.send( new Confirm( "WELCOME", true ) );
    }
    else
    {
      // The rejection is sent before terminating so the server receives the answer before the
      // connection ends.
      controller.writer.send( new Confirm( "WELCOME", false ) );
      controller.terminate.execute();
    }
  }
}
