/*
 * Checks the messages screen both ways: reached from the home screen's button with course 1 it
 * shows the welcome title, and started directly without a course it shows the error text.
 */
package de.dortevo.university.mobile.languageapplication.ui.dailymessage;

import android.app.Activity;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.junit.Test;

/** The home screen's messages. */
public class DailyMessageActivityTest extends StudentTestCase {
    @Test
    public void theMessagesButtonShowsTheWelcome() {
        chooseCourse(1);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.messagesButton).performClick();
        idle(1);
        // Starts the screen with the intent the home screen's button sent, so it receives exactly
        // those extras.
        Activity messages = start(DailyMessageActivity.class, opened(main), 3);
        assertShows(messages, messages.getString(R.string.predefined_messages_welcome_title));
    }

    @Test
    public void withoutACourseThereAreNoMessages() {
        Activity messages = start(DailyMessageActivity.class, intent(DailyMessageActivity.class), 3);
        assertShows(messages, messages.getString(R.string.main_map_weekly_message_error));
    }
}
