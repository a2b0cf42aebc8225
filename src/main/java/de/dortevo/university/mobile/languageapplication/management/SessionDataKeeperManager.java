/*
 * Holds three strings for the running session: a forced application language, a forced subject and
 * a forced download. The values live only in this object's fields. Each starts as null, and each
 * setter overwrites it without validation, so a getter returns whatever was last set, null
 * included.
 */
package de.dortevo.university.mobile.languageapplication.management;

public class SessionDataKeeperManager
{
    private String forcedApplicationLanguage;
    private String forcedSubject;
    private String forcedDownload;

    public SessionDataKeeperManager()
    {
    }

    public void setForcedApplicationLanguage(String forcedApplicationLanguage)
    {
        this.forcedApplicationLanguage = forcedApplicationLanguage;
    }

    public String getForcedApplicationLanguage()
    {
        return this.forcedApplicationLanguage;
    }

    public void setForcedSubject(String forcedSubject)
    {
        this.forcedSubject = forcedSubject;
    }

    public String getForcedSubject()
    {
        return this.forcedSubject;
    }

    public void setForcedDownload(String forcedDownload)
    {
        this.forcedDownload = forcedDownload;
    }

    public String getForcedDownload()
    {
        return this.forcedDownload;
    }
}
