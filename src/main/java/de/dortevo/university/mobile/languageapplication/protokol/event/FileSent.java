/*
 * Event carrying the file that was fully sent, bound to the socket it went over.
 */
package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.io.File;
import java.net.Socket;

/**
 * Represents a successfully sent file
 */
public class FileSent extends Event
{
   public final File file;

   public FileSent(final Socket socket, final File file)
   {
      super(socket);
      this.file=file;
   }
}
