package com.dortevo.university.statistic.core.dto

/**
 * How a slideshow is scored: quizzes (with or without time limit) count only right answers.
 */
enum class CalculationType {
    QUIZ, QUIZ_UNLIMITED, DEFAULT
}
