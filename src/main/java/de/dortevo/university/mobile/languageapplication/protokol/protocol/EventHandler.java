package de.dortevo.university.mobile.languageapplication.protokol.protocol;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

/**
 * Specific implementation of an event handler whereby
 * the represented event is moved to the superclass instance.
 */
public abstract class EventHandler extends ProtocolHandler
{
  /**
   * Encapsulated event.
   */
  protected final Event event;
  
  /**
   * Constructor of the class that receives the represented event.
   * @param event that should be processed
   * @param controller representing this handler's context
   */
  public EventHandler ( final Event event, final ConnectionController controller )
  {
    super( controller );
    
    // Fixed at construction so that handle() works on the single event this handler was created
    // for.
    this.event = event;
  }
}
