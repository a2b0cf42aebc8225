package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.image

/**
 * The dialog slides share one chat list adapter.
 */
internal typealias ListAdapter = de.dortevo.university.consumerkit.slide.nointeraction.dialogonly.ListAdapter
