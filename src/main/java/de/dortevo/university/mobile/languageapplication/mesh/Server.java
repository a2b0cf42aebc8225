/*
 * Runs the server side of a Wi-Fi P2P mesh: onCreate starts a socket server and installs a server
 * lifecycle handler whose phase callbacks switch acceptConnections, clear the stated list and
 * forward to the abstract hooks. Peer lists arriving in handlePeers lead to connection requests,
 * one device at a time, tracked through busyWith, while devices in stated are skipped. Three
 * RxJava one-shot timers (lag loop, stuck invite, stuck socket) call cancelConnection when
 * progress stalls. Connection info can start a reversed socket client, and onDestroy disposes the
 * timers and stops both sockets.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Build;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.info.Lifecycle;
import de.dortevo.university.mobile.languageapplication.mesh.info.WifiDirect;
import de.dortevo.university.mobile.languageapplication.protokol.Constants;
import de.dortevo.university.mobile.languageapplication.protokol.event.Connected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles Wifi P2P connections as server and delegates the protocol lifecycle to
 * {@link de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server}
 */
public abstract class Server extends Connection {

    /**
     * MAC addresses marked finished in the current phase; every phase callback clears it,
     * handlePeers skips its entries, and stateCanComplete compares its size with the whitelist
     * size.
     */
    protected final List<String> stated = new ArrayList<>();
    /**
     * False only while initializing; handlePeers ignores all peers while it is false.
     */
    protected boolean acceptConnections;

    /**
     * Shared state for the single device being connected: which device, whether it connected, and
     * how many peer callbacks it stayed invited (stuckLoops).
     */
    protected final BusyWith busyWith = new BusyWith();
    /**
     * Repeating 360 second timer that cancels the connection; null while not armed.
     */
    protected Disposable connectionLaggedLoop;
    /**
     * Pending delayed start of the reversed client, used only when startLazySocketReversedClient
     * gets false.
     */
    protected Disposable lazySocketReversedClient;
    /**
     * Timer armed by each connection request; it only acts while busy and not yet connected.
     */
    protected Disposable resetStuckInviteDisposable;
    /**
     * Timer re-armed by every protocol event; it only acts while busy and connected.
     */
    protected Disposable resetStuckSocketDisposable;
    protected de.dortevo.university.mobile.languageapplication.protokol.Server socketServer;
    protected de.dortevo.university.mobile.languageapplication.protokol.Client socketReversedClient;
    /**
     * Group owner address taken from connection info; doStartSocketReversedClient consumes it and
     * sets it back to null.
     */
    protected String socketReversedClientHostAddress;

    public Server() {
    }
    public Server(final Context context, final LocationManager locationManager) {
        super(context, locationManager);
    }

