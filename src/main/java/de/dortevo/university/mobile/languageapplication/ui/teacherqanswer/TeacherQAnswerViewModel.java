/*
 * Declares a view model with no members beyond those inherited from BaseViewModel.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherqanswer;

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

public class TeacherQAnswerViewModel extends BaseViewModel {}
