package de.dortevo.university.mobile.languageapplication.protokol.event;

/**
 * This {@link Event} will be broadcasted when connections start being accepted
 */
public class AcceptingConnections extends Event
{
}
