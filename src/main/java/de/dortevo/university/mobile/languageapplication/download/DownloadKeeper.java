/*
 * Runs registered downloaders one at a time in arrival order, each under a string key. add
 * registers a downloader, first replacing any earlier one with the same key, and tries to start
 * the head of the queue; a listener on each downloader's progress removes it once it reports
 * complete, fail or cancel, or errors, and then starts the next. current, queue, map and
 * disposables move together: a key is in map and disposables exactly while its downloader is
 * current or queued.
 */
package de.dortevo.university.mobile.languageapplication.download;

import android.content.Context;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.services.DownloadKeeperExitService;
import de.dortevo.university.mobile.languageapplication.services.DownloadUiFocusService;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.jalvavo.instancefactory.Inject;

public class DownloadKeeper {


    /**
     * Weak reference to the application context, read each time a service is started.
     */
    @Inject(type = ApplicationContext.class)
    private final WeakReference<Context> context = null;


    /**
     * Set before the attempts, so the services are started at most once per keeper even when
     * starting them throws.
     */
    private boolean servicesInitialized;


    protected Downloader current = null;

    protected final Queue<Downloader> queue = new LinkedList<>();

    protected final Map<String, Downloader> map = new HashMap<>();

    protected final Map<String, Disposable> disposables = new HashMap<>();


    public void initializeServices() {
        if (!servicesInitialized) {
            servicesInitialized = true;

            // Each start has its own try, so a failure starting the first service does not stop
            // the second from starting.
            try {
                final Intent exitIntent = new Intent(context.get(), DownloadKeeperExitService.class);
                context.get().startService(exitIntent);
            } catch (Exception ignore) {
                // does nothing
            }
            try {
                final Intent uiFocusIntent = new Intent(context.get(), DownloadUiFocusService.class);
                context.get().startService(uiFocusIntent);
            } catch (Exception ignore) {
                // does nothing
            }
        }
    }


    public String add(final String key, final Downloader downloader) {
        // Replacing a key stops the old downloader and drops its listener before the new one joins
        // the end of the queue.
        if (map.containsKey(key)) {
            disconnect(key);
        }
        connect(key, downloader);
        // Begins the new downloader only if nothing else is running; otherwise it waits in the
        // queue.
        start();

        return key;
    }

    public Downloader get(final String key) {
        // Unknown keys give null.
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return null;
        }
    }

    public boolean exists(final String key) {
        return map.containsKey(key);
    }

    public boolean cancelAll() {
        // cancelling disconnects the downloader from the map, so iterate over a copy
        for (Map.Entry<String, Downloader> entry : new ArrayList<>(map.entrySet())) {
            entry.getValue().cancel();
        }

        return true;
    }


    private void connect(final String key, final Downloader downloader) {
        queue.add(downloader);
        map.put(key, downloader);
        // Subscribing here, before any start, lets the listener see the first progress value,
        // which a PublishSubject would not replay.
        disposables.put(key, downloader.progress
                .subscribe(
                        new Consumer<Float>() {

                            @Override
                            public void accept(final Float progress) {
                                boolean finished = false;

                                // Exact float comparisons work because the terminal statuses are
                                // published as these very constants, and download percentages
                                // never reach negative values.
                                if (progress == Downloader.STATUS_COMPLETE) {
                                    finished = true;
                                } else if (progress == Downloader.STATUS_FAIL) {
                                    finished = true;
                                } else if (progress == Downloader.STATUS_CANCEL) {
                                    finished = true;
                                }

                                if (finished) {
                                    // disconnect clears current first, which lets start pick up
                                    // the next queued downloader.
                                    disconnect(key);
                                    start();
                                }
                            }
                        },
                        new Consumer<Throwable>() {

                            @Override
                            public void accept(final Throwable error) {
                                disconnect(key);
                                start();
                            }
                        }
                ));
    }

    private void start() {
        initializeServices();

        // current being non-null blocks any second downloader, so only one runs at a time.
        if (current == null && queue.size() > 0) {
            current = queue.remove();
            current.start();
        }
    }

    private void disconnect(final String key) {
        // Needs a key that is present; with an absent key downloader is null and the stop call
        // below throws.
        Downloader downloader = map.get(key);
        if (downloader == current) {
            current = null;
        } else {
            queue.remove(downloader);
        }
        map.remove(key);
        // For the running downloader, stop reaches doStop and drops its work; a queued one was
        // never started and stop does nothing.
        downloader.stop();

        Disposable disposable = disposables.get(key);
        disposables.remove(key);
        // Ends the progress listener, so later values from this downloader no longer reach the
        // keeper.
        disposable.dispose();
    }


}
