/*
 * Declares a callback for reporting errors or messages, with numeric error codes.
 */
package de.dortevo.university.consumerkit

interface ErrorListener {

  fun onError(reason: String, code: Int = DEFAULT_ERROR)
  fun onMessage(message: String)
}

const val DEFAULT_ERROR = 0
const val TIMER_ERROR = 1
const val SLIDE_DATA_NOT_VALID = 2
