package de.dortevo.university.mobile.languageapplication.ui.main;

import android.app.Activity;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.Screen;
import io.reactivex.rxjava3.core.Observable;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ExploreMainTest extends StudentTestCase {
    Activity show(String cls, Intent extras) throws Exception {
        chooseCourse(1);
        @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("de.dortevo.university.mobile.languageapplication.ui." + cls);
        Intent i = intent(c); if (extras != null) i.putExtras(extras);
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i);
        ac.create();
        try {
            Object vm = c.getMethod("getViewModel").invoke(ac.get());
            Object st;
            try { st = vm.getClass().getField("state").get(vm); } catch (NoSuchFieldException e) { st = vm.getClass().getMethod("getState").invoke(vm); }
            ((Observable<?>) st).subscribe(x -> System.out.println("STATE " + x));
            Object msgs = vm.getClass().getField("messages").get(vm);
            Object top = msgs.getClass().getField("top").get(msgs);
            for (String k : new String[]{"error", "warning", "info"}) ((Observable<?>) top.getClass().getField(k).get(top)).subscribe(x -> System.out.println("MSG " + k + " " + x));
        } catch (Exception e) { System.out.println("no vm " + e); }
        ac.start().resume().visible();
        idle(4);
        Activity a = ac.get();
        dump(a);
        return a;
    }
    void dump(Activity a) {
        System.out.println("=== " + a.getClass().getSimpleName() + " finishing=" + a.isFinishing());
        for (String line : Screen.read(a)) System.out.println("  " + line);
    }
    @Test public void dictionary() throws Exception { show("dictionary.DictionaryActivity", null); }
    @Test public void chapter() throws Exception {
        Activity a = show("chapter.ChapterActivity", new Intent().putExtra("chapterId", (java.io.Serializable) 11L));
        androidx.recyclerview.widget.RecyclerView g = a.findViewById(de.dortevo.university.mobile.languageapplication.R.id.gridView);
        System.out.println("GRID " + g.getAdapter().getItemCount() + " " + g.getChildCount());
        g.getChildAt(0).performClick(); idle(2);
        Intent o = opened(a); System.out.println("OPENED " + o + (o != null ? " " + o.getExtras() : ""));
        if (o != null) dump(start(de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity.class, o, 3));
    }
    @Test public void index() throws Exception { show("index.IndexActivity", null); }
    @Test public void diplomas() throws Exception { show("diploma.student.StudentDiplomasActivity", new Intent().putExtra("subjectId", 1L)); }
    @Test public void retry() throws Exception { show("retrylrsprogressfailed.RetryLrsProgressFailedActivity", null); }
    @Test public void daily() throws Exception { show("dailymessage.DailyMessageActivity", null); }
}
