/*
 * Renders strong and b tags bold, and adds a foreground colour when the style attribute holds one.
 */
package de.dortevo.university.consumerkit.markup.plugin

import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import de.dortevo.university.consumerkit.markup.Markup
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.html.HtmlTag
import io.noties.markwon.html.tag.SimpleTagHandler

/**
 * <strong>/<b>: bold, in the colour of its style attribute if it has one.
 */
class HtmlTagStrong : SimpleTagHandler() {

    override fun getSpans(configuration: MarkwonConfiguration, renderProps: RenderProps, tag: HtmlTag): Any {
        // 0 is the fallback and means no colour, so the tag is then only bold.
        val color = Markup.color(tag.attributes()[Markup.STYLE], Markup.STYLE_COLOR, 0)
        // Both spans cover the same text; the array lets the handler apply two spans at once.
        return if (color != 0) arrayOf(StyleSpan(Typeface.BOLD), ForegroundColorSpan(color))
        else StyleSpan(Typeface.BOLD)
    }

    override fun supportedTags(): Collection<String> = listOf("strong", "b")
}
