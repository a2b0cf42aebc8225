package de.dortevo.university.mobile.languageapplication.protokol.protocol.client;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.Constants;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.CommandHandler;

/**
 * Switches the reader into file mode
 * to receive the file announced by the command.
 */
public class SendFileHandler extends CommandHandler
{
  /**
   * Constructor of the class that receives
   * the represented command.
   * @param command that should be processed
   * @param controller representing this handler's context
   */
  public SendFileHandler ( final Command command, final ConnectionController controller )
  {
    super( command, controller );
  }
  
  /**
   * The SendFile command is passed along with the mode switch so the reader gets the announced
   * file details. Unlike ModeHandler, no confirmation is sent.
   */
  @Override
  public void handle ( )
  {
    // mode 1 is the file transfer mode
    controller.reader.swapMode( Constants.MODE_FILE, command );
  }
}
