/*
 * Base for mesh lifecycle handlers: handle sorts each Event by class, sending received and sent
 * command messages with their socket to two abstract hooks and everything else to handleEvent.
 * Subclasses report progress through info, which pushes Info items onto a shared PublishSubject,
 * and failures through log. A MeshLog created before setDeviceMacAddress is called records a null
 * address.
 */
package de.dortevo.university.mobile.languageapplication.mesh.lifecycle;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.mesh.info.Details;
import de.dortevo.university.mobile.languageapplication.mesh.info.Error;
import de.dortevo.university.mobile.languageapplication.mesh.info.Info;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageReceived;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageSent;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public abstract class LifecycleHandler {
    public static final String STATE_INITIALIZING = "initializing";
    public static final String STATE_COLLECT = "collect";
    public static final String STATE_PROPAGATE = "propagate";
    public static final String STATE_COMPLETE = "complete";
    public static final String STATE_LOGS = "logs";

    /**
     * Ordered list of four phases that leaves out STATE_LOGS; Arrays.asList makes it fixed-size,
     * so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> STATES = Arrays.asList(
            STATE_INITIALIZING,
            STATE_COLLECT,
            STATE_PROPAGATE,
            STATE_COMPLETE
    );
    public static final String STATE_PARAMETER_FLUSH_LOCAL_FILES = "flushLocalFiles";
    public static final String STATE_PARAMETER_YES = "yes";

    /**
     * Shared stream for every info and log call; subscribers receive only items emitted after they
     * subscribe.
     */
    protected final PublishSubject<Info> info;
    protected final CrashlyticsManager crashlyticsManager;
    /**
     * Entries build up with each log call; nothing in this class reads or clears them.
     */
    protected final List<MeshLog> logs;
    protected String deviceMacAddress;

    public LifecycleHandler(
            final PublishSubject<Info> info,
            final CrashlyticsManager crashlyticsManager
    ) {
        this.info = info;
        this.crashlyticsManager = crashlyticsManager;
        this.logs = new ArrayList<>();
    }

    public LifecycleHandler(final PublishSubject<Info> info) {
        this(info, Fi.get(CrashlyticsManager.class));
    }

    public void setDeviceMacAddress(final String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    /**
     * CommandMessageReceived is tested first, then CommandMessageSent; any other Event goes to
     * handleEvent. The casts are needed only to reach message, while socket is read from the Event
     * itself.
     */
    public void handle(final Event event) {
        if (event instanceof CommandMessageReceived) {
            handleCommandReceived(
                    event.socket,
                    ((CommandMessageReceived) event).message
            );
        } else if (event instanceof CommandMessageSent) {
            handleCommandSent(
                    event.socket,
                    ((CommandMessageSent) event).message
            );
        } else {
            handleEvent(event);
        }
    }

    public abstract void complete();
    public abstract void onDestroy();

    protected abstract void handleCommandReceived(final Socket socket, final Command command);
    protected abstract void handleCommandSent(final Socket socket, final Command command);
    protected abstract void handleEvent(final Event event);

    protected abstract String getMode();
    protected abstract String getLifecycle();

    /**
     * Reports one failure three ways, in order: an Error on the stream, a MeshLog in logs, then
     * the crash manager. A null throwable makes toString() throw before any of these happens.
     */
    protected void log(final String details, final Throwable throwable) {
        // Example: "send failed" with an IOException whose message is "reset" gives "send failed
        // :: java.io.IOException: reset".
        info(new Error(details + " :: " + throwable.toString()));
        // Mode and lifecycle are taken from the subclass at call time, and the date is the moment
        // of logging.
        logs.add(new MeshLog(
                deviceMacAddress,
                getMode(),
                getLifecycle(),
                details,
                throwable,
                new Date())
        );
        crashlyticsManager.logException(throwable, details);
    }

    protected void info(final String details) {
        info.onNext(new Details(details));
    }

    protected void info(final Info info) {
        this.info.onNext(info);
    }
}
