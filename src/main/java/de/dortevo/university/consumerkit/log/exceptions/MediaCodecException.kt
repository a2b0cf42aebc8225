/*
 * Exception type that ConsumerLog builds for the MEDIA_CODEC_ERROR code.
 */
package de.dortevo.university.consumerkit.log.exceptions

class MediaCodecException(reason: String) : IllegalStateException(reason)
