/*
 * Builds a monthly report for one student group and exports on-screen views as a PDF. refreshData
 * runs one RxJava chain that loads the active user, their subject and language, the group's
 * members, their scores for the date range, nicknames and content units. Each stage hands its
 * results to later ones through AtomicReferences and private fields. The success handler then
 * turns them into attendance, per-lesson progress and summed score chart data and publishes each
 * on its own subject. certificateGenerate draws the supplied views into a landscape A4 PDF on the
 * io scheduler and publishes a content URI for the written file.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports

import android.content.Context
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLogs
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.Subjects
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.reports.attendance.AttendanceData
import de.dortevo.university.mobile.languageapplication.ui.reports.attendance.StudentAttendance
import de.dortevo.university.mobile.languageapplication.ui.reports.lessonscores.LessonChartData
import de.dortevo.university.mobile.languageapplication.ui.reports.lessonscores.LessonProgressData
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import de.dortevo.university.mobile.languageapplication.ui.util.getAllDaysOfCurrentMonth
import de.dortevo.university.mobile.languageapplication.ui.util.getDayOfMonth
import de.dortevo.university.mobile.languageapplication.ui.util.isBetween
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import org.jalvavo.instancefactory.Fi
import java.util.Date

class MonthlyReportViewModel : BaseViewModel() {

    /**
     * The subjects below are PublishSubjects and do not replay, so a subscriber that attaches
     * after a refresh misses that refresh's values; state carries the strings "loading", "ready"
     * or "error".
     */
    val state = PublishSubject.create<String>()
    val pdfReady = PublishSubject.create<String>()
    val groupName = PublishSubject.create<String>()
    val language = PublishSubject.create<String>()
    val attendanceData = PublishSubject.create<AttendanceData>()
    val lessonChartData = PublishSubject.create<LessonChartData>()

    /**
     * Students paired with the sum of their in-range calculated scores, highest first, as produced
     * by processChartData.
     */
    val chartData = PublishSubject.create<List<Pair<Student, Float>>>()

    /**
     * Each dependency is created lazily on its first access, not when the view model is built.
     */
    internal val userObservable by lazy { Fi.get(UserObservable::class.java) }
    internal val userBatchProcessObservable by lazy { Fi.get(UserBatchProcessObservable::class.java) }
    internal val scoreObservable by lazy { Fi.get(ScoreObservable::class.java) }
    internal val contentUnitObservable by lazy { Fi.get(ContentUnitObservable::class.java) }
    internal val nicknameObservable by lazy { Fi.get(NicknameObservable::class.java) }
    internal val subjectObservable by lazy { Fi.get(SubjectObservable::class.java) }

    internal val context: WeakReference<Context> by lazyWeakContext()

    /**
     * The lateinit date fields are set by setLocalData at the start of refreshData and must be set
     * before processChartData or onLanguageChanged read them.
     */
    private lateinit var _startDate: Date
    private lateinit var _endDate: Date
    private var _groupId: Long = -1L
    private lateinit var mainUser: User
    private var _userScoreList: List<ScoreLogs>? = null

    /**
     * Set in refreshData to the creation batch whose id equals the requested group id, and read by
     * processChartData for each student's createdAt and color.
     */
    private val creationBathAtomicReference = AtomicReference<CreationBatch>()
    /**
     * Filled in the refreshData success handler and never cleared, so a later refresh overwrites
     * entries by user id but keeps those of users no longer listed.
     */
    private val userIdNickNameMap = mutableMapOf<String, String>()

    private val internalPath: String
        get() {
            return context.get()?.filesDir?.absolutePath + "/user.attendance/" + fileName
        }

    private val externalPath: String
        get() = "content://de.dortevo.university.mobile.languageapplication/files/user.attendance/" + fileName

    internal val fileName: String
        get() = "user_attendance.pdf"

    /**
     * Stores the parameters, marks the UI as loading and starts the load chain; the loading flag
     * is cleared only in the success or error callback.
     */
    fun refreshData(groupId: Long, startDate: Date, endDate: Date) {
        setLocalData(groupId, startDate, endDate)
        state.onNext("loading")

        dropDownState = dropDownState.copy(isLoading = true)

        // These references carry results from early stages of the chain to later stages and to the
        // success handler, since each flatMap lambda only receives the previous stage's value.
        val userListAtomicReference = AtomicReference<List<User>>()
        val nickNameAtomicReference = AtomicReference<List<Nickname>>()
        val contentUnitAtomicReference = AtomicReference<List<ContentUnit>>()
        val languagesAtomicReference = AtomicReference<List<PredefinedContentLanguage>>()
        val userAtomicReference = AtomicReference<User>()

        subscription(
            userObservable.fetchActive()
                .flatMap { user ->
                    mainUser = user
                    userAtomicReference.set(user)
                    val languageList = Languages.getPredefinedContentLanguages()
                    Maybe.just(languageList)
                }
                .flatMap { languageList ->
                    languagesAtomicReference.set(languageList)
                    val user = userAtomicReference.get()
                    // A failed subject lookup is replaced by Subject.empty(), so the chain
                    // continues and Subjects.isSet decides whether the language dropdown gets
                    // filled.
                    subjectObservable.fetchActiveFor(user)
                        .onErrorResumeWith(Maybe.just(Subject.empty()))
                }
                .flatMap { subject ->
                    val user = userAtomicReference.get()

                    if (Subjects.isSet(subject)) {
                        val languageList = languagesAtomicReference.get()

                        // A language already chosen through onLanguageChanged is kept; otherwise
                        // the one whose code matches the subject's language is taken, and if none
                        // matches, first throws and the chain ends in the error callback.
                        _currentLanguage = _currentLanguage
                            ?: languageList.first { it.dortevoLanguageCode == subject.language }

                        dropDownState = dropDownState.copy(languages = languageList, language = _currentLanguage)
                    }

                    userBatchProcessObservable.fetchCreationBatches(user)
                }
                .flatMap { creationBatches ->
                    creationBatches.forEach {
                        // Every batch is checked, so if several share the group id the last one
                        // wins both the reference and the emitted group name.
                        if (it.id == groupId) {
                            creationBathAtomicReference.set(it)
                            groupName.onNext(it.label)
                        }
                    }

                    userBatchProcessObservable.fetchCreationBatchUsers(groupId)
                        .flatMap { creationBatchUsers ->
                            val list = mutableListOf<Maybe<User>>()
                            creationBatchUsers.forEach {
                                // Maybe.concat subscribes to these lookups one after another in
                                // member order; a lookup that completes empty adds nothing, and
                                // toList emits a list even when no user was found.
                                list.add(userObservable.fetch(it.userId))
                            }
                            Maybe.concat(list)
                                .toList()
                                .toMaybe()
                        }
                        .flatMap { users ->
                            userListAtomicReference.set(users)
                            // The history result is not used; this call only has to emit before
                            // the unique scores are fetched.
                            scoreObservable.fetchHistory(users, _startDate, _endDate, mainUser, true)
                                .flatMap {
                                    // Scores are filtered by the current language code, which is
                                    // null when no subject language was set.
                                    scoreObservable.fetchAllUniqueScores(
                                        users,
                                        _currentLanguage?.dortevoLanguageCode,
                                        _startDate,
                                        _endDate
                                    )
                                }
                        }
                        .flatMap {
                            // Each ScoreLogs pairs one user with that user's list of scores; one
                            // nickname lookup is queued per entry, and users without a local
                            // nickname simply drop out of the list.
                            _userScoreList = it
                            val list = mutableListOf<Maybe<Nickname>>()
                            it.forEach {
                                list.add(nicknameObservable.fetchLocal(it.user))
                            }
                            Maybe.concat(list)
                                .toList()
                                .toMaybe()
                        }
                        .flatMap { nickNameList ->
                            nickNameAtomicReference.set(nickNameList)

                            val list = mutableListOf<Maybe<ContentUnit>>()
                            val uniqueContentUnits = mutableListOf<Long>()
                            // Content unit ids are deduplicated across all users, so a unit scored
                            // by three students is fetched once; for ids 7, 9, 7 only 7 and 9 are
                            // fetched, in that order.
                            _userScoreList?.forEach {
                                it.list.forEach { score ->
                                    if (!uniqueContentUnits.contains(score.contentUnitId)) {
                                        uniqueContentUnits.add(score.contentUnitId)
                                        list.add(contentUnitObservable.fetchLocal(score.contentUnitId))
                                    }
                                }
                            }

                            Maybe.concat(list)
                                .toList()
                                .toMaybe()

                        }
                        .flatMap { contentUnitList ->

                            contentUnitAtomicReference.set(contentUnitList)

                            // Only the first fetched content unit is reconstructed, and the
                            // language of the first item it yields labels the whole report; with
                            // no units an empty list flows on.
                            val firstContentUnit = contentUnitList.firstOrNull()

                            firstContentUnit?.let {
                                contentUnitObservable.reconstructToTopContentUnits(listOf(firstContentUnit))
                            } ?: Maybe.just(emptyList())
                        }
                        .flatMap { subjectList ->
                            val language = subjectList.firstOrNull()?.language ?: ""
                            this.language.onNext(getReadableLanguageText(language))
                            // The nickname list collected earlier becomes the value delivered to
                            // the success callback.
                            Maybe.just(nickNameAtomicReference.get())
                        }
                }
                .subscribe(
                    { nickNameList ->

                        val contentUnitScore = mutableMapOf<Long, List<Pair<String, Double?>>>()

                        nickNameList.forEach {
                            userIdNickNameMap[it.userId] = it.nickname
                        }

                        val studentAttendanceList = mutableListOf<StudentAttendance>()

                        val userIdList = mutableListOf<String>()

                        _userScoreList?.forEach { scoreLogs ->

                            val dateList = mutableListOf<Int>()

                            scoreLogs.list.forEach {
                                // Each score adds its day of month, duplicates included, so two
                                // scores on the 3rd give [3, 3].
                                dateList.add(it.updatedAt.getDayOfMonth())

                                val value = Pair(scoreLogs.user.userId, it.value)

                                val tempList = contentUnitScore[it.contentUnitId] ?: listOf()
                                contentUnitScore[it.contentUnitId] = tempList.plus(value)
                            }

                            // The display name falls back to the username when the user has no
                            // nickname entry.
                            studentAttendanceList.add(
                                StudentAttendance(
                                    userIdNickNameMap[scoreLogs.user.userId] ?: scoreLogs.user.username,
                                    dateList
                                )
                            )

                            val id = scoreLogs.user.userId

                            // userIdList is appended in the same order as studentAttendanceList,
                            // which keeps each progress value aligned with the student names sent
                            // at the chart step.
                            userIdList.add(id)
                        }

                        val lessonProgressList = mutableListOf<LessonProgressData>()

                        contentUnitAtomicReference.get().forEach { contentUnit ->

                            val scores = contentUnitScore[contentUnit.id] ?: emptyList()

                            val result = mutableListOf<Int>()

                            // For each content unit one value per student is produced; only the
                            // user's first score is used, scaled by 100 and truncated, so 0.756
                            // gives 75, while a missing, null, zero or negative score gives 0.
                            userIdList.forEach { userId ->


                                val value = scores.firstOrNull { it.first == userId }

                                value?.second?.let { score ->
                                    if (score > 0) {
                                        result.add(
                                            (score * 100).toInt()
                                        )
                                    } else {
                                        result.add(0)
                                    }

                                }
                                    ?: result.add(0)
                            }

                            lessonProgressList.add(
                                LessonProgressData(
                                    lessonName = contentUnit.title,
                                    progressForEachStudent = result
                                )
                            )
                        }

                        val userList = studentAttendanceList.map {
                            it.studentName
                        }

                        this.lessonChartData.onNext(
                            LessonChartData(
                                students = userList,
                                lessonProgressList = lessonProgressList
                            )
                        )

                        // The day axis is derived only from _startDate, so the end date does not
                        // change which days are listed.
                        val currentMonthDays = _startDate.getAllDaysOfCurrentMonth()

                        // When no student has any score day, an empty attendance list is sent;
                        // otherwise entries that compare equal are dropped by distinct.
                        if (studentAttendanceList.any { it.attendance.isNotEmpty() }) {
                            val studentAttendanceListDistinct = studentAttendanceList.distinct()

                            attendanceData.onNext(
                                AttendanceData(
                                    currentMonthDays,
                                    studentAttendanceListDistinct
                                )
                            )
                        } else {
                            attendanceData.onNext(AttendanceData(currentMonthDays, listOf()))
                        }

                        // The ready state is sent only after every report subject has been fed.
                        _userScoreList?.let {
                            processChartData(it)
                        }
                        state.onNext("ready")
                        dropDownState = dropDownState.copy(isLoading = false)
                    },
                    {
                        messages.top.error.onNext(
                            ParameterizedMessage(R.string.student_group_bar_chart_error)
                        )
                        state.onNext("error")
                        dropDownState = dropDownState.copy(isLoading = false)
                    }
                )
        )
    }

    /**
     * Compose state read by the dropdown UI; every update uses copy so fields not named in the
     * call keep their values.
     */
    var dropDownState by mutableStateOf(DropDownState())

    /**
     * Requires a prior refreshData call, because it reuses the stored group id and dates; setting
     * _currentLanguage first makes the chain keep this choice instead of deriving one from the
     * subject.
     */
    fun onLanguageChanged(language: PredefinedContentLanguage) {
        _currentLanguage = language
        dropDownState = dropDownState.copy(language = language)
        refreshData(_groupId, _startDate, _endDate)
    }

    private var _currentLanguage: PredefinedContentLanguage? = null

    private fun setLocalData(groupId: Long, startDate: Date, endDate: Date) {
        _groupId = groupId
        _startDate = startDate
        _endDate = endDate
    }

    /**
     * Keeps each user's scores whose updatedAt falls between the stored dates, turns each one into
     * a Student paired with its calculated value, then sums values per Student.
     */
    private fun processChartData(scoreUserList: List<ScoreLogs>) {

        val monthsScore: MutableList<List<Pair<Student, Double>>> = mutableListOf()

        scoreUserList.forEach { scoreLogs ->

            val monthFiltered = scoreLogs.list.filter {
                it.updatedAt.isBetween(_startDate, _endDate)
            }

            val monthPairs = monthFiltered.map {
                // The creation batch reference must already be set and its color non-null,
                // otherwise this step throws.
                Pair(
                    Student(
                        scoreLogs.user.userId,
                        scoreLogs.user.username,
                        creationBathAtomicReference.get().createdAt,
                        creationBathAtomicReference.get().color!!,
                        null,
                        userIdNickNameMap[scoreLogs.user.userId]
                    ),
                    it.calculated.toDouble()
                )
            }
            monthsScore.add(monthPairs)
        }
        val aggregatedMap = mutableMapOf<Student, Float>()
        monthsScore.toListOfPairOfNameAndScore().forEach {
            // Values are summed per map key, so merging relies on Student equality; two equal
            // Students with 0.4 and 0.6 end up with 1.0.
            aggregatedMap[it.first] = aggregatedMap[it.first]?.plus(it.second) ?: it.second
        }

        // Sorted so that the highest total comes first.
        val aggregatedList = aggregatedMap.map {
            return@map Pair(it.key, it.value)
        }.sortedByDescending { pair -> pair.second }

        chartData.onNext(aggregatedList)
    }

    /**
     * Flattens the per-user lists into one list and narrows each score from Double to Float.
     */
    private fun List<List<Pair<Student, Double>>>.toListOfPairOfNameAndScore(): List<Pair<Student, Float>> {
        val allLists: MutableList<Pair<Student, Float>> = mutableListOf()
        this.forEach { scoreList -> allLists.addAll(scoreList.map { Pair(it.first, it.second.toFloat()) }) }
        return allLists
    }

    /**
     * Looks up the predefined language whose code equals the normalized input and returns its
     * name, or an empty string when none matches.
     */
    private fun getReadableLanguageText(language: String?): String {
        val list = Languages.getPredefinedContentLanguages()

        val readableText = list?.firstOrNull {
            it.dortevoLanguageCode == Languages.normalizeDortevoLanguageCode(language)
        }?.name?.toString() ?: ""
        return readableText
    }

    /**
     * Marks the UI as loading, removes the previous PDF, then writes the new one with one page per
     * view in list order.
     */
    fun certificateGenerate(views: List<View>) {
        // Same directory as internalPath, so delete and the writer act on the same file.
        val finalPath = context.get()?.filesDir?.absolutePath + "/user.attendance/"
        state.onNext("loading")
        dropDownState = dropDownState.copy(isLoading = true)
        delete()
        subscription(
            Maybe.just(true)
                .map {

                    val directory = File(finalPath)
                    // mkdirs creates missing parent folders and leaves an existing directory
                    // untouched.
                    directory.mkdirs()

                    val file = File(directory, fileName)

                    val attributes = PrintAttributes.Builder().setColorMode(
                        PrintAttributes.COLOR_MODE_COLOR
                    ).setMediaSize(
                        PrintAttributes.MediaSize.ISO_A4.asLandscape()
                    ).setMinMargins(
                        PrintAttributes.Margins.NO_MARGINS
                    ).build()

                    // Create the document
                    val document = PrintedPdfDocument(
                        context.get()!!,
                        attributes
                    )

                    // draw pages one by one
                    views.forEachIndexed { index, view ->

                        // start the page
                        val page = document.startPage(index)

                        // get the canvas bounds after going into the page
                        val canvas = page.canvas

                        // scale the bound to draw the current page using a divider
                        val widthScaler = (canvas.width / view.width.toFloat()) + 0.01f
                        // Each axis is scaled so the view fills the page, plus 0.01 extra; a
                        // 1684-pixel-wide view on an 842-unit page gives 0.5 + 0.01 = 0.51, and
                        // the two axes may differ, so aspect ratio is not preserved.
                        val heightScaler = (canvas.height / view.height.toFloat()) + 0.01f

                        // adjust the scaling
                        canvas.scale(widthScaler, heightScaler, 0f, 0f)

                        // draw the current page
                        view.draw(canvas)

                        // finish the page
                        document.finishPage(page)

                    }

                    // write the document content, then close the stream and the document
                    try {
                        // use closes the stream after writing, and the finally block closes the
                        // document even when writing throws; overwrite mode replaces any existing
                        // contents.
                        FileOutputStream(file, false).use { document.writeTo(it) }
                    } finally {
                        document.close()
                    }


                }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        // Subscribers receive the content URI form of the file rather than its
                        // filesystem path.
                        pdfReady.onNext(externalPath)
                        state.onNext("ready")
                        dropDownState = dropDownState.copy(isLoading = false)
                    },
                    {
                        state.onNext("error")
                        dropDownState = dropDownState.copy(isLoading = false)
                    }
                )
        )
    }

    /**
     * Returns whether the PDF existed before the call; the result of File.delete itself is not
     * checked.
     */
    fun delete(): Boolean {
        val file = File(internalPath)
        if (file.exists()) {
            file.delete()
            return true
        }
        return false
    }
}
