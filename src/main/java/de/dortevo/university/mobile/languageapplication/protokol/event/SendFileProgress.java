package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.io.File;
import java.net.Socket;

/**
 * Progress event used to report the progress for a sent file
 */
public class SendFileProgress extends FileProgress
{
   public SendFileProgress(final Socket socket,final File file,final long current,final long total)
   {
      super(socket,file,current,total);
   }
}
