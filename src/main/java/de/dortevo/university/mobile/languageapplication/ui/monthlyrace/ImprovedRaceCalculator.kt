package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import android.graphics.Bitmap
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyCalculatedScore
import de.dortevo.university.mobile.languageapplication.data.entity.User

/**
 * It calculates the monthly race order based on game play scores
 */
class ImprovedRaceCalculator {

    /**
     * Seven icons, one per race position; index 4 holds the dolphin. calculate swaps entries in
     * its own copy of this list, so every call starts from this order.
     */
    private val iconList by lazy {
        mutableListOf(
            R.drawable.ic_lizard_cool,
            R.drawable.ic_camel_cool,
            R.drawable.ic_chicken_cool,
            R.drawable.ic_bird_cool,
            R.drawable.ic_dolphin,
            R.drawable.ic_elephant_cool,
            R.drawable.ic_fox_cool
        )
    }

    /**
     * Builds the seven racers of the race animation from the scoring data, ordered by score.
     *
     * Each position gets the animal icon of [iconList] at the same index. The record of the
     * current user gets the [R.drawable.ic_dolphin] icon: the dolphin at index 4 is swapped
     * with the icon at the user's own index. Positions without a record get an empty racer.
     *
     * @param user: to verify is the current user in order to set its icon as [userAvatar]
     * @param monthlyCalculatedScore calculated totals of a month that the List<RaceScore>
     * is built from
     *
     * @return List<RaceScore> with one entry per race position
     */
    fun calculate(
        user: User,
        userAvatar: Bitmap?,
        monthlyCalculatedScore: MonthlyCalculatedScore
    ): List<RaceScore> {
        val iconList = iconList.toMutableList()

        // Always ends up with exactly seven entries, filled by the loop below.
        val userRacers = mutableListOf<RaceScore>()

        // Its ordered now higher or same to lower
        monthlyCalculatedScore.records.sortByDescending {
            // sortByDescending reorders the records list itself and is stable, so equal scores
            // keep their incoming order.
            it.score
        }

        // Give the current user's position the dolphin icon,
        // the icon of that position moves to index 4
        monthlyCalculatedScore.records.forEachIndexed { index, record ->
            if (record.username.isSameUsername(user.username) &&
                index != 4 &&
                index < iconList.size
            ) {
                // Only a user within the first seven positions is swapped; at index 4 the dolphin
                // is already there. Example: user at index 1, camel moves to 4 and dolphin to 1.
                iconList[4] = iconList[index]
                iconList[index] = R.drawable.ic_dolphin
            }
        }

        // Records past the seventh get no racer; with fewer than seven records the remaining
        // positions become empty racers.
        for (i in 0..6) {

            if (i < monthlyCalculatedScore.records.size) {

                val record = monthlyCalculatedScore.records[i]
                val icon = iconList[i]

                // If the record belongs to the user, use his/her profile photo,
                // otherwise only the icon positioned in the animation is shown
                val profileIcon: Bitmap? = if (record.username.isSameUsername(user.username)) {
                    userAvatar
                } else {
                    null
                }

                userRacers.add(
                    RaceScore(
                        icon,
                        profileIcon,
                        record.username,
                        record.score,
                        record.username.isSameUsername(user.username)
                    )
                )
            } else {
                // An empty racer still carries the icon of its position.
                userRacers.add(RaceScore.empty(iconList[i]))
            }
        }

        return userRacers
    }

    /**
     * Verification method to compare backend user username and User object
     */
    private fun String.isSameUsername(
        usernameUserObj: String
    ): Boolean {
        // Lowercasing makes the match case-insensitive, e.g. "ABC" matches "abc". The profile
        // photo check in calculate uses the same match.
        return this.lowercase() == usernameUserObj.lowercase()
    }
}
