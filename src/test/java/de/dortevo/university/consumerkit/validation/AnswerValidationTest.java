/*
 * Plays four choice and pick slides as INTERACTION. It checks each slide's result against the
 * options marked with +.
 */
package de.dortevo.university.consumerkit.validation;

import de.dortevo.university.consumerkit.PlayerTestCase;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** How the player judges an answer: only exactly the expected options count, in any order; a partly right answer is wrong. */
public class AnswerValidationTest extends PlayerTestCase {
    private static final int CHECK = de.dortevo.university.mobile.languageapplication.R.id.checkAnswerButton;
    private static final int NEXT = de.dortevo.university.mobile.languageapplication.R.id.nextButton;

    @Test
    public void rightWrongAndPartlyRightAnswers() throws Exception {
        play("INTERACTION", null,
                choice(1, "Which one is an animal?", "+cat", "car"),
                choice(2, "Which are colours?", "+red", "stone", "+blue"),
                choice(3, "Which are numbers?", "+one", "dog", "+two"),
                pick(4, "How many apples are there?", "+Three", "Two"));

        tap("cat");
        press(CHECK);
        press(NEXT);
        // The two expected colours, tapped in reverse order, still count as right.
        tap("blue");
        tap("red");
        press(CHECK);
        press(NEXT);
        // Only one of the two numbers is tapped; a partly right answer counts as wrong.
        tap("one");
        press(CHECK);
        press(NEXT);
        // The pick slide is answered and left with NEXT alone, without a check press.
        tap("Two");
        press(NEXT);

        assertEquals(Arrays.asList(true, true, false, false), correct());
    }
}
