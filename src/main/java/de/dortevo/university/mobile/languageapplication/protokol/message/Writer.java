package de.dortevo.university.mobile.languageapplication.protokol.message;

import de.dortevo.university.mobile.languageapplication.protokol.Constants;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.SendFile;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageSent;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.event.FileSent;
import de.dortevo.university.mobile.languageapplication.protokol.event.SendFileProgress;
import de.dortevo.university.mobile.languageapplication.protokol.event.SendMessageFailed;
import de.dortevo.university.mobile.languageapplication.protokol.tools.Buffers;
import de.dortevo.university.mobile.languageapplication.protokol.tools.Bytes;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;

/**
 * Encapsulates an output stream into a writer with
 * functionalities to send text messages and files.
 */
public class Writer
{
  /**
   * Tracks the previously sent progress and is used
   * to limit the send progress reporting to steps of five percent.
   */
  protected double previouslyReportedSendProgress;
  
  /**
   * The socket the written data belongs to, passed along with reported events.
   */
  protected final Socket socket;
  
  /**
   * The underlying output stream to which data should be written.
   */
  protected final OutputStream outputStream;
  
  /**
   * Any decoding, parse or write failures maybe reported to the event channel.
   * This is typically an instance of {@link SendMessageFailed}.
   */
  protected final PublishSubject<Event> event;
  
  /**
   * Constructor of the class.
   * @param socket the written data belongs to
   * @param outputStream to which data should be written
   * @param event channel for reporting any decoding, parse or write failures
   */
  public Writer ( final Socket socket, final OutputStream outputStream, final PublishSubject<Event> event )
  {
    this.socket = socket;
    this.outputStream = outputStream;
    this.event = event;
  }
  
  /**
   * Sends an encoded version of the specified message.
   * @param message to be sent
   * @return indicator whether the message could be sent
   */
  @SuppressWarnings ( "UnusedReturnValue" )
  public boolean send ( final Command message )
  {
    try
    {
      // The length prefix is taken from the encoded byte array, so it counts bytes rather than
      // characters and stays correct for text whose characters take several bytes.
      final byte[] toEncode = message.toEncoded().getBytes();
      final ByteArrayInputStream inputStream = new ByteArrayInputStream( toEncode );
      
      // The byte length is written ahead of the content so the receiving side can tell where this
      // message ends in the stream.
      outputStream.write( Bytes.longToBytes( toEncode.length ) );
      outputStream.flush();
      
      int amountRead;
      final byte[] buffer = Buffers.getEmptyBuffer();
      
      // A read may fill only part of the buffer, so only amountRead bytes are written on each
      // pass.
      while ( -1 != ( amountRead = inputStream.read( buffer ) ) )
      {
        outputStream.write( buffer, 0, amountRead );
      }
      
      event.onNext( new CommandMessageSent( socket, message ) );
      
      outputStream.flush();
    }
    catch ( Exception exception )
    {
      // Any failure, including one during encoding, is reported as an event rather than rethrown,
      // and the caller only gets false.
      event.onNext( new SendMessageFailed( socket, exception ) );
      
      return false;
    }
    
    return true;
  }
  
  /**
   * Sends a remote user command to deliver the overall file size
   * and copies the content of the provided file in chunks to
   * the destination.
   * @param file whose content's should be delivered
   * @return indicator whether the file could be sent
   */
  public boolean send ( final File file )
  {
    boolean result = false;
    final InputStream inputStream;
    
    try
    {
      // Reset to -1 so the first report at zero progress always passes the five percent check,
      // since the difference is 1.
      previouslyReportedSendProgress = -1;
      
      // The file's name and size are announced first. If that fails, send(Command) has already
      // reported the failure, so no second event is emitted.
      if ( !send( new SendFile( file.getName(), file.length() ) ) )
      {
        return result;
      }
      
      // The file is opened only after the announcement went out.
      inputStream = new FileInputStream( file );
    }
    catch ( IOException | JSONException exception )
    {
      event.onNext( new SendMessageFailed( socket, exception ) );
      
      return result;
    }
    
    try
    {
      int amountRead;
      final byte[] buffer = Buffers.getEmptyBuffer();
      final long totalFileSize = file.length();
      long totalAmountRead = 0;
      
      // Reports zero progress before any content is sent.
      reportSendProgress( file, totalAmountRead, totalFileSize );
      
      while ( -1 != ( amountRead = inputStream.read( buffer ) ) )
      {
        outputStream.write( buffer, 0, amountRead );
        
        totalAmountRead += amountRead;
        
        reportSendProgress( file, totalAmountRead, totalFileSize );
      }
      
      // This report is skipped when 100 percent was already reported inside the loop, because the
      // difference is then 0.
      reportSendProgress( file, totalAmountRead, totalFileSize );
      
      outputStream.flush();
      event.onNext( new FileSent( socket, file ) );
      result = true;
    }
    catch ( IOException exception )
    {
      event.onNext( new SendMessageFailed( socket, exception ) );
    }
    finally
    {
      try
      {
        // This runs whether or not copying succeeded, because the stream is open by this point.
        inputStream.close();
      }
      catch ( IOException exception )
      {
        event.onNext( new SendMessageFailed( socket, exception ) );
      }
    }
    
    return result;
  }
  
  /**
   * Reports the current overall progress of the sending process
   * to the connection controller's event channel.
   * @param file that is currently being sent
   * @param amountSent to the destination
   * @param fileSize overall size of the file
   */
  protected void reportSendProgress ( final File file, final long amountSent, final long fileSize )
  {
    // For example, 512 of 2048 bytes gives 0.25.
    final double currentProgress = (double) amountSent / fileSize;
    
    // The && binds tighter than the ||. Reaching exactly 1 is reported even after a small step,
    // for example from 0.97. Otherwise a report needs a change of at least 0.05.
    if ( 1 == currentProgress && 1 != previouslyReportedSendProgress || Math.abs( currentProgress - previouslyReportedSendProgress ) >= Constants.FILE_PROGRESS_REPORT_THRESHOLD )
    {
      event.onNext( new SendFileProgress( socket, file, amountSent, fileSize ) );
      
      previouslyReportedSendProgress = currentProgress;
    }
  }
}
