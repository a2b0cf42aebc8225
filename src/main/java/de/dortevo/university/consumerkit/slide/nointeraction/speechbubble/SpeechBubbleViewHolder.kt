/*
 * Shows a speech bubble slide. Binding fills in the sentence, hides it and autoplays the video
 * with no controls. When the video ends, the audio groups play and the sentence fades in. On
 * pause, the video is paused and the audio is released. On resume, the audio groups restart only
 * if they were playing when paused. On destroy, both players are released. Repeating the slide
 * replays only the audio groups.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.speechbubble

import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.PlayerView
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.answer.NotAnswerable
import de.dortevo.university.consumerkit.slide.RepeatSlide
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.removeAnimatorAndListeners
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.media.SlideVideoPlayer
import de.dortevo.university.consumerkit.util.media.SlideVideoPlayerImpl
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener

class SpeechBubbleViewHolder(
    parentLayout: ConstraintLayout,
    override val content: SpeechBubbleContent,
) : BaseViewHolder<SpeechBubbleContent, NotAnswerable>, RepeatSlide {

    private val context = parentLayout.context

    /**
     * Both players are lazy, so each is built on its first access.
     */
    private val videoPlayer: SlideVideoPlayer by lazy {
        SlideVideoPlayerImpl(context)
    }

    private val audioPlayer: SlideAudioPlayerImpl by lazy {
        SlideAudioPlayerImpl(context)
    }

    private val playerView: PlayerView
    private val sentenceTextView: TextView
    private val textScrollView: ScrollView

    /**
     * True when a pause stopped the audio groups, so resume plays them again.
     */
    private var isAudioStoppedByPause = false

    init {
        ConstraintLayout.inflate(
            parentLayout.context,
            R.layout.consumer_kit_speech_bubble,
            parentLayout
        )
        // These lookups must follow the inflate call, because the ids exist in the parent only
        // after the layout is added.
        playerView = parentLayout.findViewById(R.id.singleVideo)
        sentenceTextView = parentLayout.findViewById(R.id.sentenceTextView)
        textScrollView = parentLayout.findViewById(R.id.textScrollView)
    }

    /**
     * The slide takes no input, so its answer is always empty for this slide id.
     */
    override fun getAnswer(): Answer<NotAnswerable> = Answer.empty(content.slideId)

    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {

            override fun onSlideResume() {
                super.onSlideResume()
                // The audio is rebuilt from the audio groups rather than resumed, because the
                // pause released the player.
                if (isAudioStoppedByPause) {
                    isAudioStoppedByPause = false
                    audioPlayer.setAudioGroups(content.audioGroups).play()
                }
            }

            override fun onSlidePause() {
                videoPlayer.pause()
                // This is captured before release, so it reflects whether audio was actually
                // playing at the moment of pausing.
                isAudioStoppedByPause = audioPlayer.isGroupAudioLoaded() && audioPlayer.isPlaying()
                audioPlayer.release()
                // Makes the sentence fully visible, so after a pause it no longer depends on the
                // fade that the video's end would start.
                textScrollView.alpha = 1f
            }

            override fun onDestroy() {
                // Clears the sentence fade animation before the players are released.
                textScrollView.removeAnimatorAndListeners()
                videoPlayer.release()
                audioPlayer.release()
            }
        }
    }

    /**
     * Only the audio replays; the video and the sentence visibility are left as they are.
     */
    override fun onRepeat() {
        audioPlayer.setAudioGroups(content.audioGroups).play()
    }

    override fun isContentValidationBroken(): Boolean {
        return SpeechBubbleContentValidator(content).isValidationBroken()
    }

    override fun bindSlide() {
        Text.setText(content.sentence, sentenceTextView)
        Text.fixTextHeight(sentenceTextView)
        // The sentence stays hidden until the video ends and showSentenceAnimation fades it in.
        textScrollView.alpha = 0f
        videoPlayer.with(playerView, content.video)
        playerView.useController = false
        // Posted so that playback starts after binding has returned and the view has been set up.
        playerView.post {
            videoPlayer.play()
        }
        // Once the video has finished, play the audio and fade in the sentence
        videoPlayer.setListener(object : SlideVideoPlayer.PlayerListener {
            override fun onStateEnded() {
                audioPlayer.setAudioGroups(content.audioGroups).play()
                showSentenceAnimation()
            }
        })
    }

    private fun showSentenceAnimation() {
        // The fade duration comes from an integer resource, read as a long for the animator.
        val animationTime = getIntegerLong(context, R.integer.consumer_kit_show_animation_long)
        textScrollView.animate().alpha(1f).setDuration(animationTime).start()
    }
}
