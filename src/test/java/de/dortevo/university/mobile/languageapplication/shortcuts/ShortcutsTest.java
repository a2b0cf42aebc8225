/*
 * Checks the launcher's dynamic shortcuts, read back through ShortcutManagerCompat. Opening
 * ChapterActivity for a signed-in user who chose subject 1 leaves exactly one LAST_VISITED_CHAPTER
 * shortcut, whose intent data links to that subject and chapter. Calling
 * ConsumerKitWrapperViewModel.createShortcut for a chapter's first lesson leaves a
 * LAST_VISITED_CONTENT_UNIT shortcut labelled with the lesson's title. That shortcut's link
 * extends the chapter link with the method and the unit. The second test polls, because that
 * shortcut may appear only after createShortcut returns.
 */
package de.dortevo.university.mobile.languageapplication.shortcuts;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.test.core.app.ApplicationProvider;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.download.OnlineUser;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity;
import de.dortevo.university.mobile.languageapplication.ui.consumer.ConsumerKitWrapperViewModel;

import java.util.List;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher shortcuts to the last chapter and lesson, made as the chapter screen and the lesson player open them. */
public class ShortcutsTest extends AppTestCase {

    @Test
    public void openingAChapterMakesAShortcutThatLinksBackToIt() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        User user = OnlineUser.signIn(backend);
        // Choosing subject 1 first gives the chapter screen the subject and language its link is
        // built from; blockingGet waits until the choice is stored.
        Fi.get(UserSubjectObservable.class).selectSubject(user, 1).blockingGet();

        // The chapter id goes in as a long extra, 12L, the chapter the expected link ends with.
        start(ChapterActivity.class, new Intent(context, ChapterActivity.class).putExtra("chapterId", 12L), 3);

        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(context);
        // Exactly one shortcut: opening a chapter adds no lesson shortcut alongside it.
        assertEquals(1, shortcuts.size());
        assertEquals(ShortcutManagerConstants.LAST_VISITED_CHAPTER, shortcuts.get(0).getId());
        // The data string carries the language code, subject 1 and chapter 12, so a tap on the
        // shortcut reopens this chapter.
        assertEquals("https://learning.example/subjects/en/1/units/locations/12", shortcuts.get(0).getIntent().getDataString());
    }

    @Test
    public void openingALessonMakesAShortcutThatLinksBackToIt() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        OnlineUser.signIn(backend);
        Subject subject = Fi.get(SubjectObservable.class).fetch(1).blockingGet();
        // The lesson is the first content unit of chapter 11, fetched the same way the app loads
        // it.
        ContentUnit lesson = Fi.get(ChapterObservable.class).fetch(11).blockingGet().contentUnits.get(0);

        new ConsumerKitWrapperViewModel().createShortcut(lesson, subject);
        // Polled for up to 60 before reading, since the shortcut may not exist yet when
        // createShortcut returns; reading at once could find an empty list.
        assertTrue(until(60, () -> !ShortcutManagerCompat.getDynamicShortcuts(context).isEmpty()));

        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(context);
        assertEquals(ShortcutManagerConstants.LAST_VISITED_CONTENT_UNIT, shortcuts.get(0).getId());
        // The short label is the lesson's title, not the chapter's or the subject's.
        assertEquals("Hello and goodbye", shortcuts.get(0).getShortLabel().toString());
        // Compared with the chapter link, this one adds method LESSON and content unit 111, so it
        // points at that lesson's content.
        assertEquals("https://learning.example/subjects/en/1/units/locations/11/method/LESSON/contentUnits/111/111/content",
                shortcuts.get(0).getIntent().getDataString());
    }
}
