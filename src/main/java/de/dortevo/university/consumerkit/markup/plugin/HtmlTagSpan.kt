/*
 * Turns a span tag's inline style into text colour, background and size spans. Only the properties
 * found give a span, and no property gives null.
 */
package de.dortevo.university.consumerkit.markup.plugin

import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import de.dortevo.university.consumerkit.markup.Markup
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.html.HtmlTag
import io.noties.markwon.html.tag.SimpleTagHandler

/**
 * <span style="color: …; background-color: …; font-size: …px">: text colour, background and size
 * (in dp).
 */
class HtmlTagSpan : SimpleTagHandler() {

    override fun getSpans(configuration: MarkwonConfiguration, renderProps: RenderProps, tag: HtmlTag): Any? {
        // The style string is parsed once and reused for every property read below.
        val style = Markup.style(tag.attributes()[Markup.STYLE])
        // Spans are collected in the order foreground, background, size. background-color is tried
        // before the background shorthand.
        val spans = mutableListOf<Any>()
        // 0 is the fallback passed to Markup.color and counts as no colour, so no span is added.
        Markup.color(style, Markup.STYLE_COLOR, 0).takeIf { it != 0 }?.let { spans.add(ForegroundColorSpan(it)) }
        (Markup.color(style, Markup.STYLE_BACKGROUND_COLOR, 0).takeIf { it != 0 }
            ?: Markup.color(style, Markup.STYLE_BACKGROUND, 0).takeIf { it != 0 })
            ?.let { spans.add(BackgroundColorSpan(it)) }
        // true makes AbsoluteSizeSpan read the size as dp. A size of 0 or less adds nothing.
        Markup.dimen(style, Markup.STYLE_FONT_SIZE).takeIf { it > 0 }?.let { spans.add(AbsoluteSizeSpan(it, true)) }
        // Returning null makes Markwon skip the tag. Several spans go back as one array.
        return if (spans.isEmpty()) null else spans.toTypedArray()
    }

    override fun supportedTags(): Collection<String> = listOf("span")
}
