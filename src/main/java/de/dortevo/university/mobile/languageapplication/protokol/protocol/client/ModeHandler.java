package de.dortevo.university.mobile.languageapplication.protokol.protocol.client;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.Mode;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.CommandHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the server's demand to switch the pipeline
 * to another mode. Recapitulates the received demand and
 * echoes it as accomplished command.
 */
public class ModeHandler extends CommandHandler
{
  /**
   * Constructor of the class that receives
   * the represented command.
   * @param command that should be processed
   * @param controller representing this handler's context
   */
  public ModeHandler ( final Command command, final ConnectionController controller )
  {
    super( command, controller );
  }
  
  @Override
  public void handle ( ) throws JSONException
  {
    final int newMode = ( (Mode) command ).mode;
    
    // The reader switches before the confirmation is sent.
    controller.reader.setMode( newMode );
    
    // Echoes the mode as a parameter, for example {"mode":2} for mode 2. The send result is
    // ignored because failures are reported through the writer's event channel.
    controller.writer.send( new Confirm( Confirm.compose( "MODE", true, new JSONObject( "{\"mode\":" + newMode + "}" ) ) ) );
  }
}
