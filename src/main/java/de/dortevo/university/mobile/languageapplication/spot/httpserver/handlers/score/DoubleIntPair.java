/*
 * Immutable holder pairing one double with one int, visible only inside this package.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score;

class DoubleIntPair {
    public final double doubleValue;
    public final int intValue;

    public DoubleIntPair(
            final double doubleValue,
            final int intValue
    ) {
        this.doubleValue = doubleValue;
        this.intValue = intValue;
    }
}
