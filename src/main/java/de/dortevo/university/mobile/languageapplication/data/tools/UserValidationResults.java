/*
 * Classifies a validation result string: strong, weak and outdated all count as valid, and INVALID
 * is the only invalid value. A null result, a null string or any unknown string makes every check
 * false, so isValid and isInvalid can both be false for the same result.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;

public final class UserValidationResults {
    public static final String RESULT_VALID_STRONG = "VALID_STRONG";
    public static final String RESULT_VALID_WEAK = "VALID_WEAK";
    public static final String RESULT_VALID_OUTDATED = "VALID_OUTDATED";
    public static final String RESULT_INVALID = "INVALID";

    private UserValidationResults() {
    }

    public static boolean isStrong(final UserValidationResult result) {
        return result != null && result.result != null && result.result.equals(RESULT_VALID_STRONG);
    }

    public static boolean isWeak(final UserValidationResult result) {
        return result != null && result.result != null && result.result.equals(RESULT_VALID_WEAK);
    }

    public static boolean isOutdated(final UserValidationResult result) {
        return result != null && result.result != null && result.result.equals(RESULT_VALID_OUTDATED);
    }

    /**
     * Gives the same answer as isStrong || isWeak || isOutdated, checked in one expression.
     */
    public static boolean isValid(final UserValidationResult result) {
        return result != null && result.result != null && (
                result.result.equals(RESULT_VALID_STRONG) ||
                        result.result.equals(RESULT_VALID_WEAK) ||
                        result.result.equals(RESULT_VALID_OUTDATED)
        );
    }

    public static boolean isInvalid(final UserValidationResult result) {
        return result != null && result.result != null && result.result.equals(RESULT_INVALID);
    }
}
