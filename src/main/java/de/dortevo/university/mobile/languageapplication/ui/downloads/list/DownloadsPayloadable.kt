package de.dortevo.university.mobile.languageapplication.ui.downloads.list

/**
 * Marker interface for downloads list payloads
 */
interface DownloadsPayloadable
