package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.io.File;
import java.net.Socket;

/**
 * Represents a successfully received file
 */
public class FileReceived extends Event
{
   public final File file;

   /**
    * Creates this event instance
    */
   public FileReceived(final Socket socket,final File file)
   {
      super(socket);
      this.file=file;
   }
}
