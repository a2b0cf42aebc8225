/*
 * Holds one instance of each message channel for the application to share. Each field is filled by
 * a protected factory method while the object is constructed, so a subclass can override a factory
 * to supply a different channel of the same type.
 */
package de.dortevo.university.mobile.languageapplication.message;

public class MessageCenter {
    public final UserMessageChannel user = freshUserMessageChannel();
    public final ApplicationUpdateMessageChannel applicationUpdateAvailable = freshApplicationUpdateMessageChannel();
    public final SpotClientMessageChannel spotClient = freshSpotClientMessageChannel();
    public final SpotClientPingChannel spotPing = freshSpotClientPingChannel();

    protected UserMessageChannel freshUserMessageChannel() {
        return new UserMessageChannel();
    }

    protected ApplicationUpdateMessageChannel freshApplicationUpdateMessageChannel() {
        return new ApplicationUpdateMessageChannel();
    }

    protected SpotClientMessageChannel freshSpotClientMessageChannel() {
        return new SpotClientMessageChannel();
    }

    protected SpotClientPingChannel freshSpotClientPingChannel() {
        return new SpotClientPingChannel();
    }
}
