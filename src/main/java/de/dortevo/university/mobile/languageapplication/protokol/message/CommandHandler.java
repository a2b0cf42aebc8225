/*
 * Reads length-prefixed command messages in a loop while connected. First a long header gives the
 * payload size, then that many bytes are gathered, turned into a String and parsed by
 * CommandFactory, and each result is published as CommandMessageReceived. Any exception leaves the
 * loop; if still connected, MessageFailed is published and terminate runs, while exceptions after
 * stop() are dropped silently.
 */
package de.dortevo.university.mobile.languageapplication.protokol.message;

import de.dortevo.university.mobile.languageapplication.protokol.Callable;
import de.dortevo.university.mobile.languageapplication.protokol.command.CommandFactory;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageReceived;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.event.MessageFailed;
import de.dortevo.university.mobile.languageapplication.protokol.tools.Buffers;
import de.dortevo.university.mobile.languageapplication.protokol.tools.Bytes;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.json.JSONException;

/**
 * {@link MessageHandler} for command messages
 */
public class CommandHandler extends MessageHandler
{
   public CommandHandler(final Socket socket,final InputStream inputStream,final Callable terminate,final PublishSubject<Event> event)
   {
      super(socket,inputStream,terminate,event);
   }

   @Override
   public void run() {
      try
      {
         while(connected)
            getNextMessage(getNextMessageLength());
      }catch(Exception e){
         if(connected) {
            event.onNext(new MessageFailed(socket,e));
            terminate.execute();
         }
      }
   }

   protected long getNextMessageLength() throws Exception
   {
      // get the length of the next message
      final byte[] headerBuffer=Buffers.getEmptyLongBuffer();
      // readFully blocks until the whole header is filled and throws EOFException if the stream
      // ends first, which run reports as a failure.
      new DataInputStream(inputStream).readFully(headerBuffer);
      final long expectedLength=Bytes.bytesToLong(headerBuffer);
      return expectedLength;
   }

   protected void getNextMessage(final long expectedLength) throws JSONException, IOException
   {
      // read the message
      final ByteArrayOutputStream baos=new ByteArrayOutputStream();

      // read counts the payload bytes gathered so far; the loop ends once it reaches
      // expectedLength, the stream ends, or connected drops.
      long read=0;
      int count;
      boolean doneReading=false, endOfStream=false;
      do
      {
         // get the next appropriate packet size
         final byte[] buffer=Buffers.getEmptyBuffer(read,expectedLength);

         // if some how we get 0 size packets
         if(buffer.length==0)
            count=0;
         else
            count=inputStream.read(buffer);


         // end of the stream -> the client probably just closed the connection
         if(count==-1)
            endOfStream=true;
         else
         {
            // Only count bytes are copied, since one read may fill just part of the buffer.
            baos.write(buffer,0,count);
            read+=count;

            // we successfully read our JSON message
            if(read>=expectedLength)
               doneReading=true;
         }

      }while(connected && !doneReading && !endOfStream);


      // only notify about the received message while still connected
      if(connected)
      {
         // new String uses the platform default charset, and a JSONException from parsing
         // propagates to run, which publishes MessageFailed and terminates.
         event.onNext(new CommandMessageReceived(socket , CommandFactory.get(new String(baos.toByteArray()))));
      }
   }
}
