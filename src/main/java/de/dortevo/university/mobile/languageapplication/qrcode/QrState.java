/*
 * Value holder with final fields describing one QR scanning state: a state key plus optional
 * redirect parameters, target activity class and additional parameters, any of which may be null.
 * Each static factory picks a key and fills only the fields that state uses, through one of the
 * constructors. Maps are stored as given, not copied, so later changes to them show through.
 */
package de.dortevo.university.mobile.languageapplication.qrcode;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.Map;

public class QrState {

    /**
     * Keys that the factories store in the state field.
     */
    public static final String SCANNING = "scanning";
    public static final String PROCESSING = "processing";
    public static final String SUCCESS = "success";
    public static final String REDIRECT = "redirect";
    public static final String UPDATE = "update";
    public static final String FAILURE = "failure";
    public static final String DETAILED_FAILURE = "detailedFailure";

    public final String state;
    /**
     * Values here must be Serializable, while additionalParameters accepts any Object.
     */
    public final Map<String, Serializable> redirectParameters;
    public final Class<? extends AppCompatActivity> activityClass;
    public final Map<String, Object> additionalParameters;

    public static QrState scanning() {
        return new QrState(SCANNING);
    }

    public static QrState processing() {
        return new QrState(PROCESSING);
    }

    /**
     * Processing with redirect parameters only; activityClass and additionalParameters stay null.
     */
    public static QrState processing(final Map<String, Serializable> redirectParameters) {
        return new QrState(PROCESSING, redirectParameters);
    }

    /**
     * Goes through the Void overload with null, so redirectParameters and activityClass stay null.
     */
    public static QrState success(final Map<String, Object> additionalParameters) {
        return new QrState(SUCCESS, null, additionalParameters);
    }

    public static QrState success(
            final Map<String, Serializable> redirectParameters,
            final Class<? extends AppCompatActivity> activityClass,
            final Map<String, Object> additionalParameters
    ) {
        return new QrState(SUCCESS, redirectParameters, activityClass, additionalParameters);
    }

    public static QrState redirect(
            final Map<String, Serializable> redirectParameters,
            final Class<? extends AppCompatActivity> activityClass,
            final Map<String, Object> additionalParameters
    ) {
        return new QrState(REDIRECT, redirectParameters, activityClass, additionalParameters);
    }

    public static QrState update(final Map<String, Object> additionalParameters) {
        return new QrState(UPDATE, null, additionalParameters);
    }

    public static QrState failure() {
        return new QrState(FAILURE);
    }

    /**
     * Passes explicit nulls to the four-argument constructor; QrCodeManager puts the throwable in
     * this map under key exception.
     */
    public static QrState detailedFailure(final Map<String, Object> additionalParameters) {
        return new QrState(DETAILED_FAILURE, null, null, additionalParameters);
    }

    /**
     * Sets only the state key; the three other fields are null.
     */
    public QrState(final String state) {
        this.state = state;

        redirectParameters = null;
        activityClass = null;
        additionalParameters = null;
    }

    // the Void parameter keeps this overload apart from the redirect parameters one
    public QrState(
            final String state,
            final Void ignored,
            final Map<String, Object> additionalParameters
    ) {
        this.state = state;
        this.additionalParameters = additionalParameters;

        activityClass = null;
        redirectParameters = null;
    }

    public QrState(
            final String state,
            final Map<String, Serializable> redirectParameters
    ) {
        this.state = state;
        this.redirectParameters = redirectParameters;

        activityClass = null;
        additionalParameters = null;
    }

    /**
     * Leaves additionalParameters null.
     */
    public QrState(
            final String state,
            final Map<String, Serializable> redirectParameters,
            final Class<? extends AppCompatActivity> activityClass
    ) {
        this.state = state;
        this.redirectParameters = redirectParameters;
        this.activityClass = activityClass;

        additionalParameters = null;
    }

    public QrState(
            final String state,
            final Map<String, Serializable> redirectParameters,
            final Class<? extends AppCompatActivity> activityClass,
            final Map<String, Object> additionalParameters
    ) {
        this.state = state;
        this.redirectParameters = redirectParameters;
        this.activityClass = activityClass;
        this.additionalParameters = additionalParameters;
    }

}
