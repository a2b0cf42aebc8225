/*
 * Defines the avatar hats note set: a fixed UTC start and end window and one page-0 note keyed by
 * the start date.
 */
package de.dortevo.university.mobile.languageapplication.release.notes;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarHatsNotes extends NotesBase {
  @Override
  public Date from() {
    return parse("2023-02-15 00:00:00");
  }

  @Override
  public Date to() {
    return parse("2023-05-01 00:00:00");
  }

  @Override
  public Map<Date, List<ReleaseNote>> generate() {
    // A fresh map on each call, with one entry: the start date mapped to a single-page list whose
    // note takes the end date and this set's resource names.
    return new HashMap<Date, List<ReleaseNote>>() {{
      put(
        from(),
        new ArrayList<ReleaseNote>() {{
          add(
            new ReleaseNote(
              "avatarHats",
              0,
              to(),
              "release_notes_avatar_hats_page_0_title",
              "release_notes_avatar_hats_page_0_description",
              "ic_release_avatars_0",
              false
            )
          );
        }}
      );
    }};
  }
}
