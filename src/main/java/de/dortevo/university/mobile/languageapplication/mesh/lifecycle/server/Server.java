/*
 * Runs the server side of a mesh exchange as a timed state machine over the lifecycle names in
 * STATES, moving connected peers through initializing, collect, propagate, logs and complete. A
 * state is left when a 4800-second timer fires, when advanceToNextState is called, or on a
 * disconnect once the subclass reports the state can complete. Incoming commands are routed by the
 * current state name: collect imports each peer's exported metadata, and propagate pushes a
 * content-metadata zip, this device's change log and a chain of offered content zips to each peer.
 * Subclasses supply the per-state hooks and the busy and completion checks. All asynchronous work
 * goes into one CompositeDisposable, which onDestroy clears.
 */
package de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog;
import de.dortevo.university.mobile.languageapplication.exchange.Exporter;
import de.dortevo.university.mobile.languageapplication.exchange.Importer;
import de.dortevo.university.mobile.languageapplication.exchange.log.ChangeLog;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.mesh.info.Connection;
import de.dortevo.university.mobile.languageapplication.mesh.info.Content;
import de.dortevo.university.mobile.languageapplication.mesh.info.Info;
import de.dortevo.university.mobile.languageapplication.mesh.info.Lifecycle;
import de.dortevo.university.mobile.languageapplication.mesh.info.Metadata;
import de.dortevo.university.mobile.languageapplication.mesh.lifecycle.LifecycleHandler;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.ExportedMetadata;
import de.dortevo.university.mobile.languageapplication.protokol.command.Identify;
import de.dortevo.university.mobile.languageapplication.protokol.command.LifecycleState;
import de.dortevo.university.mobile.languageapplication.protokol.command.Logs;
import de.dortevo.university.mobile.languageapplication.protokol.command.OfferFile;
import de.dortevo.university.mobile.languageapplication.protokol.event.Connected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Disconnected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public abstract class Server extends LifecycleHandler {
    protected final Importer importer;
    protected final Exporter exporter;
    protected final AssetsObservable assetsObservable;
    protected final MeshObservable meshObservable;
    protected final WeakReference<Context> context;
    protected final de.dortevo.university.mobile.languageapplication.protokol.Server server;
    /**
     * Holds every subscription started here except the state timer, so onDestroy can cancel them
     * together.
     */
    private final CompositeDisposable compositeDisposable;
    /**
     * Sockets seen in Connected events and not yet disconnected; duplicates are not added. The
     * bulk propagate methods loop over this list.
     */
    protected final List<Socket> connected;
    /**
     * Maps each socket to the address recorded when it sent Identify; lookups for sockets that
     * never identified return null.
     */
    protected final Map<Socket, String> identified;
    /**
     * Per peer address, true once its exported metadata was imported in the collect state; later
     * ExportedMetadata from that peer just closes the socket.
     */
    protected final Map<String, Boolean> collected;
    /**
     * Per peer address, true once every content zip has been offered to it; such peers are not
     * sent the change log again.
     */
    protected final Map<String, Boolean> propagated;
    /**
     * Index into STATES; starts at 0 and only grows, one step per advanceState.
     */
    protected int state;
    /**
     * This device's exported change log, set asynchronously by prepareMetadata during propagate;
     * null until then.
     */
    protected ChangeLog changeLog;
    protected File contentMetadataZipFile;
    protected List<File> contentZipFiles;
    protected Map<String, Map<String, String>> stateParameters;
    /**
     * Set when an advance was requested while currentlyBusy returned true, so the next
     * Disconnected event performs the advance.
     */
    protected boolean triggeredAdvanceStateOnDisconnect;
    /**
     * The pending timer that calls advanceState; replaced each time autoAdvanceToNextState is
     * called.
     */
    protected Disposable stateLoop;

    public Server(final PublishSubject<Info> info,
                  final Exporter exporter,
                  final Importer importer,
                  final AssetsObservable assetsObservable,
                  final MeshObservable meshObservable,
                  final Context context,
                  final de.dortevo.university.mobile.languageapplication.protokol.Server server) {
        super(info);

        this.exporter = exporter;
        this.importer = importer;
        this.assetsObservable = assetsObservable;
        this.meshObservable = meshObservable;
        this.context = new WeakReference<>(context);
        this.server = server;

        compositeDisposable = new CompositeDisposable();

        connected = new ArrayList<>();
        identified = new HashMap<>();
        collected = new HashMap<>();
        propagated = new HashMap<>();

        // State 0 is entered straight away, so the first STATES entry's hooks run inside the
        // constructor, before any subclass fields are set.
        state = 0;

        enterState();
        autoAdvanceToNextState();
    }

    public Server(final PublishSubject<Info> info,
                  final de.dortevo.university.mobile.languageapplication.protokol.Server server) {
        // Fills the collaborators from Fi.get by class, passing the ApplicationContext instance as
        // the Context.
        this(info, Fi.get(Exporter.class), Fi.get(Importer.class),
                Fi.get(AssetsObservable.class), Fi.get(MeshObservable.class), Fi.get(ApplicationContext.class), server);
    }

    /**
     * Runs the transition on an io scheduler thread instead of the caller's, then re-arms the
     * timer through manuallyAdvanceToNextState.
     */
    public void advanceToNextState() {
        compositeDisposable.add(Maybe.just(true)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean aBoolean) throws Throwable {
                        manuallyAdvanceToNextState();
                    }
                }));
    }

    public abstract void initializing();
    public abstract void identified(final String identifiedMacAddress);
    public abstract void collecting();
    public abstract void propagating();
    public abstract boolean currentlyBusy();
    public abstract void logging();
    public abstract boolean stateCanComplete();
    public abstract void stated(final String stateMacAddress);
    public abstract void disconnected(final String identifiedMacAddress);

    public void setStateParameters(final Map<String, Map<String, String>> stateParameters) {
        this.stateParameters = stateParameters;
    }

    public void setContentZipFiles(final List<File> contentZipFiles) {
        this.contentZipFiles = contentZipFiles;
    }

    @Override
    protected String getMode() {
        return "server";
    }

    @Override
    protected String getLifecycle() {
        // Reports the name of the current state, for example the STATES entry at index 2 when
        // state is 2.
        return STATES.get(state);
    }

    @Override
    public void onDestroy() {
        // Cancels pending imports, exports, zipping and log storing; the timer is held separately
        // and disposed next.
        compositeDisposable.clear();

        if (stateLoop != null) {
            stateLoop.dispose();
            stateLoop = null;
        }

        if (contentMetadataZipFile != null) {
            try {
                // File.delete reports failure by returning false, which is ignored here; only a
                // SecurityException is logged. The field is cleared in both cases.
                contentMetadataZipFile.delete();
            } catch (SecurityException e) {
                log("Server::onDestroy contentMetadataZipFile.delete()", e);
            }
            contentMetadataZipFile = null;
        }
        // Dropping the list means a later propagate state rebuilds it from the files directory.
        contentZipFiles = null;
    }

    @Override
    protected void handleEvent(final Event event) {
        if (event instanceof Connected) {
            info(new Connection(true, event.socket));
            if (!connected.contains(event.socket)) {
                connected.add(event.socket);
            }
        } else if (event instanceof Disconnected) {
            // The subclass hook runs before the socket is forgotten, so it still receives the peer
            // address, or null if the socket never identified.
            disconnected(identified.get(event.socket));
            connected.remove(event.socket);
            identified.remove(event.socket);
            info(new Connection(false, event.socket));

            // A deferred advance takes priority; otherwise the subclass decides whether the state
            // is finished without waiting for the timer.
            if (triggeredAdvanceStateOnDisconnect) {
                info(new Lifecycle("Trigger to advance state on first disconnect detected, advance to next state"));
                manuallyAdvanceToNextState();
            } else if (stateCanComplete()) {
                info(new Lifecycle("State can complete without timeout, advance to next state"));
                manuallyAdvanceToNextState();
            }
        }
    }

    @Override
    protected void handleCommandReceived(final Socket socket, final Command command) {
        if (command instanceof Identify) {
            // The socket is recorded under the inherited deviceMacAddress value, not a value read
            // from the command.
            identified.put(socket, deviceMacAddress);
            identified(identified.get(socket));

            // Every newly identified peer is told the current state and its parameters first, so
            // late joiners catch up.
            propagateState(socket);
            info(new Lifecycle("Socket identified " + deviceMacAddress));

            // Peers identifying in initializing are closed at once; in propagate they get the
            // metadata zip, but only once the change log has been exported, since the rest of the
            // chain sends it.
            if (STATES.get(state).equals("initializing")) {
                finishWithSocket(socket);
            } else if (STATES.get(state).equals("propagate") && changeLog != null) {
                propagateContentMetadataZip(socket);
                info(new Metadata("Propagate content metadata to " + identified.get(socket), socket));
            }
        } else if (command instanceof ExportedMetadata) {
            if (STATES.get(state).equals("collect")) {
                final String macAddress = identified.get(socket);
                // A peer that already delivered its metadata is simply disconnected rather than
                // imported a second time.
                if (collected.containsKey(macAddress) && collected.get(macAddress)) {                             // already collected from this device
                    finishWithSocket(socket);
                } else {
                    collectExportedMetadata(socket,
                            macAddress,
                            ((ExportedMetadata)command).metadata);
                    info(new Metadata("Collect metadata from " + identified.get(socket), socket));
                }
            }
        } else if (command instanceof Confirm) {
            final Confirm confirm = ((Confirm)command);

            // Confirmations drive the propagate chain per socket: content metadata zip, then
            // EXPORTED_CONTENT_METADATA triggers the change log, then EXPORTED_METADATA starts
            // offering zip 0, OFFER_FILE answers decide send or skip, and SEND_FILE moves to the
            // next offer. Confirms in other states are ignored.
            if (STATES.get(state).equals("propagate")) {
                if (confirm.what.equals("EXPORTED_METADATA")) {
                    propagateContentZip(socket);
                    info(new Metadata("Propagate content metadata to " + identified.get(socket), socket));
                } else if (confirm.what.equals("EXPORTED_CONTENT_METADATA")) {
                    propagateExportedMetadata(socket);
                } else if (confirm.what.equals("OFFER_FILE")) {
                    propagateContentZip(socket, confirm);
                } else if (confirm.what.equals("SEND_FILE")) {
                    try {
                        propagateContentZip(socket, confirm.parameters.getString("name"));
                    } catch (JSONException e) {
                        log("Server::handleCommandReceived propagateContentZip get name", e);
                    }
                }
            }
        } else if (command instanceof Logs) {
            final Logs localLogs = ((Logs)command);

            // Peer logs are appended to the inherited log list in any state, and the socket is
            // closed afterwards.
            this.logs.addAll(localLogs.logs);
            finishWithSocket(socket);
        }
    }

    @Override
    protected void handleCommandSent(final Socket socket, final Command command) {
    }

    /**
     * Returns true only when a non-final state was entered, which tells the timer to re-arm. While
     * busy it defers to the next disconnect and returns false, so the timer stops until a manual
     * advance.
     */
    protected boolean advanceState() {
        if (currentlyBusy()) {
            info(new Lifecycle("Advance state paused as currently busy, trigger advance state on first disconnect"));
            triggeredAdvanceStateOnDisconnect = true;
        } else {
            // At the last index no further state exists, so logs are stored and the handler
            // completes instead of incrementing past the list.
            if (state < STATES.size() - 1) {
                state++;
                return enterState();
            } else {
                prepareToComplete();
                return false;
            }
        }
        return false;
    }

    /**
     * Disposes any pending timer first so at most one countdown is ever active.
     */
    protected void autoAdvanceToNextState() {
        if (stateLoop != null) {
            stateLoop.dispose();
        }

        stateLoop = Maybe.just(true)
                .subscribeOn(Schedulers.io())
                .delay(4800, TimeUnit.SECONDS)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean aBoolean) throws Throwable {
                        // The chain continues only while advanceState reports that a new,
                        // non-final state was entered.
                        if (advanceState()) {
                            autoAdvanceToNextState();
                        }
                    }
                });
    }

    protected void manuallyAdvanceToNextState() {
        // Clears the deferral flag before advancing so a later disconnect does not advance a
        // second time; the timer is always restarted, even if the advance was deferred again.
        triggeredAdvanceStateOnDisconnect = false;
        advanceState();
        autoAdvanceToNextState();
    }

    /**
     * Dispatches on the state name: each branch runs the base entry step and then the subclass
     * hook. Returns false only for complete, which also starts storing logs; a name matching no
     * branch still returns true.
     */
    protected boolean enterState() {
        final String state = STATES.get(this.state);

        if (state.equals("initializing")) {
            enterInitializingState();
            initializing();
        } else if (state.equals("collect")) {
            enterCollectState();
            collecting();
        } else if (state.equals("propagate")) {
            enterPropagateState();
            propagating();
        } else if (state.equals("logs")) {
            enterLogsState();
            logging();
        } else if (state.equals("complete")) {
            enterCompleteState();

            prepareToComplete();
            return false;
        }

        return true;
    }

    protected void enterInitializingState() {
        // here goes code for initializing state
    }

    protected void enterCollectState() {
        // here goes code for collect state
        propagateState();
    }

    protected void enterPropagateState() {
        // here goes code for propagate state
        preparePropagateState();
    }

    protected void enterLogsState() {
        // here goes code for logs state
        propagateState();
    }

    protected void enterCompleteState() {
        // here goes code for complete state
        propagateState();
    }

    /**
     * Sends the current state to every connected socket, identified or not.
     */
    protected void propagateState() {
        for (final Socket socket: connected) {
            propagateState(socket);
        }
    }

    protected void propagateState(final Socket socket) {
        try {
            final String state = STATES.get(this.state);
            // Parameters are looked up by state name; with no map set, or no entry for the state,
            // null is sent.
            final Map<String, String> parameters = stateParameters == null ? null : stateParameters.get(state);
            server.getWriter(socket).send(new LifecycleState(state, parameters));
            info(new Lifecycle("Propagate state [ " + state + " ] with parameters [ " + parameters + " ]"));
        } catch (JSONException e) {
            log("Server::propagateState send(LifecycleState)", e);
        }
    }

    protected void collectExportedMetadata(final Socket socket,
                                           final String macAddress,
                                           final JSONObject metadata) {
        // The received JSON is turned back into a ChangeLog and imported; the peer is marked
        // collected and disconnected only when the import emits its DiffLog, and on error the
        // socket stays open.
        compositeDisposable.add(importer.go(new ChangeLog(metadata.toString()))
                .subscribe(new Consumer<DiffLog>() {
                    @Override
                    public void accept(final DiffLog diffLog) throws Throwable {
                        collected.put(macAddress, true);
                        info(new Metadata("All metadata collected from " + identified.get(socket) + ", disconnect socket", socket));
                        finishWithSocket(socket);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Throwable {
                        log("Server::collectExportedMetadata consumer(Throwable)", throwable);
                    }
                }));
    }

    protected void prepareMetadata() {
        // Exports the local change log asynchronously; until it emits, changeLog keeps its
        // previous value.
        compositeDisposable.add(exporter.go("progress")
                .subscribe(new Consumer<ChangeLog>() {
                    @Override
                    public void accept(final ChangeLog _changeLog) throws Throwable {
                        changeLog = _changeLog;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Throwable {
                        log("Server::exportMetadata consumer(Throwable)", throwable);
                    }
                }));
    }

    protected void propagateExportedMetadata() {
        for (final Socket socket: connected) {
            propagateExportedMetadata(socket);
        }
    }

    /**
     * Peers not yet collected from, or already fully propagated to, are closed instead of being
     * sent the change log.
     */
    protected void propagateExportedMetadata(final Socket socket) {
        final String macAddress = identified.get(socket);
        if (!collected.containsKey(macAddress) || !collected.get(macAddress) ||
                (propagated.containsKey(macAddress) && propagated.get(macAddress))) {
            finishWithSocket(socket);
        } else {
            try {
                // The change log is re-parsed into a JSONObject so it travels as an
                // ExportedMetadata command.
                server.getWriter(socket).send(new ExportedMetadata(new JSONObject(changeLog.toString())));
            } catch (JSONException e) {
                log("Server::propagateExportedMetadata send(ExportedMetadata)", e);
            }
        }
    }

    protected void propagateContentMetadataZip() {
        for (final Socket socket: connected) {
            propagateContentMetadataZip(socket);
        }
    }

    protected void propagateContentMetadataZip(final Socket socket) {
        // Nothing is sent while the zip is missing, such as when zipping failed or has not
        // finished.
        if (contentMetadataZipFile != null) {
            server.getWriter(socket).send(contentMetadataZipFile);
        }
    }

    protected void propagateContentZip(final Socket socket) {
        propagateContentZip(socket, 0);
    }

    /**
     * Offers the zip at index or, once index reaches the list size, marks the peer propagated and
     * closes it. With three zips, index 3 ends the chain. Nothing happens while the list is null.
     */
    protected void propagateContentZip(final Socket socket, final int index) {
        if (contentZipFiles != null) {
            if (index < contentZipFiles.size()) {
                final File currentFile = contentZipFiles.get(index);
                try {
                    // The offer carries name, size, modification time, position and total so the
                    // peer can decide whether it needs the file.
                    server.getWriter(socket).send(new OfferFile(currentFile.getName(), currentFile.length(), new Date(currentFile.lastModified()), index, contentZipFiles.size()));
                    info(new Content("Offer content to " + identified.get(socket), index, contentZipFiles.size(), "offer", socket));
                } catch (JSONException e) {
                    log("Server::propagateContentZip send(OfferFile)", e);
                }
            } else {
                propagated.put(identified.get(socket), true);
                info(new Content("All content sent to " + identified.get(socket), index, contentZipFiles.size(), "complete", socket));
                finishWithSocket(socket);
            }
        }
    }

    /**
     * Used after a file was sent: finds it by name and offers the following one. With zips a, b, c
     * a SEND_FILE for b gives indexOf 1 plus 1, so c is offered; for c the index reaches 3 and the
     * chain ends. Unknown names stop the chain for that socket.
     */
    protected void propagateContentZip(final Socket socket, final String confirmedName) {
        if (contentZipFiles != null) {
            File confirmedFile = null;
            for (final File currentFile: contentZipFiles) {
                if (currentFile.getName().equals(confirmedName)) {
                    confirmedFile = currentFile;
                    break;
                }
            }

            if (confirmedFile != null) {
                propagateContentZip(socket, contentZipFiles.indexOf(confirmedFile) + 1);
            }
        }
    }

    protected void propagateContentZip(final Socket socket, final Confirm confirm) {
        // index starts at -1 and is incremented before each name check, so on a match it equals
        // the file's position in the list.
        int index = -1;

        if (contentZipFiles != null) {
            String confirmedName = null;
            try {
                // If the name cannot be read it stays null, no file matches and the confirm is
                // dropped.
                confirmedName = confirm.parameters.getString("name");
            } catch (JSONException e) {
                log("Server::propagateContentZip confirmedName", e);
            }

            File confirmedFile = null;
            for (final File currentFile: contentZipFiles) {
                index ++;
                if (currentFile.getName().equals(confirmedName)) {
                    confirmedFile = currentFile;
                    break;
                }
            }

            if (confirmedFile != null) {
                // A positive answer sends the file itself and waits for SEND_FILE; a negative
                // answer skips straight to the next offer.
                if (confirm.success) {
                    server.getWriter(socket).send(confirmedFile);
                    info(new Content("Transfer content to " + identified.get(socket), index, contentZipFiles.size(), "transfer", socket));
                } else {
                    propagateContentZip(socket, contentZipFiles.indexOf(confirmedFile) + 1);
                }
            }
        }
    }

    protected Maybe<File> prepareContentMetadataZip() {
        // Zips the app files directory into exported_content_metadata.zip in the cache directory,
        // passing a name pattern built from cached.requests, single-extension image, audio and pdf
        // names, and consumer-kit-wrapper zips.
        return assetsObservable.zipAssets(
                de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context.get()).getAbsolutePath(),
                "(cached.requests)|" +
                        "([^\\.]*\\.png)|" +
                        "([^\\.]*\\.svg)|" +
                        "([^\\.]*\\.jpg)|" +
                        "([^\\.]*\\.jpeg)|" +
                        "([^\\.]*\\.mp3)|" +
                        "([^\\.]*\\.wav)|" +
                        "([^\\.]*\\.pdf)|" +
                        "(.*consumer\\-kit\\-wrapper.*\\.zip)",
                new File(context.get().getCacheDir(),
                        "exported_content_metadata.zip").getAbsolutePath())
                        .map(new Function<String, File>() {
                            @Override
                            public File apply(final String zipFile) throws Throwable {
                                return new File(zipFile);
                            }
                        }).flatMap(new Function<File, MaybeSource<File>>() {
                            @Override
                            public MaybeSource<File> apply(final File file) throws Throwable {
                                // The resulting file is stored as a side effect so
                                // propagateContentMetadataZip and onDestroy can reach it.
                                contentMetadataZipFile = file;
                                return Maybe.just(file);
                            }
                        });
    }

    /**
     * Keeps a list given through setContentZipFiles; otherwise scans the files directory for names
     * with a .zip extension and no other dot, or ending in _offlinebundle with no dot.
     */
    protected void prepareContentZips() {
        if (contentZipFiles == null) {
            contentZipFiles = new ArrayList<>();
            for (final File file: de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context.get()).listFiles()) {
                if (file.getName().matches("([^\\.]*\\.zip)|([^\\.]*_offlinebundle)")) {
                    contentZipFiles.add(file);
                }
            }
        }
    }

    protected void preparePropagateState() {
        // Success and error paths run the same steps, so propagation goes ahead without a metadata
        // zip when zipping fails. The change log export started here may still be running when the
        // state is broadcast.
        compositeDisposable.add(prepareContentMetadataZip().subscribe(new Consumer<File>() {
            @Override
            public void accept(final File file) throws Throwable {
                prepareContentZips();
                prepareMetadata();

                propagateState();
                propagateContentMetadataZip();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws Throwable {
                log("Server::preparePropagateState consumer(Throwable)", throwable);

                prepareContentZips();
                prepareMetadata();

                propagateState();
                propagateContentMetadataZip();
            }
        }));
    }

    protected void prepareToComplete() {
        // Completion happens whether storing the collected logs succeeds or fails, so a storage
        // error cannot keep the handler from finishing.
        compositeDisposable.add(meshObservable.storeLogs(logs).subscribe(new Consumer<List<MeshLog>>() {
            @Override
            public void accept(final List<MeshLog> meshLogs) throws Throwable {
                complete();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws Throwable {
                complete();
            }
        }));
    }

    /**
     * Tells the subclass which peer is done before closing its socket; a close failure is logged
     * and nothing else is undone.
     */
    protected void finishWithSocket(final Socket socket) {
        try {
            stated(identified.get(socket));
            socket.close();
        } catch (IOException e) {
            log("Server::finishWithSocket socket.close()", e);
        }
    }
}
