/*
 * Debug screen that shows a locally stored crash log and, from the options menu, adds dumps of
 * stored users or of the active user's active subject with its chapters and content units.
 * initialize binds the views and sets the toolbar as action bar; initializeUi then fills the text
 * view with the log. Each dump builds its text in a StringBuilder inside an Rx chain and writes it
 * on the UI thread above the current text. Each subscription's disposable is passed to the base
 * class through subscription.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug.crashlist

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

@Suppress("TooManyFunctions")
class CrashListActivity : BaseActivity() {
    lateinit var ui: UIObjects
    private val userObservable = Fi.get(UserObservable::class.java)
    private val subjectObservable = Fi.get(SubjectObservable::class.java)
    val chapterObservable = Fi.get(ChapterObservable::class.java)

    override val layoutResource = R.layout.activity_crash_list
    override val viewModelClass = CrashListViewModel::class.java
    /**
     * Casts the base class's view model to this screen's type; the cast fails if the base yields
     * any other type.
     */
    override val viewModel by lazy { super.viewModel as CrashListViewModel }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.crashlist_options_menu, menu)
        return true
    }

    @Suppress("ComplexMethod")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks the item as handled; any other id falls through to the base
        // implementation.
        return when (item.itemId) {
            R.id.showUsers -> {
                showUsers()
                true
            }

            R.id.showContent -> {
                showContent()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun initialize() {
        super.initialize()

        // ui is lateinit, so initializeUi and initializeListeners throw if they read it before
        // this assignment.
        ui = UIObjects()

        setSupportActionBar(ui.toolbar)
    }

    override fun initializeUi() {
        ui.crashListText.text = Fi.get(CrashlyticsManager::class.java).getLocalLog()
    }

    override fun initializeListeners() {
        ui.toolbarBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    private fun showUsers() {
        val builder = StringBuilder()
        // Numbering starts at 1, so the first user line reads like "1) active: true type: ...
        // username: ...".
        var counter = 1
        val maybe = userObservable.fetchAll()

        val disposable = maybe
            .subscribeUiThread(this) { users ->
                for (user in users) {
                    builder.append(counter++)
                        .append(")")
                        .append(" active: ").append(user.active)
                        .append(" type: ").append(user.userType)
                        .append(" username: ").append(user.username)
                        .append("\n")
                }
                val text = ui.crashListText.text
                // The dump goes before the existing text, separated by a blank line, so repeated
                // taps stack the newest dump on top and keep the crash log at the bottom.
                ui.crashListText.text = builder.toString() + "\n\n" + text
            }
        subscription(disposable)
    }

    private fun showContent() {
        val builder = StringBuilder()
        var counter = 1
        val maybe = userObservable.fetchActive()
            .flatMap {
                subjectObservable.fetchActiveFor(it)
            }
            .flatMap {
                // The subject header is appended as a side effect before the chapters load.
                // Because the builder is shared across the chain, the header ends up ahead of the
                // chapter lines.
                builder.append(
                    "Active subject: " +
                        "id: ${it.id}; " +
                        "title: ${it.title}; " +
                        "language: ${it.language}.\n"
                )

                chapterObservable.fetchAll(it.id)
            }

        val disposable = maybe
            .subscribeUiThread(this) { chapters ->
                for (chapter in chapters) {
                    // Chapters are indented four spaces and numbered by the outer counter across
                    // all chapters. Content units are indented eight spaces.
                    builder.append(" ".repeat(4))
                        .append(counter++)
                        .append(")")
                        .append(" id: ").append(chapter.id)
                        .append("; title: ").append(chapter.title)
                        .append("; remote: ").append(chapter.remoteUpdatedAt)
                        .append("; local: ").append(chapter.updatedAt)
                        .append(".\n")

                    // A chapter with null contentUnits gets only its own line. The unit counter
                    // restarts at 1 for each chapter.
                    chapter.contentUnits?.let {
                        var counterContentUnit = 1
                        for (method in it) {
                            builder.append(" ".repeat(8))
                                .append(counterContentUnit++)
                                .append(")")
                                .append(" id: ").append(method.id)
                                .append("; title: ").append(method.title)
                                .append("; method: ").append(method.method)
                                .append("; activityId: ").append(method.activityId)
                                .append(".\n")
                        }
                    }
                }
                val text = ui.crashListText.text
                ui.crashListText.text = builder.toString() + "\n\n" + text
            }
        subscription(disposable)
    }

    /**
     * Inner class, so findViewById resolves against this activity's layout; the lookups run when
     * an instance is created.
     */
    inner class UIObjects {
        val crashListText: TextView = findViewById(R.id.crashListText)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
    }
}
