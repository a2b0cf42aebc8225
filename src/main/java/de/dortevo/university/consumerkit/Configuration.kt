package de.dortevo.university.consumerkit

import de.dortevo.university.consumerkit.consumer.Language
import de.dortevo.university.consumerkit.slide.game.bingo.BingoGameViewHolder
import de.dortevo.university.consumerkit.slide.game.fallingobjects.FallingObjectsViewHolder
import de.dortevo.university.consumerkit.slide.game.memory.MemoryGameViewHolder
import de.dortevo.university.consumerkit.slide.game.password.PasswordGameViewHolder
import de.dortevo.university.consumerkit.slide.game.windows.WindowsGameViewHolder
import de.dortevo.university.consumerkit.util.ConsumerLocale
import java.util.Locale

/*
    Singleton for all the universal constants/ values/ variables etc.
 */

object Configuration {

    /**
     * Full slide score. Answer.visited and Answer.success assign it.
     */
    const val maxScore: Double = 1.0

    // slide score for an answer which is not answerable (e.g. information clicked)
    const val noScore: Double = 0.0

    // slide weight for std slides
    const val maxWeight: Double = 1.0

    const val threeDots = "..."
    /**
     * The doubled backslash puts a single literal backslash into the marker text.
     */
    const val noBubble = "%NO\\_BUBBLE%"

    // default quiz time in seconds
    const val defaultQuizTime: Int = 60

    // default time for falling objects game in seconds
    const val defaultFallingObjectTime: Int = 10

    var language: Language = Language("english")
        set(value) {
            // The locale is updated before the field is stored, so locale always follows a
            // language change. Assigning locale directly leaves language untouched.
            locale = ConsumerLocale.getLocaleForLanguage(value)
            field = value
        }

    /**
     * Must stay declared after language, because object properties initialize in order and
     * language is read here.
     */
    var locale: Locale = ConsumerLocale.getLocaleForLanguage(language)

    // delay between audio file and slide change when slide has no audio file
    const val noAudioDelay = 1500L

    // additional delay between chat audio file and slide change
    const val chatAudioDelay = 400L

    // additional delay between speech bubble audio file and slide change,
    // when a feedback is played in a different audio channel
    const val feedbackAudioDelay = 1000L

    // old global audio delay
    const val oldAudioDelayMillis = 1000L

    // number of retries for feedback sounds (for all other slides)
    const val slideNrOfRetries = 1

    // start delay of audio in groups, which avoids simultaneous sounds
    const val audioGroupStartDelay = 800L

    // set for slides which should not be instant repeat
    val noRepeatAudioSlides = setOf<Class<*>>(
        BingoGameViewHolder::class.java,
        FallingObjectsViewHolder::class.java,
        MemoryGameViewHolder::class.java,
        PasswordGameViewHolder::class.java,
        WindowsGameViewHolder::class.java)

    const val answerSeparator = "|"
}
