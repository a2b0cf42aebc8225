package de.dortevo.university.mobile.languageapplication.ui.cleanup

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.cleanup.Cleaner
import de.dortevo.university.mobile.languageapplication.data.entity.CleanupItem
import de.dortevo.university.mobile.languageapplication.data.entity.CleanupSummaryItem
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.tools.Cleanups
import de.dortevo.university.mobile.languageapplication.data.tools.Context as ContextTools
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.management.StorageTypeManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.StoragePreferenceManager
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker.FileMoveProgress
import de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker.FileMoveProgressCallback
import de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker.FileMoveWorkerManager

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import java.io.File
import java.lang.ref.WeakReference

import org.jalvavo.instancefactory.Fi

/**
 * ViewModel class for handling cleanup operations.
 * This class manages data and interacts with the UI layer using RxJava for asynchronous operations.
 */
class CleanupViewModel : BaseViewModel(), FileMoveProgressCallback {
    // Companion object holding a constant for sample folder name.
    companion object {
        const val SAMPLE_FOLDER_NAME =
            "sample_folder_to_create" // Name for a sample folder used in operations.
    }

    private lateinit var fileMoveWorkerManager: FileMoveWorkerManager // Manager for handling file move worker operations.

    private val cleaner: Cleaner by lazy {
        Fi.get(Cleaner::class.java)
    } // Lazy initialization of Cleaner instance.

    private val weakContext: WeakReference<Context> by lazyWeakContext() // Holds a weak reference to the context.

    private val storagePreferenceManager: StoragePreferenceManager by lazy {
        Fi.get(StoragePreferenceManager::class.java)
    } // Manages storage preferences.

    private val subjectObservable: SubjectObservable by lazy {
        Fi.get(SubjectObservable::class.java)
    } // Access to subjects.

    private val methodsObservable: MethodsObservable by lazy {
        Fi.get(MethodsObservable::class.java)
    } // Access to methods.

    /**
     * This holds the items from the last successful status. delete works on this snapshot, not on
     * a fresh query.
     */
    private var cleanupItems: List<CleanupItem> =
        emptyList() // List to store the cleanup items, initialized as empty.

    // Subjects to observe various state changes in the view model
    val state = PublishSubject.create<String>() // Observes the current state of the ViewModel.
    val currentWorkInfo =
        PublishSubject.create<FileMoveProgress>() // Observes the current work progress.
    val isCurrentStorageExternal =
        PublishSubject.create<Boolean>() // Observes if the current storage is external.
    val hasExternalStorage =
        PublishSubject.create<Boolean>() // Observes if external storage is available.
    val isExternalStorageValid =
        PublishSubject.create<Boolean>() // Observes the validity of external storage.
    val next = PublishSubject.create<Class<out AppCompatActivity>>() // Holds the next activity
    val summary =
        PublishSubject.create<List<CleanupSummaryItem>>() // Observes the summary of cleanup operations.
    val languages =
        PublishSubject.create<List<PredefinedContentLanguage>>() // Observes the languages.

    override fun onCleared() {
        super.onCleared()
        // Requires the manager created in initialize. Unregisters this view model, which was added
        // as a listener.
        fileMoveWorkerManager.removeListener()
    }

    override fun onResume() {
        super.onResume()
        // The steps run in order: publish the current storage type, then availability, then
        // validity. An empty storage type ends the chain, so nothing after it is published.
        subscription(
            getStorageType()
                .flatMap { checkExternalStorageAvailability() }
                .flatMap { checkAndHandleExternalStorageValidity(it) }
                .subscribe()
        )
    }

    /**
     * Initializes observers for file move worker changes and loads initial data.
     */
    fun initialize() {
        // Without a live context, the manager is never created, and later moves or onCleared will
        // throw.
        weakContext.get()?.let { observeWorkerChanges(it) }
        refreshData()
    }

