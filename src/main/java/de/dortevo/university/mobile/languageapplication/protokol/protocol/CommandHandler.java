package de.dortevo.university.mobile.languageapplication.protokol.protocol;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;

/**
 * Specific implementation of a command handler whereby
 * the represented command is moved to the superclass instance.
 */
public abstract class CommandHandler extends ProtocolHandler
{
  /**
   * Encapsulated command.
   */
  protected final Command command;
  
  /**
   * Constructor of the class that receives the represented command.
   * @param command that should be processed
   * @param controller representing this handler's context
   */
  public CommandHandler ( final Command command, final ConnectionController controller )
  {
    super( controller );
    
    // Fixed at construction. The client handlers cast it to the concrete command type they were
    // created for.
    this.command = command;
  }
}
