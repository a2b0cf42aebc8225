package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class Nickname implements DataEntity {

    public final String userId;

    public String nickname;

    /**
     * Both fields null.
     */
    public static Nickname empty() {
        return new Nickname(null, null);
    }

    /**
     * Keeps userId but leaves nickname null; only nickname can change later.
     */
    public static Nickname empty(final String userId) {
        return new Nickname(userId, null);
    }

    public Nickname(final String userId, final String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }
}