    /**
     * Refreshes data by fetching the current cleaner status and updating the states accordingly.
     */
    fun refreshData(onComplete: (Boolean) -> Unit = {}) {
        // Either handler below replaces this state, except that success keeps "loading" while a
        // file move runs.
        state.onNext("loading")
        subscription(
            cleaner.status()
                .subscribe(
                    {
                        handleCleanerStatus(it)
                        onComplete(true)
                    },
                    {
                        handleCleanerError()
                        onComplete(false)
                    }
                )
        )
    }

    /**
     * Changes the type of storage used by the application, updating the preferences and
     * initiating the file moving process if necessary.
     */
    fun changeStorageType(storageType: StoragePreferenceManager.StorageType) {
        subscription(
            storagePreferenceManager.setStorageType(storageType)
                .subscribe(
                    { isCurrentStorageExternal.onNext(storageType == StoragePreferenceManager.StorageType.EXTERNAL) },
                    { isCurrentStorageExternal.onNext(false) }
                )
        )
        // This global flag is set right away and does not wait for the preference write to finish
        // or succeed.
        StorageTypeManager.useExternalStorage = storageType == StoragePreferenceManager.StorageType.EXTERNAL
        weakContext.get()?.let { context ->
            val internalFilesDir = ContextTools.getInternalFilesDir(context)
            val externalFilesDir = ContextTools.getExternalFilesDir(context)
            if (storageType == StoragePreferenceManager.StorageType.EXTERNAL) {
                // Both directories must be non-null or this throws. moveFiles also needs
                // initialize to have run with a live context, since the manager is lateinit.
                moveFiles(internalFilesDir!!, externalFilesDir!!)
            } else {
                moveFiles(externalFilesDir!!, internalFilesDir!!)
            }
        }
    }

