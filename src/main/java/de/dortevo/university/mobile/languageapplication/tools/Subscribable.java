/*
 * A base class that collects subscriptions in one CompositeDisposable so a subclass can drop them
 * all at once. dispose calls clear, which disposes every held subscription and leaves the
 * composite usable for new ones.
 */
package de.dortevo.university.mobile.languageapplication.tools;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public abstract class Subscribable {
    protected final CompositeDisposable compositeDisposable;

    {
        compositeDisposable = new CompositeDisposable();
    }

    protected void subscription(final Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    public void dispose() {
        compositeDisposable.clear();
    }
}
