/*
 * MessageHandler with an empty run, so the input stream is never read while Reader keeps it as the
 * active handler in void mode.
 */
package de.dortevo.university.mobile.languageapplication.protokol.message;

import de.dortevo.university.mobile.languageapplication.protokol.Callable;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.InputStream;
import java.net.Socket;

/**
 * No-op {@link MessageHandler} that reads nothing
 */
public class VoidHandler extends MessageHandler
{
   public VoidHandler(final Socket socket,final InputStream inputStream,final Callable terminate,final PublishSubject<Event> event)
   {
      super(socket,inputStream,terminate,event);
   }

   /**
    * Returns at once; connect and stop still only toggle the inherited connected flag.
    */
   @Override
   public void run()
   {
   }
}
