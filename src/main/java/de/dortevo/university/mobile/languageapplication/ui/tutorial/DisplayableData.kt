/*
 * Marker type for items that the tutorial list can show as rows.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial

interface DisplayableData
