package de.dortevo.university.mobile.languageapplication.mesh.info;

/**
 * Base of the infos that a mesh connection publishes; subclasses say what they hold in _toString.
 */
public abstract class Info {
    public final String type;

    public Info(final String type) {
        this.type = type;
    }

    public abstract String _toString();

    @Override
    public String toString() {
        return "[" + type + "] " + _toString();
    }
}
