/*
 * Case-sensitive exact-match tests on a state string, one expected value each; for example "Ready"
 * or "ready " gives false from isReady.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

/**
 * Tests on the values of MainViewModel.state.
 */
internal fun String.isLoading() = this == "loading"

internal fun String.isReady() = this == "ready"

internal fun String.isError() = this == "error"

internal fun String.isRedirect() = this == "redirect"

/**
 * isRedirect is false for "cleanRedirect"; the two are separate states.
 */
internal fun String.isCleanRedirect() = this == "cleanRedirect"

internal fun String.isNavigate() = this == "navigate"

internal fun String.isNavigateWithResult() = this == "navigateWithResult"

internal fun String.isExternal() = this == "externalLink"