    // Commands that we may send over from Activity for example
    public void advanceToNextState() {
        // The cast relies on lifecycleHandler being the server lifecycle subclass that onCreate
        // installs; while it is null the command does nothing.
        if (lifecycleHandler != null) {
            final de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server lifecycleHandlerCasted =
                    (de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server) lifecycleHandler;
            lifecycleHandlerCasted.advanceToNextState();
        }
    }
    /**
     * Advances only when stateCanComplete agrees, which in the handler from onCreate needs an
     * enabled whitelist whose size equals the number of stated devices.
     */
    public void advanceToNextStateIfCanComplete() {
        if (lifecycleHandler != null) {
            final de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server lifecycleHandlerCasted =
                    (de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server) lifecycleHandler;
            if (lifecycleHandlerCasted.stateCanComplete()) {
                lifecycleHandlerCasted.advanceToNextState();
            }
        }
    }
    public void setStateParameters(final Map<String, Map<String, String>> stateParameters) {
        if (lifecycleHandler != null) {
            final de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server lifecycleHandlerCasted =
                    (de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server) lifecycleHandler;
            lifecycleHandlerCasted.setStateParameters(stateParameters);
        }
    }
    public void setContentZipFiles(final List<File> contentZipFiles) {
        if (lifecycleHandler != null) {
            final de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server lifecycleHandlerCasted =
                    (de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server) lifecycleHandler;
            lifecycleHandlerCasted.setContentZipFiles(contentZipFiles);
        }
    }
    /**
     * Marks a device as finished from outside; unlike the lifecycle's stated callback it does not
     * call cancelConnection, so a connection in progress stays up.
     */
    public void state(final String macAddress) {
        info(new Lifecycle(
                "Mark device " + macAddress + " as stated from outside, not busy anymore"
        ));
        stated(macAddress);
        stated.add(macAddress);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The lag loop runs from the start, so a session that never connects is still reset every
        // 360 seconds.
        startConnectionLaggedLoop();

        // make sure everything constant is initialized when we start, which could be reversed
        Constants.initialize();

        // Events from the socket server go into the shared event handling before it starts, so no
        // early event is missed.
        socketServer = new de.dortevo.university.mobile.languageapplication.protokol.Server(36725);
        connectEventListener(socketServer.event);
        socketServer.start();

        lifecycleHandler = new de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server(
                info,
                socketServer
        ) {
            // Each phase callback first sets acceptConnections and clears stated, so every phase
            // begins with no device finished and the subclass hook already sees the new values.
            @Override public void initializing() {
                acceptConnections = false;
                stated.clear();
                Server.this.initializing();
            }
            @Override public void collecting() {
                acceptConnections = true;
                stated.clear();
                Server.this.collecting();
            }
            @Override public void propagating() {
                acceptConnections = true;
                stated.clear();
                Server.this.propagating();
            }
            @Override public void logging() {
                acceptConnections = true;
                stated.clear();
                Server.this.logging();
            }
            @Override public void complete() {
                acceptConnections = true;
                stated.clear();
                Server.this.complete();
            }
            // Besides recording the device, cancelConnection drops the Wi-Fi P2P group and frees
            // busyWith so the next peer can be offered.
            @Override public void stated(final String macAddress) {
                info(new Lifecycle(
                        "Mark device " + macAddress + " as stated, not busy anymore"
                ));
                Server.this.stated(macAddress);
                stated.add(macAddress);
                cancelConnection();
            }
            @Override public void identified(final String macAddress) {
                Server.this.identified(macAddress);
            }
            @Override public void disconnected(final String macAddress) {
                Server.this.disconnected(macAddress);
            }
            @Override public boolean currentlyBusy() {
                return busyWith.isBusy();
            }
            // Example: whitelist enabled with 3 entries and 3 stated addresses gives true, 2
            // stated gives false; with no configuration or the whitelist disabled it is false.
            @Override public boolean stateCanComplete() {
                if (
                        configuration != null
                        && configuration.settings.whitelistEnabled
                        && configuration.whitelisted.size() == stated.size()
                ) {
                    info(new Lifecycle("Whitelist enabled, seems all stated already, advance to next state..."));
                    return true;
                }
                return false;
            }
        };
    }
    /**
     * Subclass hooks, called from the lifecycle callbacks after acceptConnections and stated were
     * updated.
     */
    public abstract void initializing();
    public abstract void collecting();
    public abstract void propagating();
    public abstract void logging();
    public abstract void identified(String macAddress);
    public abstract void disconnected(String macAddress);
    public abstract void stated(String macAddress);


    @Override
    public void onDestroy() {
        super.onDestroy();
        // reset connections
        stopConnectionLaggedLoop();
        resetCheckForStuckInvited();
        resetCheckForStuckSocketDisposable();
        if (socketServer != null) {
            socketServer.stop();
            socketServer = null;
        }
        if (socketReversedClient != null) {
            socketReversedClient.stop();
            socketReversedClient = null;
        }
        stopLazySocketReversedClient();
        Constants.reset();
    }


    /**
     * Exceptions from the base connection handling, including a SecurityException from connect or
     * removeGroup, are dropped without logging.
     */
    @Override
    protected void handleException(final Exception exception) {
        // do nothing
    }
    @Override
    protected void handleSecurityException(final SecurityException exception) {
        // do nothing
    }

