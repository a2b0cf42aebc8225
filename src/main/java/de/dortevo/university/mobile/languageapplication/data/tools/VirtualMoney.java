/*
 * Converts an integer score to virtual money at a one-to-one rate, as a double.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public class VirtualMoney {

    private VirtualMoney() { }

    public static double fromScore(final int score) {
        return Double.valueOf(score);
    }
}
