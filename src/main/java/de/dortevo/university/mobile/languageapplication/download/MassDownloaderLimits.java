/*
 * Holds two mutable int limits, a single one and a group one, set together by the constructor.
 */
package de.dortevo.university.mobile.languageapplication.download;

public class MassDownloaderLimits {


    public int limitSingle;
    public int limitGroup;


    public MassDownloaderLimits(final int limitSingle, final int limitGroup) {
        super();

        this.limitSingle = limitSingle;
        this.limitGroup = limitGroup;
    }


}
