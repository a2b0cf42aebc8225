/*
 * Runs the remote virtual-money request lazily on the io scheduler and exposes its result as a
 * Maybe, turning failures into an empty result.
 */
package de.dortevo.university.mobile.languageapplication.observable.virtualmoney;

import de.dortevo.university.mobile.languageapplication.api.rao.VirtualMoneyRao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final VirtualMoneyRao virtualMoneyRao;

    public ApiObservable(final VirtualMoneyRao virtualMoneyRao) {
        this.virtualMoneyRao = virtualMoneyRao;
    }

    public ApiObservable() {
        this(Fi.get(VirtualMoneyRao.class));
    }

    public Maybe<VirtualMoney> fetchVirtualMoney(final String apiEndpointProfiles, final User user) {
        return Maybe.fromCallable(new Callable<VirtualMoney>() {
            @Override
            public VirtualMoney call() throws Exception {
                try {
                    return virtualMoneyRao.fetchUserVirtualMoney(apiEndpointProfiles, user);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
