/*
 * Base for dialog fragments that show a view the subclass builds itself and run fixed setup hooks
 * once that view exists. The subclass names the view model class and fills in the UI and listener
 * hooks. Subscriptions are disposed when the fragment is destroyed.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import de.dortevo.university.mobile.languageapplication.tools.Dispenser

import io.reactivex.rxjava3.disposables.CompositeDisposable

abstract class BaseDialogFragment : DialogFragment(),
    Dispenser {

    /**
     * Created on first read by asking getViewModelClass, so the provider scopes it to this
     * fragment and returns the same instance for it.
     */
    protected open val viewModel: BaseViewModel
        by lazy { getViewModel(getViewModelClass()) }
    override val compositeDisposable
        by lazy { CompositeDisposable() }
    /**
     * A subclass must assign this before onCreateView runs, since reading an unset lateinit
     * throws.
     */
    lateinit var dialogView: View
        protected set

    protected var processInitialization = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return dialogView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setting this flag to false skips every hook. Otherwise UI, listeners and view model are
        // set up in that order.
        if (processInitialization) {
            initialize()
            initializeUi()
            initializeListeners()
            initializeViewModel()
            initialized()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }

    protected fun <T : ViewModel> getViewModel(modelClass: Class<T>) =
        ViewModelProvider(this).get(modelClass)

    protected abstract fun getViewModelClass(): Class<out BaseViewModel>

    protected open fun initialize() { /* ignored */ }

    protected abstract fun initializeUi()

    protected abstract fun initializeListeners()

    protected open fun initializeViewModel() { /* ignored */ }

    protected open fun initialized() { /* ignored */ }

}
