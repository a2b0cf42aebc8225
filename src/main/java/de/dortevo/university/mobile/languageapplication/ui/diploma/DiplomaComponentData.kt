/*
 * Holds the localized diploma texts for one rendering; partners default to PartnerInformation.all
 * unless the caller passes another list.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma

data class DiplomaComponentData(
        val diplomaHeader: String,
        val diplomaIntro: String,
        val studentName: String,
        val diplomaPassed: String,
        val diplomaTitle: String,
        val diplomaDetails: String,
        val diplomaTeacher: String,
        val partners: List<PartnerInformation> = PartnerInformation.all)
