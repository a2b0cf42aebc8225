package de.dortevo.university.mobile.languageapplication.data.tools;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class Files {

    private Files() {
    }

    /**
     * Returns null when the file cannot be read, for example when it does not exist.
     */
    public static byte[] readFileToByteArray(final File file) {
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            return null;
        }
    }
}
