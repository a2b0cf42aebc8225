package de.dortevo.university.mobile.languageapplication.protokol.protocol.client;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.CommandHandler;

import org.json.JSONException;

/**
 * Reacts to positive answers of the server
 * in case a command should have been answered
 * with an approval.
 */
public class ConfirmHandler extends CommandHandler
{
  /**
   * Constructor of the class that receives
   * the represented command.
   * @param command that should be processed
   * @param controller representing this handler's context
   */
  public ConfirmHandler ( final Command command, final ConnectionController controller )
  {
    super( command, controller );
  }
  
  @Override
  public void handle ( ) throws JSONException
  {
    final String what = ( (Confirm) command ).what;
    final boolean allow = ( (Confirm) command ).success;
    
    // Only an approved MODE confirmation changes the reader. Rejections and confirmations of other
    // commands are ignored.
    if ( what.equals( "MODE" ) && allow )
    {
      // getInt throws JSONException when "mode" is missing or not an integer, and the exception
      // passes to the caller of handle().
      controller.reader.setMode( command.parameters.getInt( "mode" ) );
    }
  }
}
