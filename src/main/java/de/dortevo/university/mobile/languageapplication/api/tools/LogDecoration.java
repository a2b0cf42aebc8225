package de.dortevo.university.mobile.languageapplication.api.tools;

/**
 * Names the method of a given class that is running on the current thread, for log messages.
 */
public class LogDecoration {
    private static LogDecoration instance;

    private LogDecoration() { }

    public static synchronized LogDecoration getInstance() {
        if (instance == null) {
            instance = new LogDecoration();
        }
        return instance;
    }

    /**
     * The first stack frame of the given class gives "Class::method"; with none on the stack, the
     * class name alone is returned.
     */
    public String getCallerClassAndMethod(final Class<?> clazz) {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(clazz.getName())) {
                return clazz.getSimpleName() + "::" + element.getMethodName();
            }
        }
        return clazz.getSimpleName();
    }
}
