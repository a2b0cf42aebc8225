/*
 * Defines the teacher trainings note set: a UTC window and one page-0 note keyed by its start
 * date.
 */
package de.dortevo.university.mobile.languageapplication.release.notes;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherTrainingsNotes extends NotesBase {

  /**
   * Public so other code can refer to this set by the same id its note carries.
   */
  public final static String VERSION = "teacherTrainings";

  @Override
  public Date from() {
    return parse("2024-03-19 00:00:00");
  }

  @Override
  public Date to() {
    return parse("2044-03-01 00:00:00");
  }

  @Override
  public Map<Date, List<ReleaseNote>> generate() {
    return new HashMap<Date, List<ReleaseNote>>() {{
      put(
        from(),
        new ArrayList<ReleaseNote>() {{
          // Passes an empty string where AvatarHatsNotes passes an icon resource name.
          add(
            new ReleaseNote(
              VERSION,
              0,
              to(),
              "release_notes_teacher_training_page_0_title",
              "release_notes_teacher_training_page_0_description",
              "",
              false
            )
          );
        }}
      );
    }};
  }
}
