/*
 * Loads the data shown in the main top menu and turns menu actions into navigation events.
 * initialize() runs one RxJava chain that fetches the active user, pushes a group color for that
 * user, caches the user and then loads the user's local virtual money, sending each result on its
 * own PublishSubject. Progress is reported as strings on state, ending in "complete" or "error".
 * The navigation methods push a target activity on next, then a redirect state. profile() needs
 * the user cached by a successful initialize(). Because every output is a PublishSubject,
 * observers only get values emitted after they subscribe, so the view must subscribe before
 * calling initialize() or a menu action.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager;
import de.dortevo.university.mobile.languageapplication.observable.groupcolor.GroupColorObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.avatar.AvatarCustomizationActivity;
import de.dortevo.university.mobile.languageapplication.ui.language.LanguageActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class MainTopMenuViewModel extends BaseViewModel {
    private final ContentManager contentManager;
    private final MainEntryManager mainEntryManager;
    private final UserObservable userObservable;
    private final GroupColorObservable groupColorObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;

    /**
     * Set only by the success path of initialize(), so both stay null until that chain has
     * delivered a user and a money value.
     */
    private User currentUser;
    private VirtualMoney currentVirtualMoney;

    /**
     * Carries "loading", "complete", "error", "redirect" or "cleanRedirect". A redirect state is
     * always emitted after the matching target on next.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<User> activeUser;
    public final PublishSubject<Integer> groupColor;
    public final PublishSubject<VirtualMoney> virtualMoney;

    /**
     * Takes its collaborators directly. The no-argument constructor below resolves the same five
     * types through Fi.get and delegates here.
     */
    public MainTopMenuViewModel(
            final ContentManager _contentManager,
            final MainEntryManager _mainEntryManager,
            final UserObservable _userObservable,
            final GroupColorObservable _groupColorObservable,
            final VirtualMoneyObservable _virtualMoneyObservable
    ) {
        super();

        contentManager = _contentManager;
        mainEntryManager = _mainEntryManager;
        userObservable = _userObservable;
        groupColorObservable = _groupColorObservable;
        virtualMoneyObservable = _virtualMoneyObservable;

        state = PublishSubject.create();
        next = PublishSubject.create();
        redirectParameters = PublishSubject.create();
        activeUser = PublishSubject.create();
        groupColor = PublishSubject.create();
        virtualMoney = PublishSubject.create();
    }

    public MainTopMenuViewModel() {
        this(
                Fi.get(ContentManager.class),
                Fi.get(MainEntryManager.class),
                Fi.get(UserObservable.class),
                Fi.get(GroupColorObservable.class),
                Fi.get(VirtualMoneyObservable.class)
        );
    }

    public void initialize() {
        // Emitted before the chain is built, so a view subscribed in time always sees "loading"
        // ahead of the result state.
        state.onNext("loading");

        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(User _user) {
                                // Uses the base class connection check to choose the color source:
                                // when connected, the color is looked up for this user, otherwise
                                // a fixed fallback color is used. Both branches end by passing the
                                // same user on unchanged.
                                if (isSpotClientConnected()) {
                                    return groupColorObservable.fetchGroupColorByUserId(_user).flatMap(new Function<Integer, MaybeSource<User>>() {
                                        @Override
                                        public MaybeSource<User> apply(Integer color) {
                                            // The color is pushed before the user moves on, so
                                            // groupColor always fires ahead of activeUser in one
                                            // run.
                                            groupColor.onNext(color);
                                            return Maybe.just(_user);
                                        }
                                    });
                                } else {
                                    // Wraps the parsed fallback color in a Maybe so this branch
                                    // emits exactly like the connected branch.
                                    return Maybe.just(Color.parseColor("#E2E5E8")).flatMap(new Function<Integer, MaybeSource<User>>() {
                                        @Override
                                        public MaybeSource<User> apply(Integer color) {
                                            groupColor.onNext(color);
                                            return Maybe.just(_user);
                                        }
                                    });
                                }
                            }
                        })
                        .flatMap(new Function<User, MaybeSource<VirtualMoney>>() {
                            @Override
                            public MaybeSource<VirtualMoney> apply(User _user) {
                                // The user is cached before it is emitted, so a profile() call
                                // made in reaction to activeUser already sees it.
                                currentUser = _user;
                                activeUser.onNext(_user);
                                // The outcome of this lookup decides the final state of the whole
                                // chain.
                                return virtualMoneyObservable.fetchLocalVirtualMoney(_user);
                            }
                        })
                        .subscribe(
                                new Consumer<VirtualMoney>() {
                                    @Override
                                    public void accept(VirtualMoney _virtualMoney) {
                                        currentVirtualMoney = _virtualMoney;
                                        virtualMoney.onNext(_virtualMoney);

                                        // Reached only after all three values have been emitted.
                                        // If any step completes empty instead of failing, neither
                                        // this consumer nor the error consumer runs, and state
                                        // stays at "loading".
                                        state.onNext("complete");
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable _throwable) {
                                        // Catches a failure from any step in the chain, including
                                        // the user, color and money lookups.
                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    public void home() {
        next.onNext(mainEntryManager.getMainActivity());
        state.onNext("redirect");
    }

    public void language(final boolean cleanRedirect) {
        // The parameter map holds the single entry "nonInteractive" set to false. It is pushed
        // before the target and the state, so both have already arrived when the state value comes
        // in.
        redirectParameters.onNext(new HashMap<String, Serializable>() {{
            put("nonInteractive", false);
        }});

        next.onNext(LanguageActivity.class);
        state.onNext(cleanRedirect ? "cleanRedirect" : "redirect");
    }

    public void profile(final boolean cleanRedirect) {
        // Passes the cached user, which is null if initialize() has not yet delivered one.
        next.onNext(contentManager.getUserProfileActivity(currentUser));
        state.onNext(cleanRedirect ? "cleanRedirect" : "redirect");
    }

    public void avatarCustomization() {
        next.onNext(AvatarCustomizationActivity.class);
        state.onNext("redirect");
    }
}
