package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.io.File;
import java.net.Socket;

/**
 * Base class for file specific progress events
 */
public class FileProgress extends Progress
{
   public final File file;

   /**
    * Creates this event instance
    */
   public FileProgress(final Socket socket,final File file,final long current,final long total)
   {
      super(socket, current, total);
      this.file=file;
   }
}
