/*
 * A shared base for the app's ViewModels. It relays spot ping, spot inactivity and spot Wi-Fi
 * changes from injected managers into public subjects, and turns queued user codes and spot-client
 * statuses into messages and dialogues. onResume and onPause attach and detach the ping and
 * inactivity relays, so those only flow while the screen is focused. Subclasses opt into network
 * status, server events, Wi-Fi changes and spot messages through the protected register and check
 * methods. Subscriptions held in single fields are replaced on re-registration, the rest go into
 * one composite, and onCleared disposes both kinds.
 */
package de.dortevo.university.mobile.languageapplication.ui;

import androidx.lifecycle.ViewModel;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.NetworkStatus;
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.NetworkManager;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.observable.spotconfiguration.SpotConfigurationObservable;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotServerEventCallBack;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;
import de.dortevo.university.mobile.languageapplication.ui.exceptions.SpotInactiveForTooLongException;
import de.dortevo.university.mobile.languageapplication.ui.publishable.Dialogue;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedDialogues;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessagesSpots;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public abstract class BaseViewModel extends ViewModel {
    /**
     * Latches after the first inactivity report, so the crash log and spotInactive emission happen
     * once per ViewModel. Nothing resets it.
     */
    private boolean isSpotInactiveForTooLong;

    /**
     * Each of these holds at most one live subscription; the code that fills one disposes the
     * previous holder first, so repeated calls don't stack listeners.
     */
    private Disposable spotClientInactiveForTooLongDisposable;
    private Disposable spotClientPingDisposable;
    private Disposable spotServerEventRegistrationDisposable;
    /**
     * Also read as a flag: when it is non-null, onResume calls repeatWifiSSID on the network
     * manager.
     */
    private Disposable spotWifiSSIDEventRegistrationDisposable;

    /**
     * Outputs the view layer observes, fed by checkForQueuedUserMessages and checkForSpotMessages.
     */
    public final ParameterizedMessagesSpots messages;
    public final ParameterizedDialogues dialogues;

    protected final NetworkManager networkManager;
    protected final MessageCenter messageCenter;
    protected final SpotClient spotClient;
    protected final SpotConfigurationObservable spotConfigurationObservable;
    protected final CrashlyticsManager crashlyticsManager;

    /**
     * spotPing mirrors the message center's ping while focused, spotInactive fires at most once,
     * and spotWifi carries the SSID on connect and "" on disconnect.
     */
    public final PublishSubject<PingResponse> spotPing;
    public final PublishSubject<Boolean> spotInactive;
    public final PublishSubject<String> spotWifi;

    /**
     * Receives everything passed to subscription(), and is cleared in onCleared.
     */
    private final CompositeDisposable compositeDisposable;
    /**
     * Null until the first status arrives, so the first status always counts as a change in
     * triggerNetworkStatus.
     */
    private Boolean isCurrentlyOnline;
    /**
     * Set by onResume and cleared by onPause; checkForSpotMessages reads it after its delay to
     * decide whether to show anything.
     */
    private boolean isCurrentlyFocused;
    /**
     * Null until the first Wi-Fi report, so the first report always differs from it and is
     * emitted.
     */
    private Boolean isCurrentlySpotWifiConnected;

    {
        messages = new ParameterizedMessagesSpots();
        dialogues = new ParameterizedDialogues();

        spotPing = PublishSubject.create();
        spotInactive = PublishSubject.create();
        spotWifi = PublishSubject.create();

        compositeDisposable = new CompositeDisposable();

        isCurrentlyOnline = null;
        isCurrentlyFocused = false;
        isCurrentlySpotWifiConnected = null;
    }

    /**
     * Passes the result of Fi.get for each dependency type to the constructor below, which only
     * stores them.
     */
    public BaseViewModel() {
        this(
                Fi.get(NetworkManager.class),
                Fi.get(MessageCenter.class),
                Fi.get(SpotClient.class),
                Fi.get(SpotConfigurationObservable.class),
                Fi.get(CrashlyticsManager.class));
    }

    public BaseViewModel(
            final NetworkManager networkManager,
            final MessageCenter messageCenter,
            final SpotClient spotClient,
            final SpotConfigurationObservable spotConfigurationObservable,
            final CrashlyticsManager crashlyticsManager) {
        this.networkManager = networkManager;
        this.messageCenter = messageCenter;
        this.spotClient = spotClient;
        this.spotConfigurationObservable = spotConfigurationObservable;
        this.crashlyticsManager = crashlyticsManager;
    }

    /**
     * These getters ask the network manager or spot client on each call; nothing is cached here.
     */
    public boolean isOnline() {
        return networkManager.isOnline();
    }

    public boolean isWifi() {
        return networkManager.isWifi();
    }

    public boolean isMobile() {
        return networkManager.isMobile();
    }

    public boolean isEthernet() {
        return networkManager.isEthernet();
    }

    public boolean isConnected() {
        return networkManager.isConnected();
    }

    public boolean isSpotClientConnected() {
        return spotClient.isConnected();
    }

    public PingResponse getSpotClientPing() {
        return spotClient.getPing();
    }

    /**
     * Calling this twice without onPause does not double-deliver, because each relay is disposed
     * before it is subscribed again.
     */
    public void onResume() {
        isCurrentlyFocused = true;

        if (spotClientPingDisposable != null) {
            spotClientPingDisposable.dispose();
        }
        // Forwards each ping into spotPing. An error ends this relay silently until the next
        // onResume subscribes again.
        spotClientPingDisposable = messageCenter
                .spotPing
                .observable()
                .subscribe(new Consumer<PingResponse>() {
                    @Override
                    public void accept(final PingResponse pingResponse) throws Throwable {
                        spotPing.onNext(pingResponse);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Throwable {
                        // do nothing
                    }
                });

        if (spotClientInactiveForTooLongDisposable != null) {
            spotClientInactiveForTooLongDisposable.dispose();
        }
        spotClientInactiveForTooLongDisposable = messageCenter
                .spotPing
                .inactiveForTooLong
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean inactive) throws Throwable {
                        // Only the first report is acted on. Later ones, whatever their value, are
                        // ignored because the flag is never cleared.
                        if (!isSpotInactiveForTooLong) {
                            isSpotInactiveForTooLong = true;

                            // The extra strings record spot client and network state at the moment
                            // inactivity is first reported, attached to the logged exception.
                            crashlyticsManager.logException(
                                    new SpotInactiveForTooLongException(),
                                    "spotClient.getWifiSSID() = " + spotClient.getWifiSSID(),
                                    "spotClient.isConnected() = " + spotClient.isConnected(),
                                    "networkManager.isConnected() = " + networkManager.isConnected(),
                                    "networkManager.getForcedOfflineMode() = " + networkManager.getForcedOfflineMode(),
                                    "networkManager.getForcedOfflineModeEnabled() = " + networkManager.getForcedOfflineModeEnabled(),
                                    "networkManager.isWifi() = " + networkManager.isWifi(),
                                    "networkManager.isMobile() = " + networkManager.isMobile(),
                                    "networkManager.isEthernet() = " + networkManager.isEthernet()
                            );
                            spotInactive.onNext(inactive);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Throwable {
                        // do nothing
                    }
                });

        // This only happens once registerSpotWifiChangesCallbacks has run and onCleared has not
        // yet cleared the field.
        if (spotWifiSSIDEventRegistrationDisposable != null) {
            networkManager.repeatWifiSSID();
        }
    }

    /**
     * Stops the ping and inactivity relays and nulls their fields, so later dispose checks skip
     * them. Server-event, Wi-Fi and composite subscriptions stay live while the screen is
     * unfocused.
     */
    public void onPause() {
        isCurrentlyFocused = false;

        if (spotClientPingDisposable != null) {
            spotClientPingDisposable.dispose();
            spotClientPingDisposable = null;
        }

        if (spotClientInactiveForTooLongDisposable != null) {
            spotClientInactiveForTooLongDisposable.dispose();
            spotClientInactiveForTooLongDisposable = null;
        }
    }

    /**
     * Final teardown: clears the composite and disposes every single-field subscription, so no
     * relay outlives the ViewModel.
     */
    @Override
    protected void onCleared() {
        compositeDisposable.clear();

        if (spotClientPingDisposable != null) {
            spotClientPingDisposable.dispose();
            spotClientPingDisposable = null;
        }

        if (spotClientInactiveForTooLongDisposable != null) {
            spotClientInactiveForTooLongDisposable.dispose();
            spotClientInactiveForTooLongDisposable = null;
        }

        if (spotServerEventRegistrationDisposable != null) {
            spotServerEventRegistrationDisposable.dispose();
            spotServerEventRegistrationDisposable = null;
        }

        if (spotWifiSSIDEventRegistrationDisposable != null) {
            spotWifiSSIDEventRegistrationDisposable.dispose();
            spotWifiSSIDEventRegistrationDisposable = null;
        }
    }

    /**
     * Only a change from the last seen online flag reaches the boolean overload. Example: statuses
     * online, online, offline call it twice, first with true and then with false.
     */
    protected void triggerNetworkStatus(final NetworkStatus status) {
        if ((isCurrentlyOnline == null) ||
                (isCurrentlyOnline.booleanValue() != status.isOnline)) {
            isCurrentlyOnline = status.isOnline;

            triggerNetworkStatus(isCurrentlyOnline.booleanValue());
        }
    }

    /**
     * Hook for subclasses. It receives only changed online values, and the first value always
     * arrives.
     */
    protected void triggerNetworkStatus(final boolean status) {
        // do nothing
    }

    /**
     * Routes each status through the change filter above. The subscription sits in the composite
     * until onCleared.
     */
    protected void registerForNetworkStatus() {
        subscription(networkManager
                .status
                .subscribe(this::triggerNetworkStatus));
    }

    /**
     * Replaces any earlier server-event listener. If the callback is null or no
     * SpotHttpServerInstance is set, the old listener is still removed and none is added until
     * this is called again.
     */
    protected void registerForSpotServerEventsCallbacks(final SpotServerEventCallBack spotServerEventCallBack) {
        if (spotServerEventRegistrationDisposable != null) {
            spotServerEventRegistrationDisposable.dispose();
            spotServerEventRegistrationDisposable = null;
        }

        if ((spotServerEventCallBack != null) && SpotHttpServerInstance.isSet()) {
            spotServerEventRegistrationDisposable = SpotHttpServerInstance
                    .getInstance()
                    .events
                    .subscribe(new Consumer<Event>() {
                        @Override
                        public void accept(final Event event) throws Throwable {
                            // Only ClientEvent instances reach the callback; other event types are
                            // dropped.
                            if (event instanceof ClientEvent) {
                                spotServerEventCallBack.onSpotServerEvent((ClientEvent) event);
                            }
                        }
                    });
        }
    }

    /**
     * Replaces any earlier Wi-Fi listener. Because the field becomes non-null, onResume will also
     * call repeatWifiSSID from now on.
     */
    protected void registerSpotWifiChangesCallbacks() {
        if (spotWifiSSIDEventRegistrationDisposable != null) {
            spotWifiSSIDEventRegistrationDisposable.dispose();
            spotWifiSSIDEventRegistrationDisposable = null;
        }

        spotWifiSSIDEventRegistrationDisposable = spotClient
                .wifiConnected
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean connected) throws Throwable {
                        // Emits only on a change. When connected it sends the spot client's
                        // current SSID; when disconnected it sends "".
                        if (isCurrentlySpotWifiConnected != connected) {
                            isCurrentlySpotWifiConnected = connected;

                            if (isCurrentlySpotWifiConnected) {
                                spotWifi.onNext(spotClient.getWifiSSID());
                            } else {
                                spotWifi.onNext("");
                            }
                        }
                    }
                });
    }

    // Shows the messages and dialogues for the user message codes queued in the message center
    protected List<Integer> checkForQueuedUserMessages(
            final User user
    ) {
        // Each code from cleanQueue becomes a message or dialogue, and the whole list is returned
        // to the caller. Codes 2, 3 and 4 read user.username, so user must be non-null whenever
        // those are queued. Codes other than 1 to 4 produce nothing but are still returned.
        List<Integer> all = messageCenter.user.cleanQueue();

        for (int message : all) {
            if (message == 1) {
                messages.top.success.onNext(new ParameterizedMessage(
                        R.string.set_password_success_info
                ));
            } else if (message == 2) {
                messages.top.success.onNext(new ParameterizedMessage(
                        R.string.sign_in_success,
                        new Object[]{user.username}
                ));
            } else if (message == 3) {
                // Code 3 goes to the info dialogue rather than a success message: a raw resource
                // plus a title containing the username, a body and a footer.
                dialogues.info.onNext(new Dialogue(
                        R.raw.lottie_user_delete_warning,
                        new ParameterizedMessage(
                                R.string.sign_in_user_delete_warning_title,
                                new Object[]{user.username}),
                        new ParameterizedMessage(
                                R.string.sign_in_user_delete_warning_body
                        ),
                        new ParameterizedMessage(
                                R.string.sign_in_user_delete_warning_footer
                        )
                ));
            } else if (message == 4) {
                messages.top.success.onNext(new ParameterizedMessage(
                        R.string.add_teacher_received_teacher_role,
                        new Object[]{user.username}
                ));
            }
        }

        return all;
    }

    /**
     * Each spot-client status waits 500 ms and is shown only if the screen is focused at that
     * moment: 1 gives a success message, any other value a warning. reset is called only after a
     * message is shown, so statuses arriving while unfocused are not reset. delay runs on RxJava's
     * computation scheduler, so the message subjects are fed from that thread.
     */
    protected void checkForSpotMessages() {
        subscription(messageCenter
                .spotClient
                .observable()

                .delay(500, TimeUnit.MILLISECONDS)

                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(final Integer status) throws Throwable {
                        if (isCurrentlyFocused) {
                            if (status == 1) {
                                messages.top.success.onNext(new ParameterizedMessage(
                                        R.string.spot_client_message_connected
                                ));
                            } else {
                                messages.top.warning.onNext(new ParameterizedMessage(
                                        R.string.spot_client_message_disconnected
                                ));
                            }

                            messageCenter.spotClient.reset();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Throwable {
                        // do nothing
                    }
                }));
    }

    /**
     * Adds to the composite that onCleared clears. unsubscribe's CompositeDisposable.remove also
     * disposes what it removes.
     */
    protected void subscription(final Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    protected void unsubscribe(final Disposable disposable) {
        compositeDisposable.remove(disposable);
    }
}
