/*
 * Static helpers around Android framework calls. Each builder method returns a new media builder
 * made from its arguments, and each setter writes one field of the given BitmapFactory.Options in
 * place. The object keeps no state, so the calls can come in any order.
 */
package coil3.size

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.media.AudioFocusRequest
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.TrackChangeEvent

public object ScaleDrawableExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun newAudioFocusRequestBuilder(usage: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(usage)
    }

    @JvmStatic
    public fun copyAudioFocusRequestBuilder(request: AudioFocusRequest): AudioFocusRequest.Builder {
        // The builder starts from the settings of the given request.
        return AudioFocusRequest.Builder(request)
    }

    @JvmStatic
    public fun newPlaybackErrorEventBuilder(): PlaybackErrorEvent.Builder {
        return PlaybackErrorEvent.Builder()
    }

    @JvmStatic
    public fun newTrackChangeEventBuilder(type: Int): TrackChangeEvent.Builder {
        return TrackChangeEvent.Builder(type)
    }

    // Intentionally empty.
    @JvmStatic
    public fun noOp() {
    }

    @JvmStatic
    public fun setOutConfig(options: BitmapFactory.Options, config: Bitmap.Config?) {
        // The caller's options object is changed directly, and a null config is stored as given.
        options.outConfig = config
    }

    @JvmStatic
    public fun setInPreferredColorSpace(options: BitmapFactory.Options, colorSpace: ColorSpace?) {
        // The decoder reads this field, so it must be set before decoding.
        options.inPreferredColorSpace = colorSpace
    }

    @JvmStatic
    public fun setOutColorSpace(options: BitmapFactory.Options, colorSpace: ColorSpace?) {
        options.outColorSpace = colorSpace
    }
}
