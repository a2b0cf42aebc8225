/*
 * Base for release note sets. Subclasses give a start, an end and their notes, and read fixed date
 * strings through the shared UTC parser.
 */
package de.dortevo.university.mobile.languageapplication.release.notes;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class NotesBase {
  protected final static DateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
  static {
    // Pinning UTC makes the subclasses' date strings mean the same instant whatever the device
    // time zone.
    isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  protected static Date parse(final String date) {
    try {
      return isoUtcFormat.parse(date);
    } catch (ParseException e) {
      // Unparseable input yields null, so from() or to() built on a bad string return null rather
      // than throwing.
      return null;
    }
  }

  public abstract Date from();
  public abstract Date to();

  public abstract Map<Date, List<ReleaseNote>> generate();
}
