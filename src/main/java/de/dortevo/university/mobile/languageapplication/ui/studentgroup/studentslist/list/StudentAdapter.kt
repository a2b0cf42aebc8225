/*
 * A RecyclerView adapter that shows a list of Student rows, passes taps and long presses to
 * optional callbacks, and refreshes parts of a row through string payloads. showItems replaces the
 * whole list, while updateItem, onNicknameChanged and the two onUserUpdated overloads patch single
 * rows matched by userId. A client event starts a per-user RxJava timer, kept in disposables under
 * the userId, that re-notifies the row every minute until showItems, clearDisposables or detaching
 * from the RecyclerView cancels it. A score event marks a row as just updated and clears the mark
 * five seconds later on the main looper.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.studentslist.list

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.jalvavo.instancefactory.Fi

class StudentAdapter : RecyclerView.Adapter<StudentViewHolder>() {

    var clickListener: ((student: Student) -> Unit)? = null
    var longClickListener: ((student: Student) -> Unit)? = null

    private val temporaryDataKeeperManager: TemporaryDataKeeperManager by lazy {
        Fi.get(TemporaryDataKeeperManager::class.java)
    }

    private val list = mutableListOf<Student>()
    private val disposables = mutableMapOf<String, Disposable>()

    private var avatarsLoaded: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentViewHolder {
        val studentViewHolder =
            StudentViewHolder(parent.inflate(R.layout.item_student_name))

        studentViewHolder.itemView.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION while the holder is being removed or is
            // unbound, and indexing list with it would throw.
            if (studentViewHolder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                clickListener?.invoke(list[studentViewHolder.bindingAdapterPosition])
            }
        }
        studentViewHolder.itemView.setOnLongClickListener {
            if (studentViewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) {
                // Returning false leaves the long press unconsumed when the row has no position.
                false
            } else {
                longClickListener?.invoke(list[studentViewHolder.bindingAdapterPosition])
                true
            }
        }

        return studentViewHolder
    }

    override fun onBindViewHolder(holder: StudentViewHolder, position: Int) {
        // The adapter-wide flag lets rows bound after avatarsLoaded() show avatars right away.
        holder.bind(list[position], avatarsLoaded)
    }

    override fun onBindViewHolder(
        holder: StudentViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            // Empty payloads mean a full rebind, which the base class routes to the two-argument
            // onBindViewHolder.
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // getOrNull skips a position no longer in list; payloads [CLIENT_EVENT, AVATARS_LOADED,
        // CLIENT_EVENT] become [AVATARS_LOADED, CLIENT_EVENT].
        list.getOrNull(position)?.let { studentModel ->
            // keeps only the last occurrence of each payload, in order
            payloads
                .reversed()
                .distinct()
                .reversed()
                .forEach { payload ->
                    if (payload == CLIENT_EVENT) {
                        holder.updateClientEvent(studentModel)
                    } else if (payload == AVATARS_LOADED) {
                        holder.avatarsLoaded(studentModel)
                    }
                }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        // Cancels pending refresh timers so they stop notifying once the adapter is detached.
        clearDisposables()
    }

    override fun getItemCount() = list.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateItem(item: Student) {
        // Only replaces an existing row with the same userId; an unknown userId adds nothing.
        list.find { it.userId == item.userId }?.let { old ->
            list.indexOf(old).let { index ->
                list[index] = item
                notifyItemChanged(index)
            }
        }
    }

    fun onNicknameChanged(nickname: Nickname) {
        // copy keeps every other field, and updateItem looks the row up again by userId.
        list.find { it.userId == nickname.userId }?.let {
            updateItem(
                it.copy(
                    nickName = nickname.nickname
                )
            )
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun showItems(items: List<Student>) {
        // Timers are cancelled here because the indexes they captured refer to the old list.
        clearDisposables()
        val size = list.size
        list.clear()
        list.addAll(items)
        // The old size is captured before clearing; for 3 old and 5 new rows, positions 0–2 are
        // removed and 0–4 inserted.
        notifyItemRangeRemoved(0, size)
        notifyItemRangeInserted(0, list.size)
    }

    fun onUserUpdated(scoreLogCompletedEvent: ScoreLogCompleteEvent) {
        // The manager records handled events, so a score event delivered again changes nothing.
        if (!temporaryDataKeeperManager.isScoreLogCompleteEventHandled(scoreLogCompletedEvent)) {
            temporaryDataKeeperManager.logScoreLogCompleteEvent(scoreLogCompletedEvent)

            list.find { it.userId == scoreLogCompletedEvent.user.userId }?.let {
                // The stored Student is changed in place rather than replaced by a copy.
                it.isUpdatedNow = true
                it.scoreLogCompleteEvent = scoreLogCompletedEvent

                notifyItemChanged(list.indexOf(it))

                // Runs after RESET_UPDATE_ICON_IN (5000 ms) and looks up the row's current index
                // at that time.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        it.isUpdatedNow = false
                        notifyItemChanged(list.indexOf(it))
                    },
                    RESET_UPDATE_ICON_IN
                )
            }
        }
    }

    fun onUserUpdated(clientEvent: ClientEvent) {
        // refreshItem takes userId as a non-null String, so a clientEvent with a null user matches
        // no row.
        list.find { it.userId == clientEvent.user?.userId }?.let {

            val index = list.indexOf(it)

            it.clientEvent = clientEvent
            notifyItemChanged(index, CLIENT_EVENT)
            // Starts, or restarts, the repeating refresh for this user.
            refreshItem(it.userId, index)
        }
    }

    fun avatarsLoaded() {
        // Set before notifying so later full binds also pass true.
        avatarsLoaded = true
        list.forEach {
            val index = list.indexOf(it)
            notifyItemChanged(index, AVATARS_LOADED)
        }
    }

    fun clearDisposables() {
        disposables.forEach { it.value.dispose() }
        disposables.clear()
    }

    // re-binds the client event periodically; the pending subscription holds the callback
    private fun refreshItem(userId: String, index: Int) {
        // Disposing the previous subscription keeps at most one timer per user.
        disposables[userId]?.dispose()

        // The callback schedules itself again, so the row refreshes every UPDATE_CLIENT_EVENT_IN
        // minutes, always at the index captured on the first call.
        val method = {
            notifyItemChanged(
                index,
                CLIENT_EVENT
            )
            refreshItem(userId, index)
        }

        // The delay runs off the main thread, and observeOn moves the notify back to it; errors go
        // to an empty consumer.
        disposables[userId] = Maybe
            .just(true)
            .delay(UPDATE_CLIENT_EVENT_IN, TimeUnit.MINUTES)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                method()
            }, {})
    }

    companion object {
        private const val CLIENT_EVENT = "clientEvent"
        private const val AVATARS_LOADED = "avatarsLoaded"

        private const val RESET_UPDATE_ICON_IN = 5 * 1000L
        /**
         * Interpreted in minutes by refreshItem, while RESET_UPDATE_ICON_IN is in milliseconds.
         */
        private const val UPDATE_CLIENT_EVENT_IN = 1L
    }
}
