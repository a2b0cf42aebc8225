/*
 * Turns an HTML tag's alignment into one Markwon AlignmentSpan. A center tag always centres;
 * otherwise the align attribute or the style's text-align picks the Android layout alignment.
 */
package de.dortevo.university.consumerkit.markup.plugin

import android.text.Layout
import android.text.style.AlignmentSpan
import de.dortevo.university.consumerkit.markup.Markup
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.html.HtmlTag
import io.noties.markwon.html.tag.SimpleTagHandler

/**
 * <p>/<div> with align="…" or style="text-align: …" (left, center, right), and <center>.
 */
class HtmlTagAlign : SimpleTagHandler() {

    override fun getSpans(configuration: MarkwonConfiguration, renderProps: RenderProps, tag: HtmlTag): Any? {
        // The style's text-align is read only when the align attribute is absent.
        val align = if (tag.name() == "center") "center"
        else tag.attributes()["align"] ?: Markup.property(tag.attributes()[Markup.STYLE], "text-align")
        // ALIGN_NORMAL and ALIGN_OPPOSITE follow the paragraph's text direction, so left/start and
        // right/end each share one span. Any other or missing value returns null, and the tag gets
        // no span.
        val alignment = when (align?.trim()) {
            "center" -> Layout.Alignment.ALIGN_CENTER
            "right", "end" -> Layout.Alignment.ALIGN_OPPOSITE
            "left", "start" -> Layout.Alignment.ALIGN_NORMAL
            else -> return null
        }
        return AlignmentSpan.Standard(alignment)
    }

    override fun supportedTags(): Collection<String> = listOf("p", "div", "center")
}
