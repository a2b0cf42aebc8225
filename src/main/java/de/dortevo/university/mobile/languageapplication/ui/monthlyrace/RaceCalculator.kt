/*
 * Ranks a month's records by score and maps them onto seven race slots, each with its own icon.
 * The records are sorted in place, which changes monthlyScore.records. The current user's slot
 * then takes the dolphin icon by swapping. Slots without a record become empty entries that carry
 * only their icon.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import android.graphics.Bitmap
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyScore
import de.dortevo.university.mobile.languageapplication.data.entity.User

class RaceCalculator {

    /**
     * calculate mutates this list, so icon swaps carry over into later calls on the same instance.
     */
    private val iconList: MutableList<Int> by lazy {
        mutableListOf(
            R.drawable.ic_lizard_cool,
            R.drawable.ic_bird_cool,
            R.drawable.ic_chicken_cool,
            R.drawable.ic_camel_cool,
            R.drawable.ic_dolphin,
            R.drawable.ic_elephant_cool,
            R.drawable.ic_fox_cool
        )
    }

    fun calculate(user: User, userAvatar: Bitmap?, monthlyScore: MonthlyScore): List<RaceScore> {
        val raceScoreList = ArrayList<RaceScore>()

        // sort by score, highest first
        monthlyScore.records.sortByDescending { it.score }

        // the current user always gets the dolphin icon
        monthlyScore.records.forEachIndexed { index, record ->
            val dolphinIndex = iconList.indexOf(R.drawable.ic_dolphin)
            // A user ranked eighth or lower gets no swap.
            if (record.userId == user.userId && index < iconList.size && index != dolphinIndex) {
                // For example, a user at index 1 moves the bird to the dolphin's slot (slot 4 at
                // first) and gets the dolphin in slot 1.
                iconList[dolphinIndex] = iconList[index]
                iconList[index] = R.drawable.ic_dolphin
            }
        }

        // There are always seven entries: with three records, slots 3 to 6 are empty, and records
        // past the seventh are dropped.
        repeat(7) { i ->
            if (i < monthlyScore.records.size) {
                val record = monthlyScore.records[i]
                // The name falls back to the user id when offline information is missing.
                raceScoreList.add(
                    RaceScore(
                        iconList[i],
                        if (record.userId == user.userId) userAvatar else null,
                        record.userOfflineInformation.let { if (it == null) record.userId else it.username },
                        record.score,
                        record.userId == user.userId
                    )
                )
            } else {
                raceScoreList.add(RaceScore.empty(iconList[i]))
            }
        }

        return raceScoreList
    }

}
