/*
 * Reports the content URLs of the public and the experimental consumer kit wrapper versions, under
 * the type consumerKitWrapper, for Cleaner's labelling of files. generate asks for the public
 * version first and only then for the experimental one, holding the first URL until the second
 * arrives.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper.ConsumerKitWrapperObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitWrapperMapBuilder implements PathMapBuildable {

    private final ConsumerKitWrapperObservable consumerKitWrapperObservable;

    public ConsumerKitWrapperMapBuilder(final ConsumerKitWrapperObservable consumerKitWrapperObservable) {
        this.consumerKitWrapperObservable = consumerKitWrapperObservable;
    }
    public ConsumerKitWrapperMapBuilder() {
        this(Fi.get(ConsumerKitWrapperObservable.class));
    }

    @Override
    public String getType() {
        return "consumerKitWrapper";
    }

    @Override
    public Maybe<List<String>> generate() {
        // AtomicReference serves as a mutable holder that the anonymous functions can write to,
        // since captured locals must be effectively final.
        final AtomicReference<String> publicContentUrl = new AtomicReference<>();
        final AtomicReference<String> experimentalContentUrl = new AtomicReference<>();
        // If either request ends empty the whole result is empty, and an error from either also
        // becomes empty, so in those cases Cleaner records no consumerKitWrapper paths. On success
        // the list has two entries, public first and experimental second.
        return consumerKitWrapperObservable
                .ensureLocalVersion("public")
                .flatMap(new Function<String, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(String contentUrl) {
                        publicContentUrl.set(contentUrl);
                        return consumerKitWrapperObservable.ensureLocalVersion("experimental");
                    }
                })
                .flatMap(new Function<String, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(String contentUrl) {
                        experimentalContentUrl.set(contentUrl);
                        return Maybe.just(Arrays.asList(
                                publicContentUrl.get(),
                                experimentalContentUrl.get()
                        ));
                    }
                })
                .onErrorResumeWith(Maybe.empty());
    }

}
