/*
 * Holds a single input identifier, a type that can fill InputError's generic inputId.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

enum class TestErrorInput {
    TEST_FIELD
}
