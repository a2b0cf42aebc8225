/*
 * Thrown by SlideParseableFactory for a template that has no parser; the message carries the
 * template string.
 */
package de.dortevo.university.consumerkit.parser

class UndefinedSlideParserException(template: String) : IllegalStateException(
    "Undefined parser for template $template",
)
