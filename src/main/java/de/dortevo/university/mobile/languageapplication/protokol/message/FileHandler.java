package de.dortevo.university.mobile.languageapplication.protokol.message;

import de.dortevo.university.mobile.languageapplication.protokol.Callable;
import de.dortevo.university.mobile.languageapplication.protokol.Constants;
import de.dortevo.university.mobile.languageapplication.protokol.ProtokolNotInitializedException;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.SendFile;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.event.FileReceived;
import de.dortevo.university.mobile.languageapplication.protokol.event.MessageFailed;
import de.dortevo.university.mobile.languageapplication.protokol.event.ReceiveFileProgress;
import de.dortevo.university.mobile.languageapplication.protokol.tools.Buffers;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * {@link MessageHandler} for received files
 */
public class FileHandler extends MessageHandler
{
   protected File file;
   protected FileOutputStream fileOutputStream;
   protected SendFile command;
   protected final Callable fileReceived;
   protected double previouslyReportedReceiveProgress;

   public FileHandler(final Socket socket,
                      final InputStream inputStream,
                      final Callable terminate,
                      final PublishSubject<Event> event,
                      final Command command,
                      final Callable fileReceived)
   {
      super(socket,inputStream,terminate,event);
      this.command=(SendFile) command;
      this.fileReceived=fileReceived;
      previouslyReportedReceiveProgress=-1;
   }

   @Override
   public void run()
   {
      try
      {
         // create the files/initialize
         initialize();

         try
         {
            long read=0;
            int count;
            boolean donePacking=false, endOfStream=false;

            final long total=command.size;

            // report the initial progress
            reportReceiveProgress(file,read,total);

            do
            {
               // get the next appropriate packet size
               final byte[] buffer=Buffers.getEmptyBuffer(read,total);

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
                  fileOutputStream.write(buffer,0,count);
                  read+=count;

                  reportReceiveProgress(file,read,total);

                  // we successfully read our file
                  if(isComplete(read))
                     donePacking=true;
               }

            }while(connected && !donePacking && !endOfStream);

            // the stream ended before all announced bytes arrived
            if(endOfStream && !donePacking)
               throw new IOException("Stream ended before the file was complete");

            if(connected)
            {
               // schedule all notifying about this being complete
               reportReceiveProgress(file,read,total);
               event.onNext(new FileReceived(socket,file));
               fileReceived.execute();
            }

         }catch(IOException e){
            if(connected) {
               event.onNext(new MessageFailed(socket, e));
               terminate.execute();
            }
         }finally{
            fileOutputStream.close();
         }

      }catch(IOException | ProtokolNotInitializedException e){
         if(connected) {
            event.onNext(new MessageFailed(socket, e));
            terminate.execute();
         }
      }
   }

   /**
    * Initializes the file first
    */
   protected void initialize() throws ProtokolNotInitializedException, IOException
   {
      // create the directory
      ( new File(Constants.getAbsoluteFilePath()) ).mkdirs();

      // only the last path segment of the received name is used, so the file stays inside the directory
      file=new File(Constants.getAbsoluteFilePath(),new File(command.name).getName());
      fileOutputStream=new FileOutputStream(file);
   }


   /**
    * Given the read amount checks if the file is done packing
    * @param read The amount read so far
    * @return If we're done packing or not
    */
   protected boolean isComplete(final long read)
   {
      return read>=command.size;
   }

   /**
    * Throttles the rate at which progress is broadcasted
    */
   protected void reportReceiveProgress(final File file,final long current,final long total)
   {
      final double progress = total==0 ? 1.0 : (double)current / (double)total;

      // if were completed, then we should broadcast this (if it hasnt been already)
      // or if were not complete yet, but progress has increased by 5%
      if((progress==1f && previouslyReportedReceiveProgress!=1f) ||
         Math.abs(progress-previouslyReportedReceiveProgress)>= Constants.FILE_PROGRESS_REPORT_THRESHOLD )
      {
         event.onNext(new ReceiveFileProgress(socket,file,current,total));
         previouslyReportedReceiveProgress=progress;
      }
   }
}
