/*
 * Collects release notes from the registered note sets, keeping each set whose window matches the
 * given start and the current time.
 */
package de.dortevo.university.mobile.languageapplication.release;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;
import de.dortevo.university.mobile.languageapplication.data.tools.Dates;
import de.dortevo.university.mobile.languageapplication.release.notes.AvatarHatsNotes;
import de.dortevo.university.mobile.languageapplication.release.notes.NotesBase;
import de.dortevo.university.mobile.languageapplication.release.notes.TeacherTrainingsNotes;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class Notes {

  /**
   * Registered note sets, in the order fetch visits them.
   */
  protected final static List<NotesBase> notes = Arrays.asList(
          new AvatarHatsNotes(),
          new TeacherTrainingsNotes()
  );

  protected Map<Date, List<ReleaseNote>> fetch(final Date from, final List<NotesBase> notes) {
    final Map<Date, List<ReleaseNote>> map = new HashMap<>();
    final Date now = new Date();
    for (final NotesBase notesBase : notes) {
      // A set is kept when from is null or Dates.compare ranks its start below from, and when
      // Dates.compare ranks now below its end. A null from therefore skips only the first test.
      if (
              (from == null || Dates.compare(notesBase.from(), from) < 0) &&
              Dates.compare(now, notesBase.to()) < 0
      ) {
        // Keys are each set's start date, so a later set with an equal start replaces an earlier
        // one's notes.
        map.putAll(notesBase.generate());
      }
    }
    return map;
  }

  public Map<Date, List<ReleaseNote>> fetch(final Date from) {
    return fetch(from, notes);
  }
}
