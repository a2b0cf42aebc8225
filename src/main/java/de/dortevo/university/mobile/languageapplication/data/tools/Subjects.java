/*
 * Filters subjects by status and platform type: shallAcceptStatus admits only PUBLISHED, while
 * shallAcceptAll also admits QA and EDITING. Matching is exact and case-sensitive, and both reject
 * a null status.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import java.util.Arrays;
import java.util.List;

public class Subjects {
    public static final List<String> statusesToAccept = Arrays.asList("PUBLISHED");
    public static final List<String> statusesToAcceptAll = Arrays.asList("PUBLISHED", "QA", "EDITING");

    private Subjects() {
    }

    public static boolean isSet(final Subject subject) {
        // An id of -1 marks a subject with no data.
        return subject != null && subject.id != -1;
    }

    public static boolean shallAcceptStatus(final String status) {
        return status != null && statusesToAccept.indexOf(status) != -1;
    }

    public static boolean shallAcceptPlatformType(final String type) {
        // A missing type is accepted; otherwise only exactly "LANGUAGES" passes.
        return type == null || type.equals("LANGUAGES");
    }

    public static boolean shallAcceptAll(final String status) {
        return status != null && statusesToAcceptAll.indexOf(status) != -1;
    }
}
