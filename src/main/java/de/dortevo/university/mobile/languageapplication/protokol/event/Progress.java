package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

/**
 * Progress event used to report the progress for a received file or message sent to the other side of a {@link Socket}
 */
public class Progress extends Event
{
   public final long current;
   public final long total;
   public final double progress;

   public Progress(final Socket socket,final long current,final long total)
   {
      super(socket);
      this.current=current;
      this.total=total;

      this.progress=total==0?1.0:(double)current/total;
   }
}
