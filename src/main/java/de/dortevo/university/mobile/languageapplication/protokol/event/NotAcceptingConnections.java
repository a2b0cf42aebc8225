package de.dortevo.university.mobile.languageapplication.protokol.event;

/**
 * This {@link Event} will be broadcasted when connections stop being accepted
 */
public class NotAcceptingConnections extends Event
{
}
