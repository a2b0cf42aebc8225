/*
 * Logs messages through Timber and keeps a bounded in-memory history of them as Records. Each
 * level has an uppercase method that takes explicit class and method names, and a lowercase
 * shortcut that reads them from the caller's stack frame. The uppercase methods format a line and
 * pass it to Timber at a chosen priority. Apart from DI, they also append a Record tagged with a
 * Flavour and an optional drawable marker. All access to the history goes through one lock on the
 * shared list, so callers on any thread see a consistent snapshot.
 */
package de.dortevo.university.mobile.languageapplication.rafter

import de.dortevo.university.mobile.languageapplication.R
import timber.log.Timber
import java.util.Collections
import java.util.Date

/*
 * Error logger and tracker
 */

class Rafter {
    enum class Flavour {
        Info,
        Network,
        UI,
        DependencyInjection,
        Debug,
        Error,
        Automation,
    }

    /**
     * One history entry, dated when keep runs. className and methodName are null for automation
     * entries, and markerResource is null for I, D, E and automation.
     */
    data class Record(
        val date: Date,
        val flavour: Flavour,
        val className: String?,
        val methodName: String?,
        val message: String?,
        val markerResource: Int?
    )

    companion object {
        private const val PATTERN_I = "#### %s :: %s - %s"
        private const val PATTERN_II = "#### %s ** %s - %s"
        private const val PATTERN_N = "#### %s :: %s - %s"
        private const val PATTERN_U = "#### %s :: %s - %s"
        private const val PATTERN_DI = "#### %s :: %s - %s"
        private const val PATTERN_D = "#### %s :: %s - %s"
        private const val PATTERN_E = "#### %s :: %s - %s"
        private const val PATTERN_A = "[ Automation Tests ] :: %s :: %s"

        /**
         * Once 5500 records are held, each new one evicts the oldest, so the history never grows
         * past this count.
         */
        private const val MAX_QUEUE_SIZE = 5500
        private val queue = Collections.synchronizedList(mutableListOf<Record>())
        private fun keep(
            flavour: Flavour,
            className: String?,
            methodName: String?,
            message: String?,
            markerResource: Int?
        ) {
            // Locking the list itself makes the size check, removal and add one step; the
            // synchronized wrapper only guards single calls, so racing callers could otherwise
            // evict twice or overshoot the cap.
            synchronized(queue) {
                if (queue.size >= MAX_QUEUE_SIZE) {
                    queue.removeAt(0)
                }
                queue.add(Record(Date(), flavour, className, methodName, message, markerResource))
            }
        }

        val queued: List<Record>
            get() {
                synchronized(queue) {
                    // Returns a new list, newest first, so callers can iterate it without holding
                    // the lock while logging continues.
                    return queue.reversed()
                }
            }

        /**
         * Keeps the simple outer class name: com.x.MainActivity$onCreate$1 splits on dots to
         * MainActivity$onCreate$1, then on dollar signs to MainActivity.
         */
        private fun normalizeClassName(className: String) = className.split(".").last().split("$").first()
        /**
         * Drops synthetic suffixes, so onClick$lambda$0 becomes onClick.
         */
        private fun normalizeMethodName(methodName: String) = methodName.split("$").first()

        /**
         * Information (no user interaction)
         */
        @JvmStatic
        fun I(className: String?, methodName: String?, message: String?) {
            Timber.i(String.format(PATTERN_I, className, methodName, message))
            keep(Flavour.Info, className, methodName, message, null)
        }

        /**
         * Index 0 of a fresh stack trace is this method itself, so index 1 is the frame that
         * called i.
         */
        fun i(message: String?) {
            I(
                normalizeClassName(Throwable().stackTrace[1].className),
                normalizeMethodName(Throwable().stackTrace[1].methodName),
                message
            )
        }

        /**
         * Information (no user interaction)
         */
        @JvmStatic
        fun II(className: String?, methodName: String?, message: String?) {
            Timber.i(String.format(PATTERN_II, className, methodName, message))
            keep(Flavour.Info, className, methodName, message, R.drawable.ic_dolphin_avatar)
        }

        fun ii(message: String?) {
            II(
                normalizeClassName(Throwable().stackTrace[1].className),
                normalizeMethodName(Throwable().stackTrace[1].methodName),
                message
            )
        }

        /**
         * Network Operation (no user interaction)
         */
        @JvmStatic
        fun N(className: String?, methodName: String?, message: String?, isSuccessful: Boolean = true) {
            // Failed requests go to Timber at warning priority, but both outcomes are stored with
            // the same Flavour and marker.
            if (isSuccessful) {
                Timber.i(String.format(PATTERN_N, className, methodName, message))
            } else {
                Timber.w(String.format(PATTERN_N, className, methodName, message))
            }
            keep(Flavour.Network, className, methodName, message, R.drawable.ic_wifi_strength_outline_24dp)
        }

        fun n(message: String?, isSuccessful: Boolean = true) {
            val trace = Throwable().stackTrace
            // When a caller omits isSuccessful, Kotlin routes the call through a synthetic
            // n$default method that sits at index 1, so the real caller is one frame further up.
            val frame = if (trace[1].methodName.endsWith("\$default")) trace[2] else trace[1]
            N(
                normalizeClassName(frame.className),
                normalizeMethodName(frame.methodName),
                message,
                isSuccessful
            )
        }

        /**
         * Network Operation (no user interaction)
         */
        @JvmStatic
        fun NE(className: String?, methodName: String?, message: String?) {
            // Unlike N, this always logs at info priority; only the alert marker sets these
            // records apart in the history.
            Timber.i(String.format(PATTERN_N, className, methodName, message))
            keep(
                Flavour.Network,
                className,
                methodName,
                message,
                R.drawable.ic_wifi_strength_alert_outline_primary_color_24dp
            )
        }

        fun ne(message: String?) {
            NE(
                normalizeClassName(Throwable().stackTrace[1].className),
                normalizeMethodName(Throwable().stackTrace[1].methodName),
                message
            )
        }

        /**
         * User Action (explicit interaction by user)
         */
        @JvmStatic
        fun U(className: String?, methodName: String?, message: String?) {
            Timber.i(String.format(PATTERN_U, className, methodName, message))
            keep(Flavour.UI, className, methodName, message, R.drawable.ic_brush_outline_24dp)
        }

        fun u(message: String?) {
            U(
                normalizeClassName(Throwable().stackTrace[1].className),
                normalizeMethodName(Throwable().stackTrace[1].methodName),
                message
            )
        }

        /**
         * Only writes to Timber; DI messages never reach the history returned by queued.
         */
        @JvmStatic
        fun DI(className: String?, methodName: String?, message: String?) {
            Timber.d(String.format(PATTERN_DI, className, methodName, message))
        }

        fun di(message: String?) {
            DI(
                normalizeClassName(Throwable().stackTrace[1].className),
                normalizeMethodName(Throwable().stackTrace[1].methodName),
                message
            )
        }

        @JvmStatic
        fun D(className: String?, methodName: String?, message: String?) {
            Timber.d(String.format(PATTERN_D, className, methodName, message))
            keep(Flavour.Debug, className, methodName, message, null)
        }

        fun d(message: String?) {
            D(
                normalizeClassName(Throwable().stackTrace[1].className),
                normalizeMethodName(Throwable().stackTrace[1].methodName),
                message
            )
        }

        @JvmStatic
        fun E(className: String?, methodName: String?, message: String?) {
            Timber.e(String.format(PATTERN_E, className, methodName, message))
            keep(Flavour.Error, className, methodName, message, null)
        }

        fun e(message: String?) {
            E(
                normalizeClassName(Throwable().stackTrace[1].className),
                normalizeMethodName(Throwable().stackTrace[1].methodName),
                message
            )
        }


        /**
         * The header appears only in the Timber line; the stored Record drops it and has null
         * class and method names.
         */
        @JvmStatic
        fun automation(header: String?, message: String?) {
            Timber.i(String.format(PATTERN_A, header, message))
            keep(Flavour.Automation, null, null, message, null)
        }
    }
}
