/*
 * Turns a list of client events into one DeviceData row per IP address and publishes the rows on
 * devices. setData takes a snapshot of the events and fetches a mini avatar for each event that
 * carries a user. It folds the results into an IP-to-avatar map and hands both to processData,
 * which groups the events by address and emits the rows. Separately, a timer started in onResume
 * and cancelled in onPause asks the callbacks to refresh data, so initialize must run before those
 * ticks reach anyone.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices

import android.graphics.Bitmap
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.AnonymousSignUpEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization.SignInEvent
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list.DeviceData
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject
import org.jalvavo.instancefactory.Fi
import java.util.Timer
import java.util.TimerTask

class DevicesViewModel : BaseViewModel() {
    companion object {
        /**
         * 5 * 1000 * 6 is 30 000 ms, so the first refresh comes 30 seconds after onResume, and
         * REFRESH_DELAY gives the same 30-second period between later ticks.
         */
        private const val INITIAL_DELAY: Long = 5 * 1000 * 6
        private const val REFRESH_DELAY: Long = 5 * 1000 * 6
    }

    /**
     * Replaced on each resume and cancelled on pause; a cancelled java.util.Timer cannot be
     * scheduled again, which is why startTimer builds a new one.
     */
    private var refreshTimer: Timer? = null

    /**
     * Resolved through Fi on first access, so the lookup happens only when setData first fetches
     * an avatar.
     */
    private val userAvatarComposerObservable: UserAvatarComposerObservable by lazy {
        Fi.get(UserAvatarComposerObservable::class.java)
    }

    /**
     * Null until initialize runs; the safe call in the timer task drops any tick that comes before
     * then.
     */
    private var callbacks: DeviceViewModelCallbacks? = null

    /**
     * A PublishSubject replays nothing, so a subscriber sees only rows emitted after it
     * subscribes; initialize pushes an empty list as the first value.
     */
    val devices = PublishSubject.create<List<DeviceData>>()

    fun initialize(callbacks: DeviceViewModelCallbacks) {
        this.callbacks = callbacks

        devices.onNext(mutableListOf())
    }

    override fun onResume() {
        super.onResume()
        startTimer()
    }

    override fun onPause() {
        super.onPause()
        refreshTimer?.cancel()
    }

    fun setData(eventList: List<ClientEvent>) {
        val exclusiveList = mutableListOf<ClientEvent>()
        val singles = mutableListOf<Maybe<Pair<String, Pair<ClientEvent, Bitmap?>>>>()
        val ipAvatarMap = mutableMapOf<String, Bitmap?>()

        // Copies the list while holding its monitor, so the rest of the method works on a
        // snapshot, provided writers lock the same list object.
        synchronized(eventList) {
            exclusiveList.addAll(eventList)
        }

        // Events without a user need no avatar and become an already-completed Maybe carrying a
        // null bitmap.
        exclusiveList
            .filter { it.user == null }
            .forEach { event ->
                singles.add(Maybe.just(Pair(event.ip, Pair(event, null))))
            }

        // If fetchBitmap completes empty for an event, that event adds no avatar entry, though
        // processData still sees the event itself.
        exclusiveList
            .filter { it.user != null }
            .forEach { event ->
                singles.add(userAvatarComposerObservable
                    .fetchBitmap(event.user, "MINI_AVATAR")
                    .map { bitmap -> Pair(event.ip, Pair(event, bitmap)) }
                )
            }

        // concat subscribes to the Maybes one after another, so results keep the order built
        // above: every user-less event first, then every event with a user. An empty event list
        // still yields an empty collected list, and processData then emits an empty device list.
        Maybe
            .concat(singles)
            .toList()
            .toMaybe()
            .map { list ->
                list.forEach { single ->
                    if (single.second.first is AnonymousSignUpEvent) {
                        // Entries are applied in the concatenated order and the last write for an
                        // IP wins; an AnonymousSignUpEvent writes null, which a later entry with a
                        // bitmap can overwrite again.
                        ipAvatarMap[single.first] = null
                    } else if (single.second.second != null) {
                        // A null bitmap from a non-anonymous event is skipped, so it never erases
                        // an avatar already stored for that address.
                        ipAvatarMap[single.first] = single.second.second
                    }
                }

                // Runs on whichever thread the last Maybe completes on, since nothing here
                // switches threads, so devices may emit off the main thread.
                processData(exclusiveList, ipAvatarMap)
            }
            .subscribe()
    }

    private fun processData(
        eventList: List<ClientEvent>,
        ipAvatarMap: MutableMap<String, Bitmap?>
    ) {
        // mutableMapOf keeps insertion order, so devices come out in the order each IP first
        // appears, and each group keeps its events in input order.
        val deviceMap = mutableMapOf<String, MutableList<ClientEvent>>()
        val devices = mutableListOf<DeviceData>()

        for (event in eventList) {
            if (deviceMap.containsKey(event.ip)) {
                deviceMap[event.ip]?.add(event)
            } else {
                deviceMap[event.ip] = mutableListOf(event)
            }
        }

        for ((ipAddress, eventsList) in deviceMap) {
            var lastSignIn: User? = null
            var userName: String? = null

            // Walks the group in order so that the final value reflects the most recent
            // SignInEvent.
            for (item in eventsList) {
                when (item) {
                    is SignInEvent -> {
                        lastSignIn = item.user
                    }

                    // an anonymous sign-up clears any earlier sign-in from this address
                    is AnonymousSignUpEvent -> {
                        lastSignIn = null
                    }
                }
            }

            if (lastSignIn != null) {
                userName = lastSignIn.username
            }
            // Taken from the last event in list order, not from the latest date; every group is
            // created with one event, so last() cannot throw.
            val lastSeen = eventsList.last().date

            // IPs with no avatar entry get null.
            val userImage = ipAvatarMap[ipAddress]

            devices.add(
                DeviceData(
                    userName,
                    ipAddress,
                    userImage,
                    lastSeen,
                    eventList = eventsList
                )
            )
        }
        // this. is needed because the local list shadows the devices subject.
        this.devices.onNext(devices)
    }

    /**
     * Cancels any running timer first so that resuming twice never leaves two timers firing; run
     * executes on the Timer's own background thread.
     */
    private fun startTimer() {
        refreshTimer?.cancel()
        refreshTimer = Timer()

        refreshTimer!!.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    callbacks?.refreshData()
                }
            },
            INITIAL_DELAY, REFRESH_DELAY
        )
    }
}