    /**
     * Each call walks the current peer list; after a successful request busyWith points to that
     * device, so later peers in the same walk no longer pass the not-busy check and one new device
     * is offered at a time.
     */
    @Override
    protected void handlePeers(final Collection<WifiP2pDevice> peers) {
        if (acceptConnections) {
            for (final WifiP2pDevice device : peers) {
                // Only connect to a device that is listed in configuration
                if (!shallConnectToDevice(device)) {
                    continue; // for
                }

                final int state = device.status;
                if (
                        stated.indexOf(device.deviceAddress) == -1
                    && device.status == WifiP2pDevice.AVAILABLE
                ) {
                    // Peer is available and not stated yet, offer a connection
                    if (busyWith.isBusyWith(device)) {
                        // maybe already canceled...
                        info(new WifiDirect(
                                "Offer *again* connection to " + device.deviceName + " " + device.deviceAddress + ", marking as busy"
                        ));
                        requestConnectionToDevice(device);
                    } else if (!busyWith.isBusy()) {
                        info(new WifiDirect(
                                "Offer connection to " + device.deviceName + " " + device.deviceAddress + ", marking as busy"
                        ));
                        requestConnectionToDevice(device);
                    }

                } else if (device.status == WifiP2pDevice.INVITED && busyWith.isBusyWith(device)) {
                    // We are busy with this invited device, but its state change did not happen
                    info(new WifiDirect(
                            "Peer device " + device.deviceName + " " + device.deviceAddress + " is already invited, hope it's not stuck (" + busyWith.stuckLoops + ")..."
                    ));
                    // since we cant track connection state, restart on specific loops
                    busyWith.stuckLoops++;
                    if (busyWith.stuckLoops > 30) {
                        info(new WifiDirect(
                                "Peer device " + device.deviceName + " " + device.deviceAddress + " seems to be stuck, resetting..."
                        ));
                        cancelConnection();
                    }

                }
            }
        }
    }

    @Override
    protected void handleEvent(Event event) {
        super.handleEvent(event);
        if (event instanceof Connected) {
            // Do not lag out, because we connected somehow
            stopConnectionLaggedLoop();
        }
        checkForStuckSocketDisposable();
    }

    @Override
    protected void handleConnectionInfo(final WifiP2pInfo info) {
        info(new WifiDirect("Connection established " + info));

        // Setting connected hands stall detection from the invite timer, which needs not
        // connected, to the socket timer, which needs connected.
        busyWith.connected = true;

        // Both sides asked for group ownership, and when the other device won the socket server
        // here is not reachable, so this side connects out to the group owner.
        if (info.groupFormed && !info.isGroupOwner) {
            // The other device became group owner, so connect to it with a reversed client
            socketReversedClientHostAddress = info.groupOwnerAddress.getHostAddress();
            info(new WifiDirect(
                    "Connection established, but server seems to be client, client cannot connect to the server, spinning up reverse client and try to connect to " + info.groupOwnerAddress.getHostAddress() + " 36724 in 1 seconds ..."
            ));
            // Passing true starts the client at once instead of going through the one second
            // delayed path.
            startLazySocketReversedClient(true);
        }
    }


    // Own methods
    protected void requestConnectionToDevice(final WifiP2pDevice device) {
        if (lifecycleHandler != null) {
            info(new WifiDirect(
                    "Preserve deviceAddress for the next connection " + device.deviceName + " " + device.deviceAddress
            ));
            lifecycleHandler.setDeviceMacAddress(device.deviceAddress);

        }

        final WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Maximum intent asks Wi-Fi P2P to make this device group owner, though the result can
        // still differ and is handled in handleConnectionInfo.
        config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MAX; // try to connect as server, no matter what
        // Push button WPS setup is only set on API level 28 and lower.
        if (Build.VERSION.SDK_INT <= 28) {
            config.wps.setup = WpsInfo.PBC;
        }

        try {
            info(new WifiDirect(
                    "Request connection to device " + device.deviceName + " " + device.deviceAddress
            ));
            wifiP2pManager.connect(wifiP2pManagerChannel, config, wifiP2pManagerActionListener);
            // The device counts as busy only if connect returned without a SecurityException; the
            // 30 second invite timer is armed right after.
            busyWith.setBusy(device);
            checkForStuckInvited();
        } catch (SecurityException e) {
            handleSecurityException(e);
        }
    }

    /**
     * Removing the group and restarting Wi-Fi tears down any P2P link; busyWith is freed only if
     * both calls succeed.
     */
    protected void cancelConnection() {
        try {
            wifiP2pManager.removeGroup(wifiP2pManagerChannel, wifiP2pManagerActionListener);
            restartWifi();
            busyWith.setNotBusy();
        } catch (SecurityException e) {
            handleSecurityException(e);
        }
    }

