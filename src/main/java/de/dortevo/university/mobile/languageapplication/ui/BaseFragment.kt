/*
 * Base for ordinary fragments that runs fixed setup hooks after the view is created and passes
 * resume and pause on to a fragment-scoped view model. It also releases subscriptions through
 * Dispenser on destroy. The layout direction comes from the locale that the LocaleManager from Fi
 * reports. Subclasses give the view model class and must implement the UI and listener hooks.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import de.dortevo.university.mobile.languageapplication.management.LocaleManager
import de.dortevo.university.mobile.languageapplication.tools.Dispenser

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.jalvavo.instancefactory.Fi

abstract class BaseFragment: Fragment(), Dispenser {

    /**
     * Built lazily from viewModelClass, so the first read, at the latest in onResume, creates it.
     */
    protected open val viewModel: BaseViewModel
            by lazy { getViewModel(viewModelClass) }
    override val compositeDisposable
            by lazy { CompositeDisposable() }
    private val localeManager: LocaleManager by lazy {
        Fi.get(LocaleManager::class.java)
    }

    protected var processInitialization = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If a subclass clears processInitialization before the view is created, none of these
        // five hooks run.
        if (processInitialization) {
            initialize()
            initializeUi()
            initializeListeners()
            initializeViewModel()
            initialized()
        }
    }

    override fun onResume() {
        super.onResume()

        viewModel.onResume()
    }

    override fun onPause() {
        super.onPause()

        viewModel.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        dispose()
    }

    protected fun <T : ViewModel> getViewModel(modelClass: Class<T>) =
        ViewModelProvider(this).get(modelClass)

    /**
     * Scoped to the host activity, so fragments of the same activity asking for one class share an
     * instance. Calling it while detached throws.
     */
    protected fun <T : ViewModel> getActivityViewModel(modelClass: Class<T>) =
        ViewModelProvider(requireActivity()).get(modelClass)

    /**
     * Worked out again on each read from the current locale. It needs an attached context, because
     * requireContext throws otherwise.
     */
    protected val layoutDirection: Int
        get() = TextUtils.getLayoutDirectionFromLocale(localeManager.getLocale(requireContext()))

    protected abstract val viewModelClass: Class<out BaseViewModel>

    protected open fun initialize() { /* ignored */ }

    protected abstract fun initializeUi()

    protected abstract fun initializeListeners()

    protected open fun initializeViewModel() { /* ignored */ }

    protected open fun initialized() { /* ignored */ }

}
