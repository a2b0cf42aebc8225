/*
 * Shared state for one connection: the Reader, the Writer, the terminate callback and a session
 * map that handlers can read and write.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

import de.dortevo.university.mobile.languageapplication.protokol.message.Reader;
import de.dortevo.university.mobile.languageapplication.protokol.message.Writer;

import java.util.HashMap;
import java.util.Map;

public class ConnectionController {
    public Callable terminate = null;
    public Reader reader = null;
    public Writer writer = null;
    public final Map<String, Object> session = new HashMap<String, Object>();
}