    /**
     * A one-shot 360 second Maybe that, when it fires, cancels the connection and arms itself
     * again; the null check keeps a second timer from starting.
     */
    protected void startConnectionLaggedLoop() {
        if (connectionLaggedLoop == null) {
            connectionLaggedLoop = Maybe.just(true)
                    .delay(360L, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(final Boolean aBoolean) {
                            cancelConnection();

                            // And loop again
                            stopConnectionLaggedLoop();
                            startConnectionLaggedLoop();
                        }
                    });
        }
    }
    protected void stopConnectionLaggedLoop() {
        if (connectionLaggedLoop != null) {
            connectionLaggedLoop.dispose();
            connectionLaggedLoop = null;
        }
    }

    /**
     * With instant false, any pending delayed start is disposed first, so repeated calls leave one
     * start one second after the last call.
     */
    protected void startLazySocketReversedClient(final boolean instant) {
        if (instant) {
            doStartSocketReversedClient();
        } else {
            stopLazySocketReversedClient();
            lazySocketReversedClient = Maybe.just(true)
                    .delay(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Boolean>() {
                        @Override public void accept(Boolean aBoolean) {
                            doStartSocketReversedClient();
                        }
                    });
        }
    }
    /**
     * Does nothing without a stored host address, so a second call before new connection info has
     * no effect.
     */
    protected void doStartSocketReversedClient() {
        if (socketReversedClientHostAddress != null) {
            // Android seems to swap the role of server/client some times, not in GO/CONNECTED but in the IP
            info(new WifiDirect(
                    "1 seconds later... Connection established, but server seems to be client, client cannot connect to the server, spinning up reverse client and try to connect to " + socketReversedClientHostAddress + " 36724"
            ));
            // An older reversed client is stopped before being replaced, so only one runs at a
            // time.
            if (socketReversedClient != null) {
                socketReversedClient.stop();
            }
            socketReversedClient = new de.dortevo.university.mobile.languageapplication.protokol.Client(new InetSocketAddress(
                    socketReversedClientHostAddress, 36724
            ));
            connectReversedEventListener(socketReversedClient.event);
            socketReversedClient.start();
            socketReversedClientHostAddress = null; // react only once on this host address
        }
    }
    protected void stopLazySocketReversedClient() {
        if (lazySocketReversedClient != null) {
            lazySocketReversedClient.dispose();
            lazySocketReversedClient = null;
        }
    }

    /**
     * With no configuration or the whitelist disabled every device passes; otherwise the device
     * MAC must equal a listed address exactly.
     */
    protected boolean shallConnectToDevice(final WifiP2pDevice device) {
        if (configuration == null || !configuration.settings.whitelistEnabled) {
            return true; // only care about white listed when enabled
        }
        for (MeshWhitelist listed: configuration.whitelisted) {
            if (listed.macAddress.equals(device.deviceAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-arming disposes the previous timer, so only the latest request counts; 30 seconds later
     * it cancels if a device is still busy but never connected.
     */
    protected void checkForStuckInvited() {
        resetCheckForStuckInvited();
        resetStuckInviteDisposable = Maybe.just(true).delay(
                30L, TimeUnit.SECONDS
        ).subscribe(new Consumer<Boolean>() {
            @Override public void accept(Boolean aBoolean) {
                if (busyWith.isBusy() && !busyWith.connected) {
                    info(new WifiDirect(
                            "Seems stuck on invite and not connected, restarting..."
                    ));
                    cancelConnection();
                    busyWith.setNotBusy();
                }
            }
        });
    }
    protected void resetCheckForStuckInvited() {
        if (resetStuckInviteDisposable != null) {
            resetStuckInviteDisposable.dispose();
            resetStuckInviteDisposable = null;
        }
    }

    /**
     * Re-armed by every event; once 180 seconds pass without one while busy and connected, the
     * connection is cancelled.
     */
    protected void checkForStuckSocketDisposable() {
        resetCheckForStuckSocketDisposable();
        resetStuckSocketDisposable = Maybe.just(true).delay(
                180L, TimeUnit.SECONDS
        ).subscribe(new Consumer<Boolean>() {
            @Override public void accept(Boolean aBoolean) {
                if (busyWith.isBusy() && busyWith.connected) {
                    info(new WifiDirect(
                            "Seems socket stuck with no events, restarting..."
                    ));
                    cancelConnection();
                    busyWith.setNotBusy();
                }
            }
        });
    }
    protected void resetCheckForStuckSocketDisposable() {
        if (resetStuckSocketDisposable != null) {
            resetStuckSocketDisposable.dispose();
            resetStuckSocketDisposable = null;
        }
    }

}