    /**
     * Deletes files and database entries related to a specific cleanup summary item.
     */
    fun delete(cleanupSummaryItem: CleanupSummaryItem) {
        state.onNext("loading")
        subscription(
            Maybe.just(cleanupSummaryItem)
                .map { deleteFilesForLanguage(cleanupSummaryItem) }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { deleteStatus ->
                        // Handle deletion result based on success or failure.
                        if (deleteStatus) {
                            handleDeleteSuccess()
                        } else {
                            handleDeleteFailure()
                        }
                    },
                    {
                        // Errors during deletion are ignored.
                    }
                )
        )
    }

    /**
     * Sets up the file move worker manager to handle file movements.
     */
    private fun observeWorkerChanges(context: Context) {
        fileMoveWorkerManager = FileMoveWorkerManager(context)
        // Progress updates arrive through onProgressUpdate and are forwarded to currentWorkInfo.
        fileMoveWorkerManager.addListener(this)
    }

    /**
     * Initiates the process of moving files from a source directory to a destination directory.
     */
    private fun moveFiles(sourceDir: File, destinationDir: File) {
        fileMoveWorkerManager.moveFiles(sourceDir, destinationDir)
    }

    /**
     * Handles the successful deletion of files and updates the UI state.
     */
    private fun handleDeleteSuccess() {
        // The success message appears only if the refresh after deleting also succeeds.
        refreshData { success ->
            if (success) {
                messages.top.success.onNext(
                    ParameterizedMessage(R.string.downloader_manage_file_storage_delete_success)
                )
            }
        }
    }

    /**
     * Handles a deletion that removed no files.
     */
    private fun handleDeleteFailure() {
        // No message is shown when no file was removed. The list is only reloaded.
        refreshData()
    }

    private fun getStorageType(): Maybe<StoragePreferenceManager.StorageType> {
        return storagePreferenceManager.getStorageType()
            .doOnSuccess {
                updateCurrentStorage(it)
            }
    }

    private fun updateCurrentStorage(storageType: StoragePreferenceManager.StorageType) {
        val isExternal = storageType == StoragePreferenceManager.StorageType.EXTERNAL
        isCurrentStorageExternal.onNext(isExternal)
    }

    private fun checkExternalStorageAvailability(): Maybe<Boolean> {
        val isExternalStorageAvailable =
            ContextTools.isExternalStorageAvailable(weakContext.get())
        hasExternalStorage.onNext(isExternalStorageAvailable)
        // Without external storage, the saved path is cleared and internal storage is forced.
        if (!isExternalStorageAvailable) {
            resetStoragePreferences()
        }
        return Maybe.just(isExternalStorageAvailable)
    }

    private fun resetStoragePreferences() {
        storagePreferenceManager.resetStoragePath()
        StorageTypeManager.useExternalStorage = false
    }

    /**
     * Validity is only tested when external storage is available. Otherwise false is published.
     */
    private fun checkAndHandleExternalStorageValidity(isExternalStorageAvailable: Boolean): Maybe<Boolean> {
        return (if (isExternalStorageAvailable) {
            checkExternalStorageValid()
        } else {
            false
        }).let {
            isExternalStorageValid.onNext(it)
            Maybe.just(it)
        }
    }

    private fun checkExternalStorageValid(): Boolean {
        val externalStorageDir = ContextTools.getExternalFilesDir(weakContext.get())
        val sampleFolder = File(externalStorageDir, SAMPLE_FOLDER_NAME)
        // Both operations are always attempted.
        sampleFolder.delete()
        val created = sampleFolder.mkdir()
        // File.delete returns false when the folder does not exist, so only the result of mkdir
        // decides validity. Each run leaves the folder in place for the next check.
        return created
    }

    /**
     * Processes the cleaner status updates and updates the relevant data and states.
     */
    private fun handleCleanerStatus(cleanupItemList: List<CleanupItem>) {
        // This is kept so delete can match files by language without reloading.
        cleanupItems = cleanupItemList
        updateLanguagesAndSummary(cleanupItemList)
        // While a file move is running, the "loading" state set in refreshData is kept, so the UI
        // stays busy until the move finishes.
        if (!fileMoveWorkerManager.isRunning) {
            state.onNext("ready")
        }
    }

    /**
     * Updates languages and summary data based on the provided cleanup items.
     */
    private fun updateLanguagesAndSummary(cleanupItemList: List<CleanupItem>) {
        languages.onNext(Languages.getPredefinedContentLanguages())
        summary.onNext(Cleanups.summarize(cleanupItemList))
    }

    /**
     * Handles any errors occurring during the loading of cleanup items.
     */
    private fun handleCleanerError() {
        messages.top.error.onNext(
            ParameterizedMessage(R.string.cleanup_error_loading)
        )
        state.onNext("error")
    }

    /**
     * Deletes files and entries related to a specific language, as specified in the cleanup summary item.
     */
    private fun deleteFilesForLanguage(cleanupSummaryItem: CleanupSummaryItem): Boolean {
        // Delete database entries for the language.
        subscription(
            subjectObservable
                .fetchAllLocal()
                .map { it.filter { it.language == cleanupSummaryItem.language } }
                .flatMap { subjectObservable.deleteFiltered(it) }
                .flatMap { subjectObservable.resetUpdatedAt() }
                .flatMap { methodsObservable.resetUpdatedAt() }
                .flatMap { subjectObservable.fetchAll() }
                .subscribe(
                    { /* Nothing to do on success. */ },
                    {
                        // A database failure reports a warning and the "error" state but does not
                        // change this method's return value, which reflects file deletion only.
                        // The database chain runs on its own and may finish after the method has
                        // returned.
                        messages.top.warning.onNext(
                            ParameterizedMessage(
                                R.string.clean_up_activity_db_delete_error
                            )
                        )
                        state.onNext("error")
                    }
                )
        )

        // Delete associated files.
        val deleted =
            cleanupItems.filterNot { it.language == cleanupSummaryItem.language && it.file.delete() }
        // Only items of the chosen language whose file was actually deleted are dropped. Because
        // of the short-circuit, files of other languages are never touched, and items whose delete
        // failed stay in the list. The result is true when at least one file was removed.
        if (cleanupItems.size != deleted.size) {
            cleanupItems = deleted
            return true
        }
        return false
    }

    /**
     * Publishes the given file move progress.
     */
    override fun onProgressUpdate(progress: FileMoveProgress) {
        currentWorkInfo.onNext(progress)
    }
}
