/*
 * Builds a debug screen that first shows the crash manager's local log and then, from two options
 * menu entries, places dumps of stored users or of the active user's content above that text. The
 * data comes from observables fetched once through Fi. Each dump subscribes on the UI thread,
 * writes its lines into a local StringBuilder, and hands its disposable to the inherited
 * subscription(). The ui holder is only assigned in initialize(), so initializeUi() and
 * initializeListeners() depend on running after it.
 */
package de.dortevo.university.mobile.languageapplication.ui.crashlist

import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import org.jalvavo.instancefactory.Fi

class CrashListActivity : BaseActivity() {

    /**
     * These observables are resolved once when the activity is constructed, and both dumps share
     * them.
     */
    private val userObservable = Fi.get(UserObservable::class.java)
    private val subjectObservable = Fi.get(SubjectObservable::class.java)
    private val chapterObservable = Fi.get(ChapterObservable::class.java)

    override val layoutResource: Int
        get() = R.layout.activity_crash_list

    override val viewModelClass: Class<CrashListViewModel>
        get() = CrashListViewModel::class.java

    override val viewModel: CrashListViewModel
        get() = super.viewModel as CrashListViewModel

    /**
     * Because this is an inner class, findViewById runs against this activity when an instance is
     * built, so it must be created after the layout with these ids is in place.
     */
    private inner class UIObjects {
        val crashListText: TextView = findViewById(R.id.crashListText)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
    }

    private lateinit var ui: UIObjects

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.crashlist_options_menu, menu)
        // Returning true lets the inflated menu be displayed.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The two handled ids consume the event by returning true; any other item falls through to
        // the base handling.
        return when (item.itemId) {
            R.id.showContent -> {
                showContent()
                true
            }
            R.id.showUsers -> {
                showUsers()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun initialize() {
        super.initialize()

        ui = UIObjects()
        // Setting the toolbar as the action bar gives the options menu a place to appear.
        setSupportActionBar(ui.toolbar)
    }

    override fun initializeUi() {
        // This is the starting text, and later dumps are prepended to it.
        ui.crashListText.text = Fi.get(CrashlyticsManager::class.java).localLog
    }

    override fun initializeListeners() {
        ui.toolbarBack.setOnClickListener { onBackPressed() }
    }

    @SuppressLint("SetTextI18n")
    private fun showUsers() {
        val stringBuilder = StringBuilder()
        // Numbering restarts at 1 on each menu tap because cnt is local to the call, so two users
        // produce lines starting "1)" and "2)".
        var cnt = 1
        val disposable = userObservable.fetchAll()
            .subscribeUiThread(this, { userResult ->
                userResult
                    .forEach { user ->
                        stringBuilder
                            .append(cnt++)
                            .append(")")
                            .append(" active: ")
                            .append(user.active)
                            .append(" type: ")
                            .append(user.userType)
                            .append(" username: ")
                            .append(user.username)
                            .append("\n")
                    }

                // new output goes above what is already shown
                ui.crashListText.text = stringBuilder.toString() + "\n\n" + ui.crashListText.text
            })
        // The disposable is passed to the base class instead of being discarded.
        subscription(disposable)
    }

    @SuppressLint("SetTextI18n")
    private fun showContent() {
        val stringBuilder = StringBuilder()
        var cnt = 1
        // The chain resolves the active user, then that user's active subjects, then each
        // subject's chapters.
        val disposable = userObservable.fetchActive()
            .flatMap { user -> subjectObservable.fetchActiveFor(user) }
            .flatMap {  subject ->
                stringBuilder
                    .append("Active subject: id: ")
                    .append(subject.id)
                    .append("; title: ")
                    .append(subject.title)
                    .append("; language: ")
                    .append(subject.language)
                    .append(".")
                    .append("\n")

                // The subject's header line is written before its chapters are fetched, so it sits
                // above that subject's chapter lines in the builder.
                chapterObservable.fetchAll(subject.id)
            }
            .subscribeUiThread(this, { chapterResult ->
                chapterResult
                    .forEach { chapter ->
                        stringBuilder
                            .append(" ".repeat(4))
                            .append(cnt++)
                            .append(")")
                            .append(" id: ")
                            .append(chapter.id)
                            .append("; title: ")
                            .append(chapter.title)
                            .append("; remote: ")
                            .append(chapter.remoteUpdatedAt)
                            .append("; local: ")
                            .append(chapter.updatedAt)
                            .append(".")
                            .append("\n")

                            // Content units are numbered from 1 within each chapter, while cnt
                            // keeps counting chapters across every subject in the dump. Chapters
                            // are indented by four spaces and units by eight.
                            var unitCnt = 1
                            // A chapter with null contentUnits adds no unit lines.
                            chapter.contentUnits?.forEach {  contentUnit ->
                                stringBuilder
                                    .append(" ".repeat(8))
                                    .append(unitCnt++)
                                    .append(")")
                                    .append(" id: ")
                                    .append(contentUnit.id)
                                    .append("; title: ")
                                    .append(contentUnit.title)
                                    .append("; method: ")
                                    .append(contentUnit.method)
                                    .append("; activityId: ")
                                    .append(contentUnit.activityId)
                                    .append(".")
                                    .append("\n")

                            }

                    }

                // new output goes above what is already shown
                ui.crashListText.text = stringBuilder.toString() + "\n\n" + ui.crashListText.text
            })
        // This is handed over in the same way as in showUsers.
        subscription(disposable)
    }


}
