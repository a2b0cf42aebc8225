/*
 * Base for preference screens that inflate a preference XML resource and then run the same chain
 * of setup hooks as the other base fragments. It forwards resume and pause to its view model and
 * disposes subscriptions on destroy.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.os.Bundle

import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceFragmentCompat

import de.dortevo.university.mobile.languageapplication.tools.Dispenser

import io.reactivex.rxjava3.disposables.CompositeDisposable

abstract class BasePreferenceFragment : PreferenceFragmentCompat(),
    Dispenser {

    protected open val viewModel: BaseViewModel
            by lazy { getViewModel(getViewModelClass()) }
    override val compositeDisposable
            by lazy { CompositeDisposable() }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The preferences are inflated first, so the hooks that follow can find them by key.
        // Unlike the other bases, there is no flag here to skip the hooks.
        setPreferencesFromResource(layoutResource, rootKey)
        initialize()
        initializeUi()
        initializeListeners()
        initializeViewModel()
        initialized()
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

    protected abstract fun getViewModelClass(): Class<out BaseViewModel>

    /**
     * The preference XML inflated under rootKey in onCreatePreferences.
     */
    @get:LayoutRes
    protected abstract val layoutResource: Int

    protected open fun initialize() { /* ignored */ }

    protected abstract fun initializeUi()

    protected abstract fun initializeListeners()

    protected open fun initializeViewModel() { /* ignored */ }

    protected open fun initialized() { /* ignored */ }

}
