/*
 * Drives a monthly race screen: the current month's scores appear as up to seven avatars that
 * slide along straight paths toward guideline targets, the previous month's scores fill a ranking
 * table, and a grid lists downloadable content types. After initialize builds the view holders,
 * initializeListeners subscribes to the view model's streams, caching each emitted value in a
 * field and binding it to the views, mostly on the UI thread. State strings from the view model
 * either toggle the progress bar or, for "navigate", start the activity last emitted on next,
 * passing the stored downloadables type and selected title. The user must be emitted before any
 * score list or total arrives, because the bind methods read it to hide the current user's name
 * when anonymous. A header badge shows the spot server connection and is recoloured on every ping.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Path
import android.graphics.PathMeasure
import android.net.Uri
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid.DownloadableTypeViewData
import de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid.DownloadablesGridView
import de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid.OnContentClickListener
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class MonthlyRaceActivity : BaseActivity() {

    /**
     * Set only from viewModel.user; bindTable, bindRace and setUserTotalScore read it, so reading
     * it before the first emission throws UninitializedPropertyAccessException.
     */
    internal lateinit var user: User

    internal lateinit var ui: UIObjects
    /**
     * Race slots in the order the race lists use: entry i of a race list drives raceViews[i].
     */
    private lateinit var raceViews: List<RaceViewHolder>
    private lateinit var tableViews: List<TableViewHolder>
    /**
     * Latest lists received from the view model, stored alongside the bind that uses them.
     */
    internal var currentMonth: List<RaceScore> = listOf()
    internal var previousMonth: List<RaceScore> = listOf()
    /**
     * Both are forwarded as intent extras in navigate and stay empty until a downloadables type is
     * emitted or a grid item is clicked.
     */
    private var downloadablesType: String = ""
    private var selectedTitle: String = ""
    /**
     * Set from viewModel.next; navigate reads it, so a "navigate" state before any next emission
     * throws.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    override val layoutResource: Int get() = R.layout.activity_monthly_race

    override val viewModelClass: Class<MonthlyRaceViewModel> get() = MonthlyRaceViewModel::class.java

    override val viewModel: MonthlyRaceViewModel by lazy { super.viewModel as MonthlyRaceViewModel }

    override fun initializeViewModel() { viewModel.initialize() }

    override fun initialize() {
        super.initialize()
        // Built here so every findViewById lookup runs once; it must run after the layout is
        // inflated.
        ui = UIObjects()

        // Slots are ordered player4, 6, 7, 5, 3, 2, 1, each with the share of its path it covers:
        // entry 0 lands in player4 and travels the full path (1.0), while entry 6 lands in player1
        // and travels 17% of it (0.17).
        raceViews = listOf(
            RaceViewHolder(ui.player4, ui.player4AvatarImage, ui.user4TextView, ui.score4TextView, ui.horizontal4EndGuideLine, 1.0f),
            RaceViewHolder(ui.player6, ui.player6AvatarImage, ui.user6TextView, ui.score6TextView, ui.horizontal6EndGuideLine, 0.63f),
            RaceViewHolder(ui.player7, ui.player7AvatarImage, ui.user7TextView, ui.score7TextView, ui.horizontal7EndGuideLine, 0.44f),
            RaceViewHolder(ui.player5, ui.player5AvatarImage, ui.user5TextView, ui.score5TextView, ui.horizontal5EndGuideLine, 0.43f),
            RaceViewHolder(ui.player3, ui.player3AvatarImage, ui.user3TextView, ui.score3TextView, ui.horizontal3EndGuideLine, 0.4f),
            RaceViewHolder(ui.player2, ui.player2AvatarImage, ui.user2TextView, ui.score2TextView, ui.horizontal2EndGuideLine, 0.3f),
            RaceViewHolder(ui.player1, ui.player1AvatarImage, ui.user1TextView, ui.score1TextView, ui.horizontal1EndGuideLine, 0.17f)
        )

        // Rows are in rank order; row 1 uses borderView as its separator and the rest use
        // separator1 to separator6, and setVisibleTableRows toggles all three views of a row
        // together.
        tableViews = listOf(
            TableViewHolder(ui.player1NameTable, ui.player1Result, ui.borderView),
            TableViewHolder(ui.player2NameTable, ui.player2Result, ui.separator1),
            TableViewHolder(ui.player3NameTable, ui.player3Result, ui.separator2),
            TableViewHolder(ui.player4NameTable, ui.player4Result, ui.separator3),
            TableViewHolder(ui.player5NameTable, ui.player5Result, ui.separator4),
            TableViewHolder(ui.player6NameTable, ui.player6Result, ui.separator5),
            TableViewHolder(ui.player7NameTable, ui.player7Result, ui.separator6)
        )

        ui.userTotalScoreTitleTextView.text = getString(R.string.report_total_score_message)
        // The total-score name stays blank until setUserTotalScore fills it.
        ui.userTotalScoreNameTextView.text = ""
    }

    override fun initializeUi() {
        // One Calendar instance serves both labels: first the current month's name, then the
        // previous month's.
        Calendar.getInstance().let { cal ->
            ui.monthRaceTextView.text =
                cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
            // roll moves the month back without touching the year, so January becomes December and
            // the title still names the month shown in the table.
            cal.roll(Calendar.MONTH, false)
            ui.monthTitleTextView.text =
                cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        }

        // Show server connectivity status
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
        // Visibility is set once here from the connection state; later pings only change the badge
        // drawable.
        updateUISpotServerIconColor()
    }

    override fun initializeListeners() {

        // Navigation has its own stream, throttled so that repeated "navigate" states within 500
        // ms start one activity; unlike the other states it is not switched to the UI thread.
        viewModel.state
            .filter { it == "navigate" }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe(
                { when (it)
                    { "navigate" -> navigate() } }
            ).also { subscription(it) }

        // Every other state is handled on the UI thread; strings other than the three below are
        // ignored.
        viewModel.state
            .filter { it != "navigate" }
            .subscribeUiThread(this) {
                when (it) {
                    "loading" -> loading()
                    "ready" -> ready()
                    "error" -> error()
                }
            }.also { subscription(it) }

        // next and downloadablesType are only cached for navigate and are subscribed without
        // switching threads.
        viewModel.next
            .subscribe({ next -> nextActivity = next }).also { subscription(it) }

        viewModel.downloadablesType
            .subscribe { downloadablesType = it }.also { subscription(it) }

        // Each emitted list replaces the grid contents.
        viewModel.typeViewDataList
            .subscribeUiThread(this) { ui.downloadablesLayout.setData(it) }
            .also { subscription(it) }

        viewModel.user
            .subscribeUiThread(this) { user = it }
            .also { subscription(it) }

        // The current month feeds the animated race; the previous month feeds the table.
        viewModel.currentMonth
            .subscribeUiThread(this) {
                currentMonth = it
                bindRace(it)
            }
            .also { subscription(it) }

        viewModel.previousMonth
            .subscribeUiThread(this) {
                previousMonth = it
                bindTable(it)
            }
            .also { subscription(it) }

        // Each ping only recolours the badge; updateUISpotServerIconColor re-reads the latest ping
        // from the view model instead of using the emitted value.
        viewModel.spotPing
            .subscribeUiThread(this) { updateUISpotServerIconColor() }
            .also { subscription(it) }

        viewModel.totalVirtualMoney
            .subscribeUiThread(this) { setUserTotalScore(it) }
            .also { subscription(it) }

        ui.toolbarBack.setOnClickListener { this.onBackPressedDispatcher.onBackPressed() }

        ui.downloadablesLayout.setClickListener(object : OnContentClickListener {
            override fun onClickContent(content: DownloadableTypeViewData) {
                // The title is stored before requesting downloadables so it is available as the
                // title extra if navigate follows.
                selectedTitle = content.typeTitle
                viewModel.downloadables(content.id)
            }
        })

        // Both teacher views open the same email draft.
        ui.myTeacher1Email.setOnClickListener { sendEmail(getString(R.string.teacher_screen_email1)) }
        ui.myTeacher1Title.setOnClickListener { sendEmail(getString(R.string.teacher_screen_email1)) }

    }

    /**
     * Fills the ranking table from the previous month's list. An empty list returns before any
     * visibility change, so the table keeps whatever it showed before.
     */
    internal fun bindTable(raceScoreList: List<RaceScore>) {
        if (raceScoreList.isNullOrEmpty() == true)
            return

        var totalEntries = 0

        // Every row that has a matching entry is filled, including rows hidden by an earlier
        // bind. Row i reads entry i.
        val visibleTableViews = tableViews.take(raceScoreList.size)

        // Empty entries are not counted and leave their row's text as it was.
        visibleTableViews.forEachIndexed { index, tableViewHolder ->
            if (raceScoreList[index].isEmpty.not()) {
                totalEntries += 1
                val name =
                    if (Users.isAnonymous(user) && raceScoreList[index].isCurrentUser)
                        getString(R.string.teacher_screen_current_anonymous_user)
                    else
                        raceScoreList[index].name
                tableViewHolder.nameView.text = name
                tableViewHolder.scoreView.text =
                    getString(R.string.formatted_int, raceScoreList[index].score)
            }
        }
        // Visibility depends on the count of non-empty entries: with 3 such entries, rows 1 to 3
        // show and rows 4 to 7 are gone; a count of 0 changes nothing.
        setVisibleTableRows(totalEntries)
    }

    /**
     * Shows the race slots, fills the avatar, name and score for each entry and then starts the
     * movement. The list must hold no more than seven entries, since entry i indexes raceViews[i].
     */
    internal fun bindRace(raceScoreList: List<RaceScore>) {
        // All seven slots become visible even when the list is shorter; slots beyond the list keep
        // their previous content.
        raceViews.forEach { rv -> rv.layout.visibility = View.VISIBLE }
        raceScoreList.forEachIndexed { index, raceScore ->
            if (raceScore.bitmap == null)
                raceViews[index].imageView.setImageResource(raceScore.icon)
            else
                raceViews[index].imageView.setImageBitmap(raceScore.bitmap)
            if (raceScore.isEmpty.not()) {
                val name =
                    if (Users.isAnonymous(user) && raceScore.isCurrentUser)
                        getString(R.string.teacher_screen_current_anonymous_user)
                    else
                        raceScoreList[index].name
                raceViews[index].userView.text = name
                raceViews[index].scoreView.text =
                    getString(R.string.formatted_int, raceScore.score)
            }
            else {
                // Empty entries keep their avatar, but their text is faded to invisible.
                raceViews[index].userView.alpha = 0f
                raceViews[index].scoreView.alpha = 0f
            }
        }
        animateRaceViews(raceScoreList)
    }

    /**
     * Restores text opacity for each non-empty entry and animates its slot; a score of 0 passes 0
     * as the fraction, so moveView leaves that slot where it is.
     */
    private fun animateRaceViews(raceScoreList: List<RaceScore>) {
        raceScoreList.forEachIndexed { index, raceScore ->
            if (raceScore.isEmpty.not()) {
                val viewHolder = raceViews[index]
                viewHolder.scoreView.alpha = 1f
                viewHolder.userView.alpha = 1f
                moveView(
                    viewHolder,
                    getPathForView(viewHolder.layout, viewHolder.endHorizontalGuideline),
                    if (raceScore.score==0) 0f else viewHolder.fixedPercentage)
            }
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; the subject is
     * the app name.
     */
    private fun sendEmail(email: String) {
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        startActivity(Intent.createChooser(emailIntent, getString(R.string.teacher_screen)))
    }

    /**
     * Shows the first rows rows with their separators, hides the rest and records the result in
     * isShown. Values outside 1..7 leave every row unchanged, and within that range row 1 is
     * always shown.
     */
    private fun setVisibleTableRows(rows: Int) {
        if (rows in 1..7)
            tableViews.forEachIndexed { index, tableViewHolder ->
                val row = index + 1
                val isVisible = (index <= 0 || row <= rows)
                tableViewHolder.nameView.visibility = if (isVisible) View.VISIBLE else View.GONE
                tableViewHolder.scoreView.visibility = if (isVisible) View.VISIBLE else View.GONE
                tableViewHolder.separator.visibility = if (isVisible) View.VISIBLE else View.GONE
                tableViewHolder.isShown = isVisible
            }
    }

    /**
     * Builds a straight line from the view's current position to the position where its centre
     * sits on the vertical guideline's x and the row's horizontal guideline's y. The half sizes
     * use integer division, so a 101 px wide view is offset by 50 px.
     */
    private fun getPathForView(movingView: View, horizontalGuideline: Guideline, verticalGuideline: Guideline = ui.vertical1EndGuideLine) =
        Path().apply {
            moveTo(movingView.x, movingView.y)
            lineTo(verticalGuideline.x - movingView.width/2, horizontalGuideline.y - movingView.height/2)
        }

    /**
     * Moves the slot along the first part of the path over one second, slowing toward the end.
     * Example: a 400 px path with fraction 0.63 gives a 252 px segment. A fraction of 0 returns
     * without animating.
     */
    private fun moveView(viewHolder: RaceViewHolder, path: Path, percentage: Float ) {
        if (percentage == 0f)
            return
        val pathMeasure = PathMeasure(path, false)
        val pathLength = pathMeasure.length
        val endWithPercentage = pathLength * percentage
        val partialPath = Path()
        // With startWithMoveTo set to true, the segment begins with a moveTo at its start point,
        // so the animation starts there.
        pathMeasure.getSegment(0f, endWithPercentage, partialPath, true)
        // Appends a zero-length line; the end point stays where the segment ended.
        partialPath.rLineTo(0f, 0f)
        // The path's x and y coordinates drive View.X and View.Y together.
        val anim = ObjectAnimator.ofFloat(viewHolder.layout, View.X, View.Y, partialPath)
        anim.duration = 1000
        anim.interpolator = DecelerateInterpolator()
        anim.start()
    }

    /**
     * Shows the progress bar and hides all race names and scores until the next bind restores
     * them.
     */
    internal fun loading() {
        ui.loading.visibility = View.VISIBLE
        raceViews.forEach { viewHolder ->
            viewHolder.userView.alpha = 0f
            viewHolder.scoreView.alpha = 0f
        }
    }

    internal fun ready() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Has the same effect as ready, so isReady cannot tell the two apart.
     */
    internal fun error() {
        ui.loading.visibility = View.GONE
    }

    internal fun isReady() = ui.loading.visibility == View.GONE

    /**
     * Starts the stored next activity by explicit class and fades between the two screens.
     */
    private fun navigate() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
            // The cast selects the Serializable overload of putExtra; the receiver must use the
            // keys "tsype" and "title" to read the values.
            this.putExtra("tsype", downloadablesType as Serializable)
            this.putExtra("title", selectedTitle as Serializable)
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Shows the badge only when connected, then rewrites its constraints: its end is attached to
     * the start of endButton with the end margin, and its top margin is set. The layout's current
     * constraints are cloned first, so other views keep theirs when the set is applied.
     */
    private fun setSpotServerConnectionStatus(isConnected: Boolean) {
        ui.spotServerIcon.visibility = if (isConnected) View.VISIBLE else View.GONE
        // Adjust badge position
        val margin = resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_center)
        // Align badge end to the start of the end button
        val endMargin = resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_end)
        val constraintLayout = ui.spotServerIcon.parent as ConstraintLayout
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        constraintSet.connect(
            ui.spotServerIcon.id, ConstraintSet.END,
            ui.endButton.id, ConstraintSet.START, endMargin
        )
        constraintSet.setMargin(ui.spotServerIcon.id, ConstraintSet.TOP, margin)
        constraintSet.applyTo(constraintLayout)
    }

    /**
     * Picks the OK or warning drawable from the latest ping; a hidden badge is left alone.
     */
    internal fun updateUISpotServerIconColor() {
        if (ui.spotServerIcon.visibility == View.VISIBLE)
            ui.spotServerIcon.setImageResource(
                if (PingResponses.isNotLost(viewModel.getSpotClientPing()))
                    R.drawable.shape_badge_spot_server_connection_ok
                else
                    R.drawable.shape_badge_spot_server_connection_warning
            )
    }

    /**
     * Resolves every view of the screen once, when initialize constructs it; as an inner class it
     * calls the activity's findViewById.
     */
    inner class UIObjects {
        val borderView: View = findViewById(R.id.borderView)
        val downloadablesLayout: DownloadablesGridView = findViewById(R.id.downloadablesLayout)
        val horizontal1EndGuideLine: Guideline = findViewById(R.id.horizontal1EndGuideLine)
        val horizontal2EndGuideLine: Guideline = findViewById(R.id.horizontal2EndGuideLine)
        val horizontal3EndGuideLine: Guideline = findViewById(R.id.horizontal3EndGuideLine)
        val horizontal4EndGuideLine: Guideline = findViewById(R.id.horizontal4EndGuideLine)
        val horizontal5EndGuideLine: Guideline = findViewById(R.id.horizontal5EndGuideLine)
        val horizontal6EndGuideLine: Guideline = findViewById(R.id.horizontal6EndGuideLine)
        val horizontal7EndGuideLine: Guideline = findViewById(R.id.horizontal7EndGuideLine)
        val loading: ProgressBar = findViewById(R.id.loading)
        val monthRaceTextView: TextView = findViewById(R.id.monthRaceTextView)
        val monthTitleTextView: TextView = findViewById(R.id.monthTitleTextView)
        val myTeacher1Email: TextView = findViewById(R.id.myTeacher1Email)
        val myTeacher1Title: TextView = findViewById(R.id.myTeacher1Title)
        val player1: ConstraintLayout = findViewById(R.id.player1)
        val player1AvatarImage: ImageView = findViewById(R.id.player1AvatarImage)
        val player1NameTable: TextView = findViewById(R.id.player1NameTable)
        val player1Result: TextView = findViewById(R.id.player1Result)
        val player2: ConstraintLayout = findViewById(R.id.player2)
        val player2AvatarImage: ImageView = findViewById(R.id.player2AvatarImage)
        val player2NameTable: TextView = findViewById(R.id.player2NameTable)
        val player2Result: TextView = findViewById(R.id.player2Result)
        val player3: ConstraintLayout = findViewById(R.id.player3)
        val player3AvatarImage: ImageView = findViewById(R.id.player3AvatarImage)
        val player3NameTable: TextView = findViewById(R.id.player3NameTable)
        val player3Result: TextView = findViewById(R.id.player3Result)
        val player4: ConstraintLayout = findViewById(R.id.player4)
        val player4AvatarImage: ImageView = findViewById(R.id.player4AvatarImage)
        val player4NameTable: TextView = findViewById(R.id.player4NameTable)
        val player4Result: TextView = findViewById(R.id.player4Result)
        val player5: ConstraintLayout = findViewById(R.id.player5)
        val player5AvatarImage: ImageView = findViewById(R.id.player5AvatarImage)
        val player5NameTable: TextView = findViewById(R.id.player5NameTable)
        val player5Result: TextView = findViewById(R.id.player5Result)
        val player6: ConstraintLayout = findViewById(R.id.player6)
        val player6AvatarImage: ImageView = findViewById(R.id.player6AvatarImage)
        val player6NameTable: TextView = findViewById(R.id.player6NameTable)
        val player6Result: TextView = findViewById(R.id.player6Result)
        val player7: ConstraintLayout = findViewById(R.id.player7)
        val player7AvatarImage: ImageView = findViewById(R.id.player7AvatarImage)
        val player7NameTable: TextView = findViewById(R.id.player7NameTable)
        val player7Result: TextView = findViewById(R.id.player7Result)
        val score1TextView: TextView = findViewById(R.id.score1TextView)
        val score2TextView: TextView = findViewById(R.id.score2TextView)
        val score3TextView: TextView = findViewById(R.id.score3TextView)
        val score4TextView: TextView = findViewById(R.id.score4TextView)
        val score5TextView: TextView = findViewById(R.id.score5TextView)
        val score6TextView: TextView = findViewById(R.id.score6TextView)
        val score7TextView: TextView = findViewById(R.id.score7TextView)
        val separator1: View = findViewById(R.id.separator1)
        val separator2: View = findViewById(R.id.separator2)
        val separator3: View = findViewById(R.id.separator3)
        val separator4: View = findViewById(R.id.separator4)
        val separator5: View = findViewById(R.id.separator5)
        val separator6: View = findViewById(R.id.separator6)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
        val user1TextView: TextView = findViewById(R.id.user1TextView)
        val user2TextView: TextView = findViewById(R.id.user2TextView)
        val user3TextView: TextView = findViewById(R.id.user3TextView)
        val user4TextView: TextView = findViewById(R.id.user4TextView)
        val user5TextView: TextView = findViewById(R.id.user5TextView)
        val user6TextView: TextView = findViewById(R.id.user6TextView)
        val user7TextView: TextView = findViewById(R.id.user7TextView)
        val vertical1EndGuideLine: Guideline = findViewById(R.id.vertical1EndGuideLine)
        val spotServerIcon: ImageView = findViewById(R.id.topMenuSpotServerIcon)
        val endButton: ImageButton = findViewById(R.id.endButton)
        val userTotalScoreTitleTextView: TextView = findViewById(R.id.totalScoreTitle)
        val userTotalScoreNameTextView: TextView = findViewById(R.id.totalScoreUsername)
        val userTotalScoreValueTextView: TextView = findViewById(R.id.totalScoreValue)
        val userTotalScoreBorderView: View = findViewById(R.id.borderViewTotalScore)
    }

    /**
     * Shows the user's total. The name is replaced for an anonymous user, and the value is
     * truncated toward zero, so 12.9 shows as 12.
     */
    internal fun setUserTotalScore(totalCoins: Double) {
        ui.userTotalScoreNameTextView.text =
            if (Users.isAnonymous(user)) getString(R.string.teacher_screen_current_anonymous_user) else user.username
        ui.userTotalScoreValueTextView.text = "%d".format(totalCoins.toInt())
        ui.userTotalScoreNameTextView.visibility = View.VISIBLE
        ui.userTotalScoreValueTextView.visibility = View.VISIBLE
        ui.userTotalScoreBorderView.visibility = View.VISIBLE
    }

}
