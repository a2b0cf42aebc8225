/*
 * Abstract Wi-Fi Direct client that turns group and connection events into a socket session with a
 * server device. onCreate starts a 180-second watchdog that removes the group and restarts Wi-Fi
 * until a Connected event stops it, and opens a reverse server on port 36724. When connection info
 * shows this device is not group owner, it opens a socket client to the owner on port 36725 and
 * builds a lifecycle handler that forwards to the abstract hooks. It then sends Identify after the
 * server's Waiting command. When this device is owner, it waits until a WAITING message is sent
 * over the reverse server, then replays that peer's address as non-owner connection info.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.info.WifiDirect;
import de.dortevo.university.mobile.languageapplication.protokol.Constants;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.Identify;
import de.dortevo.university.mobile.languageapplication.protokol.command.Waiting;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageReceived;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageSent;
import de.dortevo.university.mobile.languageapplication.protokol.event.Connected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Disconnected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public abstract class Client extends Connection {

    /**
     * Holds a flush request made before any lifecycle handler exists; it is applied when
     * handleConnectionInfo creates the handler.
     */
    protected boolean pendingFlushLocationFilesOnImport;

    protected de.dortevo.university.mobile.languageapplication.protokol.Server socketReversedServer;
    /**
     * Set only while this device is group owner and must learn the server address through the
     * reverse server.
     */
    protected boolean waitingReversedAddress;

    /**
     * Set for each new socket client and cleared on the first Waiting command, so Identify is sent
     * once per connection.
     */
    protected boolean waitingToIdentify;
    protected de.dortevo.university.mobile.languageapplication.protokol.Client socketClient;

    /**
     * One-shot delayed timer, null when not armed; the null check in startConnectionLaggedLoop
     * keeps at most one pending.
     */
    protected Disposable connectionLaggedLoop;

    public Client() {

    }

    public Client(final Context context, final LocationManager locationManager) {
        super(context, locationManager);
    }

    public void flushLocalFilesOnImport() {
        if (lifecycleHandler != null) {
            ((de.dortevo.university.mobile.languageapplication.mesh.lifecycle.client.Client) lifecycleHandler).setFlushLocalFilesOnImport();
        } else {
            pendingFlushLocationFilesOnImport = true;
        }
    }

    /**
     * These hooks are reached through the anonymous lifecycle handler built in
     * handleConnectionInfo.
     */
    public abstract void collecting();

    public abstract void propagating();

    public abstract void logging();

    public abstract void disconnected();

    @Override
    public void onCreate() {
        super.onCreate();
        startConnectionLaggedLoop();
        Constants.initialize();

        startSocketReversedServer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the watchdog here keeps its delayed callback from restarting Wi-Fi after the
        // service is gone.
        stopConnectionLaggedLoop();
        if (socketClient != null) {
            socketClient.stop();
            socketClient = null;
        }

        stopSocketReversedServer();

        Constants.reset();
    }

    @Override
    protected void handlePeers(final Collection<WifiP2pDevice> peers) {
    }

    @Override
    protected void handleException(final Exception e) {
    }

    @Override
    protected void handleSecurityException(final SecurityException e) {
    }

    @Override
    protected void handleEvent(final Event event) {
        super.handleEvent(event);

        if (event instanceof Connected) {
            info(new de.dortevo.university.mobile.languageapplication.mesh.info.Connection(true, event.socket));
            // Once connected, discovery and the watchdog stop; a Disconnected event rearms both
            // before calling the subclass hook.
            stopDiscoverPeersLoop();
            stopConnectionLaggedLoop();
        } else if (event instanceof Disconnected) {
            info(new de.dortevo.university.mobile.languageapplication.mesh.info.Connection(false, event.socket));
            startDiscoverPeersLoop();
            startConnectionLaggedLoop();
            disconnected();
        } else if (event instanceof CommandMessageReceived) {
            handleCommandMessageReceived(((CommandMessageReceived) event).message);
        }
    }

    @Override
    protected void handleReversedEvent(final Event event) {
        super.handleReversedEvent(event);

        // Reacts only when a WAITING command went out over the reverse server while an address is
        // awaited; the socket's remote address is then the server's.
        if (waitingReversedAddress && event instanceof CommandMessageSent && ((CommandMessageSent) event).message.action.equals("WAITING")) {
            // Maybe we have sent the WAITING so other client server identifies us because we are the client
            // -> We MIGHT KNOW IP of the server
            info(new WifiDirect("Real server connected to client server server, address confirmed, client will connect to server " + event.socket.getInetAddress().getHostAddress()));
            // and we will play the information to try to connect to the server!
            WifiP2pInfo i = new WifiP2pInfo();
            i.groupFormed = true;
            i.isGroupOwner = false;
            i.groupOwnerAddress = event.socket.getInetAddress();
            handleConnectionInfo(i);

            // Restarting replaces the reverse server with a fresh listener on port 36724.
            startSocketReversedServer();
        }
    }


    @Override
    protected void handleConnectionInfo(final WifiP2pInfo info) {
        info(new WifiDirect("Connection established " + info));

        if (info.groupFormed) {
            // As owner this device has no owner address to dial, so the server is expected to
            // connect to the reverse server instead.
            if (info.isGroupOwner) {
                // The client cannot connect to server on this as server is the owner
                // -> We WILL NOT KNOW the IP of the server -> they will connect to us, instead
                waitingReversedAddress = true;
                info(new WifiDirect("Connection established, but client seems to be owner, cannot connect to the server, waiting for reverse server to receive IP of the server"));
            } else {
                // Connect to the group owner and wait for its WAITING message before identifying
                waitingToIdentify = true;
                waitingReversedAddress = false;
                if (socketClient != null) {
                    // Unsubscribed first, as in onDestroy, so the replaced client's Disconnected
                    // does not reach the old lifecycle handler.
                    disconnectEventListener();
                    socketClient.stop();
                }
                // Port 36725 is the server's listening port, distinct from the reverse server's
                // 36724.
                socketClient = new de.dortevo.university.mobile.languageapplication.protokol.Client(new InetSocketAddress(info.groupOwnerAddress.getHostAddress(), 36725));
                connectEventListener(socketClient.event);

                // Each new socket client gets a new handler, replacing the previous one, and its
                // lifecycle callbacks are routed to this class's abstract methods.
                lifecycleHandler = new de.dortevo.university.mobile.languageapplication.mesh.lifecycle.client.Client(this.info, socketClient) {

                    @Override
                    public void collecting() {
                        Client.this.collecting();
                    }

                    @Override
                    public void propagating() {
                        Client.this.propagating();
                    }

                    @Override
                    public void logging() {
                        Client.this.logging();
                    }

                    @Override
                    public void complete() {
                        Client.this.complete();
                    }
                };
                // Applies a flush request recorded before this handler existed.
                if (pendingFlushLocationFilesOnImport) {
                    ((de.dortevo.university.mobile.languageapplication.mesh.lifecycle.client.Client) lifecycleHandler).setFlushLocalFilesOnImport();
                }
                // Started once its lifecycle handler exists, so the server's first state reaches it.
                socketClient.start();
            }
        }
    }

    protected void handleCommandMessageReceived(final Command command) {
        // Commands other than the first Waiting are ignored here.
        if (waitingToIdentify && command instanceof Waiting) {
            waitingToIdentify = false;
            try {
                // Identifies this device by its device name; a missing controller or a JSON
                // failure is swallowed, leaving no Identify sent.
                socketClient.getController().writer.send(new Identify(deviceInfo.deviceName));
            } catch (NullPointerException | JSONException ignore) {
            }
        }
    }

    protected void startConnectionLaggedLoop() {
        if (connectionLaggedLoop == null) {
            // Fires once after 180 seconds. The callback removes the group and restarts Wi-Fi,
            // then stops and starts the loop, because start acts only when the field is null. This
            // arms another 180-second timer, so it repeats until stopped.
            connectionLaggedLoop = Maybe.just(true).delay(180, TimeUnit.SECONDS).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(final Boolean aBoolean) {
                    info(new WifiDirect("startConnectionLaggedLoop, restarting...."));
                    wifiP2pManager.removeGroup(wifiP2pManagerChannel, wifiP2pManagerActionListener);
                    restartWifi();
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

    protected void startSocketReversedServer() {
        // Stopping first ensures only one reverse server listens on port 36724 at a time.
        stopSocketReversedServer();
        socketReversedServer = new de.dortevo.university.mobile.languageapplication.protokol.Server(36724);
        connectReversedEventListener(socketReversedServer.event);
        socketReversedServer.start();
    }

    protected void stopSocketReversedServer() {
        if (socketReversedServer != null) {
            socketReversedServer.stop();
            socketReversedServer = null;
        }
    }
}
