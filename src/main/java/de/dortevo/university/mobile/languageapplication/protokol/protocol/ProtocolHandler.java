package de.dortevo.university.mobile.languageapplication.protokol.protocol;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;

import org.json.JSONException;

/**
 * Base implementation of a protocol handler which is
 * mandated to exactly access one public function to let
 * the implementing classes execute business logic.
 */
public abstract class ProtocolHandler
{
  /**
   * Context in which this particular handler is executed.
   */
  protected final ConnectionController controller;
  
  /**
   * Constructor of the class that receives the executing context.
   * @param controller representing this handler's context
   */
  public ProtocolHandler ( final ConnectionController controller )
  {
    // Handlers act on the connection only through this controller, for example its reader, writer
    // and terminate action.
    this.controller = controller;
  }
  
  /**
   * Entrypoint for executing particular implementations.
   * @throws JSONException if parameters of a command could not be fetched
   */
  @SuppressWarnings ( "RedundantThrows" )
  public abstract void handle ( ) throws JSONException;
}
