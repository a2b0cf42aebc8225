/*
 * Hands out the application-wide Context from LanguageApplication through the static getInstance;
 * the class is never instantiated, because its constructor is private.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.LanguageApplication;

import org.jalvavo.instancefactory.Static;

@Static
public abstract class ApplicationContext extends Context {
    private ApplicationContext () {}

    public static Context getInstance () {
        return LanguageApplication.getAppContext();
    }
}
