/*
 * Prepares the preview of the next content unit, with an auto progression countdown, and tells the
 * screen whether to continue or leave. setNextActivity stores the unit and language, then builds a
 * Loaded UI state, first fetching the preview image file when the unit has one. The screen reads
 * that state from a StateFlow and one-shot actions from a SharedFlow. proceedToNextActivity and
 * exitAutoProgression both switch the state to Dismissed, wait for the hide animation, then emit
 * their action; stopCountdown only sets the paused flag of a Loaded state.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.autoplay

import androidx.lifecycle.viewModelScope

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.jalvavo.instancefactory.Fi

import timber.log.Timber

class ActivityAutoPlayViewModel(private val assetsObservable: AssetsObservable = Fi.get(AssetsObservable::class.java)) : BaseViewModel() {
    companion object {
        /**
         * Delay in milliseconds between switching to Dismissed and emitting an action, so the hide
         * animation can run before the screen reacts.
         */
        const val ANIMATION_DURATION = 300
        private const val AUTO_PROGRESSION_TIMEOUT_SECONDS = 5
    }

    private var closeButtonVisible: Boolean = false
    /**
     * Must be set through setNextActivity before proceedToNextActivity runs, because reading an
     * unset lateinit property throws.
     */
    lateinit var contentUnit: ContentUnit
        private set
    private val specialSettingsPreferenceManager: SpecialSettingsPreferenceManager by lazy {
        Fi.get(SpecialSettingsPreferenceManager::class.java)
    }
    private val spotClient: SpotClient by lazy {
        Fi.get(SpotClient::class.java)
    }
    /**
     * Evaluated once at construction, so later preference or connection changes do not affect this
     * instance; when false, every Loaded state starts with the countdown paused.
     */
    private val isAutoplayEnabled = !specialSettingsPreferenceManager.isAutoPlayDisabled() 
            && !spotClient.isConnected()
    private var currentLanguage: String = "en"
    
    /**
     * Has no replay or buffer, so an action emitted while nothing collects is dropped.
     */
    private val uiActionMSF = MutableSharedFlow<AutoProgressionAction>()
    private val uiActionSF = uiActionMSF.asSharedFlow()
    fun getUiActionSF(): SharedFlow<AutoProgressionAction> = uiActionSF

    /**
     * Stays Dismissed until an activity has been set and its state built.
     */
    private val uiStateMSF = MutableStateFlow<AutoProgressionUIState>(AutoProgressionUIState.Dismissed)
    private val uiStateSF = uiStateMSF.asStateFlow()
    fun getUiStateSF(): StateFlow<AutoProgressionUIState> = uiStateSF

    fun setNextActivity(contentUnit: ContentUnit, language: String) {
        this.contentUnit = contentUnit
        currentLanguage = language
        fetchImageAndUpdateUI()
    }
    
    fun proceedToNextActivity() {
        viewModelScope.launch {
            dismissNextActivityView()
            uiActionMSF.emit(AutoProgressionAction.ProceedNext(contentUnit))
        }
    }

    fun exitAutoProgression() {
        viewModelScope.launch {
            dismissNextActivityView()
            uiActionMSF.emit(AutoProgressionAction.Exit)
        }
    }

    fun stopCountdown() {
        val state = uiStateMSF.value
        // Only a running countdown in a Loaded state is paused; Dismissed states and already
        // paused ones are left unchanged.
        if (state is AutoProgressionUIState.Loaded && !state.isCountdownPaused) {
            uiStateMSF.update { state.copy(isCountdownPaused = true) }
        }
    }
    
    private suspend fun dismissNextActivityView() {
        uiStateMSF.update { AutoProgressionUIState.Dismissed }
        delay(ANIMATION_DURATION.toLong())
    }
    
    private fun fetchImageAndUpdateUI() {
        // Without a preview image, the view gets a Loaded state with an empty image URI right away
        // and no asset fetch runs.
        if (contentUnit.previewImageId == null) {
            uiStateMSF.update {
                getDefaultLoadedUIState("")
            }
            return
        }
        
        subscription(assetsObservable.fetchAssetFileAndRetry(contentUnit.previewImageId!!)
            .subscribe({ contentFilePath ->
                uiStateMSF.update {
                    getDefaultLoadedUIState("file://$contentFilePath")
                }
            }, {
                // A failed fetch shows no preview and ends auto progression instead.
                Timber.e(it)
                viewModelScope.launch {
                    uiActionMSF.emit(AutoProgressionAction.Exit)
                }
            })
        )
    }

    /**
     * A null title or method becomes an empty string, and the countdown length is always the fixed
     * five seconds.
     */
    private fun getDefaultLoadedUIState(imageUri: String): AutoProgressionUIState.Loaded =
        AutoProgressionUIState.Loaded(
            title = contentUnit.title ?: "",
            chapter = contentUnit.method ?: "",
            keywords = ContentUnits.getBasicKeywords(contentUnit, currentLanguage),
            imageUri = imageUri,
            expirationTimeSeconds = AUTO_PROGRESSION_TIMEOUT_SECONDS,
            isCountdownPaused = !isAutoplayEnabled,
            closeButtonVisible = closeButtonVisible
        )
}
