/*
 * A test base that puts the player view into a Robolectric activity, feeds it slideshows built as
 * JSON, and drives it by tapping texts and pressing buttons. Before each test, listeners are
 * installed that keep the reported output and every logged exception. play then builds the JSON,
 * writes the pictures it refers to, and parses and binds it. The other helpers find views by text
 * or id, click them and let the looper run. Reading the answers requires the slideshow to have
 * reported its output.
 */
package de.dortevo.university.consumerkit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.consumerkit.output.OutputData;
import de.dortevo.university.consumerkit.output.SlideAnswer;
import de.dortevo.university.consumerkit.parser.ParseParameters;
import de.dortevo.university.consumerkit.parser.Parser;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.Screen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;

/**
 * The player view in a screen, bound to a slideshow in the JSON form the app downloads, as ConsumerKitActivity binds it;
 * the output it reports at the end, and the errors it logs.
 */
public abstract class PlayerTestCase extends AppTestCase {
    protected AppCompatActivity screen;
    protected ConsumerView player;
    /**
     * This stays null until the player reports its output, and correct relies on that.
     */
    protected OutputData output;
    /**
     * Exceptions are kept in logging order, so get(0) is the first one logged.
     */
    protected final List<RuntimeException> errors = new ArrayList<>();

    @Before
    public void showPlayer() {
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        player = new ConsumerView(screen);
        screen.setContentView(player);
        // Keeps the output the player reports, replacing any earlier one.
        player.setResponseListener(outputData -> {
            output = outputData;
            return null;
        });
        player.setExceptionListener(exception -> {
            errors.add(exception);
            return kotlin.Unit.INSTANCE;
        });
    }

    /** Binds a slideshow of the given progression type, slides and properties (null: none). */
    protected void play(String progressionType, JSONObject properties, JSONObject... slides) throws JSONException {
        JSONObject json = new JSONObject()
                .put("progressionType", progressionType)
                .put("assetExtensionsMapping", new JSONObject().put("1001", "png"))
                .put("_embedded", new JSONObject()
                        .put("language", new JSONObject().put("name", "EN"))
                        .put("slides", new JSONArray(Arrays.asList(slides))));
        // With null, the key is absent from the JSON.
        if (properties != null) json.put("properties", properties);
        play(json);
    }

    /** Binds a slideshow given whole; its pictures 1, 4 and 1001 are on the device. */
    protected void play(JSONObject json) throws JSONException {
        // Pictures are written as 4x4 PNG files named <id>.png in an assets folder of the
        // activity's cache directory. That folder's path, with a trailing slash, goes to the
        // parser.
        File assets = new File(screen.getCacheDir(), "assets");
        assets.mkdirs();
        try {
            for (String id : new String[] {"1", "4", "1001"}) {
                ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(assets, id + ".png"));
            }
        } catch (IOException e) {
            // A failed write fails the test at once.
            throw new AssertionError(e);
        }
        InputData inputData = new Parser(new ParseParameters(5, 7, assets.getPath() + "/")).parseInputData(json);
        player.bind(inputData, 0, null);
        player.onResume();
        idle(1);
    }

    private static JSONObject slide(long id, String template) throws JSONException {
        // The id doubles as the order value. Each slide requires an answer worth one point, with
        // weight one.
        return new JSONObject().put("id", id).put("template", template).put("order", id)
                .put("requiresAnswer", true).put("maxScore", 1).put("weight", 1);
    }

    protected static JSONObject picture(long id) throws JSONException {
        // The second put replaces requiresAnswer, so a picture slide needs no answer.
        return slide(id, "IMAGE_ONLY").put("requiresAnswer", false)
                .put("image", new JSONObject().put("assetId", 1001).put("assetTitle", "a cat"));
    }

    /** Options are texts; a leading "+" marks an expected one. */
    private static JSONArray options(long id, String... options) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < options.length; i++) {
            boolean expected = options[i].startsWith("+");
            // Option ids are the slide id * 10 + position, and the "+" is stripped: pick(2, ...,
            // "Goodbye", "+Five") gives 20 "Goodbye" and 21 "Five" (expected). Ids stay distinct
            // across slides only with fewer than ten options per slide.
            list.put(new JSONObject().put("id", id * 10 + i).put("text", expected ? options[i].substring(1) : options[i])
                    .put("expectedSelection", expected));
        }
        return list;
    }

    /** A question with an image beside its options (PICK_ANSWER). */
    protected static JSONObject pick(long id, String question, String... options) throws JSONException {
        return slide(id, "PICK_ANSWER").put("title", question).put("layout", "WIDE")
                .put("image", new JSONObject().put("assetId", 1001).put("assetTitle", "a cat"))
                .put("textOptions", options(id, options));
    }

    /** A text question whose options are checked before going on (MULTIPLE_CHOICE_TEXT). */
    protected static JSONObject choice(long id, String question, String... options) throws JSONException {
        // Uses the same option format, but under "alternatives" instead of "textOptions".
        return slide(id, "MULTIPLE_CHOICE_TEXT").put("title", question).put("alternatives", options(id, options));
    }

    private View find(View view, String text) {
        // Matches only a view that is itself visible and whose whole text equals the given one.
        // The search goes depth first and returns the first hit, or null.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps an option by its text; a text in a scroll view stands beside its button, the next view. */
    protected void tap(String text) {
        View view = find(player, text);
        // The failure message carries the screen's text to show what was there instead.
        assertNotNull(text + " in " + Screen.text(screen), view);
        // A plain text inside a ScrollView is replaced by the next child of the row holding that
        // scroll view, which is its button. A CompoundButton is clicked itself.
        if (!(view instanceof CompoundButton) && view.getParent() instanceof android.widget.ScrollView) {
            View scroll = (View) view.getParent();
            ViewGroup row = (ViewGroup) scroll.getParent();
            view = row.getChildAt(row.indexOfChild(scroll) + 1);
        }
        view.performClick();
        idle(1);
    }

    protected void press(int id) {
        View button = player.findViewById(id);
        assertNotNull(Screen.text(screen), button);
        button.performClick();
        idle(1);
    }

    protected String progress() {
        return ((TextView) player.findViewById(de.dortevo.university.mobile.languageapplication.R.id.progressTextView)).getText().toString();
    }

    protected List<Boolean> correct() {
        assertNotNull("the slideshow has not finished: " + Screen.text(screen), output);
        List<Boolean> list = new ArrayList<>();
        // One entry per reported answer, in output order.
        for (SlideAnswer answer : output.getAnswers()) list.add(answer.getCorrect());
        return list;
    }
}
