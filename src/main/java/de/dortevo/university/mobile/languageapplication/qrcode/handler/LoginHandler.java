/*
 * Treats any scanned code as a login key: unlike the prefix-based handlers it has no reject path
 * and hands every code to LoginService. The returned user goes through several steps. First the
 * access is logged as online or offline, and the log is checked for a long gap since the last
 * online access. Then a nickname is fetched remotely or locally depending on the spot connection.
 * Finally the user sets the locale, queues a sign-in analytics event and a user message, and
 * switches teacher mode before a success QrState aimed at the main activity is emitted.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager;
import de.dortevo.university.mobile.languageapplication.management.NetworkManager;
import de.dortevo.university.mobile.languageapplication.management.TeacherManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;
import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class LoginHandler extends QrHandler {

    private final LoginService loginService;
    private final UserLogObservable userLogObservable;
    private final NicknameObservable nicknameObservable;
    private final LocaleManager localeManager;
    private final AnalyticsEventManager analyticsEventManager;
    private final TeacherManager teacherManager;
    private final MainEntryManager mainEntryManager;
    private final NetworkManager networkManager;
    private final SpotClient spotClient;
    private final MessageCenter messageCenter;
    /**
     * Held weakly so the handler does not keep the context reachable; context.get() yields null
     * once the context has been collected, and that value goes straight to setLocale.
     */
    private final WeakReference<Context> context;


    public LoginHandler(final int priority,
                        final PublishSubject<QrState> state,
                        final LoginService loginService,
                        final UserLogObservable userLogObservable,
                        final NicknameObservable nicknameObservable,
                        final LocaleManager localeManager,
                        final AnalyticsEventManager analyticsEventManager,
                        final TeacherManager teacherManager,
                        final MainEntryManager mainEntryManager,
                        final NetworkManager networkManager,
                        final SpotClient spotClient,
                        final MessageCenter messageCenter,
                        final Context applicationContext) {
        super(priority, state);

        this.loginService = loginService;
        this.userLogObservable = userLogObservable;
        this.nicknameObservable = nicknameObservable;
        this.localeManager = localeManager;
        this.analyticsEventManager = analyticsEventManager;
        this.teacherManager = teacherManager;
        this.mainEntryManager = mainEntryManager;
        this.networkManager = networkManager;
        this.spotClient = spotClient;
        this.messageCenter = messageCenter;
        this.context = new WeakReference<>(applicationContext);
    }

    /**
     * Resolves every collaborator from the Fi factory, with the application context taken from
     * ApplicationContext, so each of them must be available when this constructor runs.
     */
    public LoginHandler(final int priority, final PublishSubject<QrState> state) {
        this(
                priority,
                state,
                Fi.get(LoginService.class),
                Fi.get(UserLogObservable.class),
                Fi.get(NicknameObservable.class),
                Fi.get(LocaleManager.class),
                Fi.get(AnalyticsEventManager.class),
                Fi.get(TeacherManager.class),
                Fi.get(MainEntryManager.class),
                Fi.get(NetworkManager.class),
                Fi.get(SpotClient.class),
                Fi.get(MessageCenter.class),
                Fi.get(ApplicationContext.class)
        );
    }


    @Override
    public Maybe<QrResult> get(final String codeToProcess) {
        // Carries the logged-in user from the nickname-fetch step to the final step, whose input
        // is only the Nickname; each get call creates its own holder.
        AtomicReference<User> userAtomicReference = new AtomicReference<>();

        return Maybe.just(codeToProcess)
                .flatMap(new Function<String, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(final String codeToProcess) {
                        // An error or empty completion from loginKey skips every later step, so
                        // nothing is logged and no state is emitted.
                        return loginService.loginKey(codeToProcess);
                    }
                })
                .flatMap(new Function<User, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(final User user) {
                        // Records this access as ACCESS_ONLINE or ACCESS_OFFLINE, depending on
                        // NetworkManager.isOnline() when the step runs, then asks logFor for the
                        // user's ACCESS_ONLINE entry to judge the age of the last online access.
                        return userLogObservable.logOnly(
                                user.userId,
                                networkManager.isOnline() ?
                                        "ACCESS_ONLINE" : "ACCESS_OFFLINE",
                                null
                        ).flatMap(new Function<UserLog, MaybeSource<UserLog>>() {
                            @Override
                            public MaybeSource<UserLog> apply(final UserLog userLog) {
                                return userLogObservable.logFor(
                                        user.userId,
                                        "ACCESS_ONLINE"
                                );
                            }
                        }).flatMap(new Function<UserLog, MaybeSource<UserLog>>() {
                            @Override
                            public MaybeSource<UserLog> apply(final UserLog userLog) {
                                // roughly half a year since the last online access
                                if (!userLog.isEmpty() &&
                                        new Date().getTime() - userLog.updatedAt.getTime() >=
                                                15778800000L) {
                                    // queue(3) runs only when the log is non-empty and its
                                    // updatedAt lies at least 15778800000 ms before now: a log
                                    // updated 200 days ago qualifies, one from 100 days ago does
                                    // not.
                                    messageCenter.user.queue(3);
                                }

                                return Maybe.just(userLog);
                            }
                        })
                                .onErrorReturnItem(UserLog.empty())
                                .map(new Function<UserLog, User>() {
                                    // Errors from logOnly, logFor or the age check are swallowed
                                    // by onErrorReturnItem just above. This map then discards the
                                    // log and passes the original user on, so those failures never
                                    // block the login; an empty completion still ends the chain.
                                    @Override
                                    public User apply(final UserLog userLog) {
                                        return user;
                                    }
                                });
                    }
                })
                .flatMap(new Function<User, MaybeSource<Nickname>>() {
                    @Override
                    public MaybeSource<Nickname> apply(final User user) {
                        userAtomicReference.set(user);
                        // With a connected spot client the nickname comes from fetch, otherwise
                        // only from fetchLocal; an error or empty result here ends the login
                        // without emitting state.
                        if (spotClient.isConnected())
                            return nicknameObservable.fetch(user);
                        else
                            return nicknameObservable.fetchLocal(user);
                    }
                })
                .flatMap(new Function<Nickname, MaybeSource<QrResult>>() {
                    @Override
                    public MaybeSource<QrResult> apply(final Nickname nickname) {
                        User user = userAtomicReference.get();

                        // These side effects run in a fixed order before the state is emitted:
                        // locale from the user's preference, sign-in analytics event,
                        // messageCenter.user.queue(2), teacher mode.
                        localeManager.setLocale(context.get(), getLanguage(user));
                        analyticsEventManager
                                .addToQueue(new AnalyticsEventManager.AnalyticEvent.SignInEvent());
                        messageCenter.user.queue(2);
                        teacherManager.setTeacherMode(user);

                        // Emitted with an empty first map and the activity class supplied by
                        // MainEntryManager; the second map carries the user, this handler's class
                        // and the nickname text.
                        state.onNext(QrState.success(new HashMap<>(), mainEntryManager.getMainActivity(), new HashMap<String, Object>() {{
                            put("user", user);
                            put("handler", LoginHandler.class);
                            put("nickname", nickname.nickname);
                        }}));

                        return QrResult.success();
                    }
                });
    }

    /**
     * Falls back to en when the preferences, their language, or the language string is missing or
     * empty. A user with language de gets de; one with an empty string gets en.
     */
    private String getLanguage(final User user) {
        if (user.preferences != null && user.preferences.language != null &&
                !user.preferences.language.isEmpty()) {
            return user.preferences.language;
        } else {
            return "en";
        }
    }
}
