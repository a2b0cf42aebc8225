/*
 * Wraps the blocking remote nickname lookup for one user in a Maybe that runs on the io scheduler
 * once subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.nickname;

import de.dortevo.university.mobile.languageapplication.api.rao.NicknameRao;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {

    private final NicknameRao nicknameRao;

    public ApiObservable(NicknameRao nicknameRao) {
        this.nicknameRao = nicknameRao;
    }

    public ApiObservable() {
        this(Fi.get(NicknameRao.class));
    }

    /**
     * Both the resolved endpoint and the user go to the remote call; any exception it throws is
     * caught and becomes null, which Maybe.fromCallable turns into an empty completion, so
     * NicknameObservable falls through to the stored nickname.
     */
    public Maybe<Nickname> fetch(final String apiEndpointNickname, final User user) {
        return Maybe.fromCallable(new Callable<Nickname>() {
            @Override
            public Nickname call() {
                try {
                    return nicknameRao.fetch(apiEndpointNickname, user);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
