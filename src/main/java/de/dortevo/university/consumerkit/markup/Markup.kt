/*
 * One cached Markwon renderer is set up for markdown, tables, soft breaks and HTML, with custom
 * tag handlers, theme settings and a brand color for level 1 headings. Alongside it are stateless
 * helpers that parse inline style strings into maps and read colors, raw values and integer sizes
 * from them. normalizeText prepares raw text before it reaches the renderer. The renderer is built
 * on the first getMarkwonInstance call and reused until release. Its theme and heading color code
 * use the context from that first call. The color, property and dimen helpers each accept either a
 * raw style string or an already parsed map.
 */
package de.dortevo.university.consumerkit.markup

import android.content.Context
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan

import androidx.core.content.ContextCompat

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.util.Color
import de.dortevo.university.consumerkit.markup.plugin.HtmlTagAlign
import de.dortevo.university.consumerkit.markup.plugin.HtmlTagSpan
import de.dortevo.university.consumerkit.markup.plugin.HtmlTagStrong

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.MarkwonPlugin
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.RenderProps
import io.noties.markwon.SoftBreakAddsNewLinePlugin
import io.noties.markwon.core.CoreProps
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.html.HtmlPlugin

import java.lang.ref.WeakReference

import org.commonmark.node.Heading

internal object Markup {

    const val STYLE = "style"
    const val STYLE_COLOR = "color"
    const val STYLE_BACKGROUND_COLOR = "background-color"
    const val STYLE_BACKGROUND = "background"
    const val STYLE_FONT_SIZE = "font-size"

    /**
     * Fraction of the text length used as the number of spaces in the blank span appended to table
     * text. For example, 200 characters give 10 spaces, and fewer than 20 characters give none.
     */
    private const val MULTIPLIER_FOR_TABLE_STYLES_CRASH = 0.05F

    private var markwonInstance: Markwon? = null

    /**
     * This is replaced on every getMarkwonInstance call, but the built renderer keeps using the
     * context it captured when it was created.
     */
    private var contextInstance: WeakReference<Context>? = null

    /**
     * Matches any tag whose text contains "br", so both "<br>" and "<br/>" match.
     */
    private val htmlBreaks = "<[^>]*br[^>]*>".toRegex() // Html might contain a break element
    private val fontSizeValue = "[^0-9]*([0-9]+)[^0-9]*".toRegex() // Selects number of font size with unit.

    /**
     * Normalizes markup text for markdown rendering.
     */
    fun normalizeText(text: String): String {
        // Any pipe character counts, even outside a table. Example: "a<br>b" becomes
        // "a<span></span>\nb", with no suffix because there is no pipe.
        val hasTable = text.contains("|")

        // Each html <br> is replaced by an empty span followed by a new line.
        // Text containing a table gets trailing new lines and a blank span sized by the text length.
        return "${text.replace(htmlBreaks, "<span></span>\n")}${if (hasTable) "\n\n<span>${" ".repeat((text.length * MULTIPLIER_FOR_TABLE_STYLES_CRASH).toInt())}</span>" else ""}"
    }

    /**
     * The builder runs only while no instance is cached, so a later call with a different context
     * still gets the renderer built with the first one.
     */
    fun getMarkwonInstance(context: Context): Markwon {
        contextInstance = WeakReference(context)

        if (markwonInstance == null) {
            markwonInstance = Markwon.builder(context).apply {
                usePlugin(SoftBreakAddsNewLinePlugin.create())
                // Zero border width, zero padding and white backgrounds for every row make tables
                // render without a visible grid.
                usePlugin(TablePlugin.create { builder ->
                    builder.tableBorderColor(android.graphics.Color.WHITE)
                        .tableBorderWidth(0)
                        .tableCellPadding(0)
                        .tableHeaderRowBackgroundColor(android.graphics.Color.WHITE)
                        .tableEvenRowBackgroundColor(android.graphics.Color.WHITE)
                        .tableOddRowBackgroundColor(android.graphics.Color.WHITE)
                })
                usePlugin(HtmlPlugin.create())
                usePlugin(object : AbstractMarkwonPlugin() {
                    override fun configure(registry: MarkwonPlugin.Registry) {
                        super.configure(registry)

                        // require fails if HtmlPlugin is not registered, which is why it is added
                        // above before this plugin.
                        registry.require(HtmlPlugin::class.java) { htmlPlugin ->
                            htmlPlugin.addHandler(HtmlTagAlign())
                            htmlPlugin.addHandler(HtmlTagSpan())
                            htmlPlugin.addHandler(HtmlTagStrong())
                        }
                    }

                    override fun configureTheme(builder: MarkwonTheme.Builder) {
                        super.configureTheme(builder)

                        builder.codeTextColor(ContextCompat.getColor(context, R.color.consumer_kit_primary_color_30))
                        builder.codeBackgroundColor(ContextCompat.getColor(context, R.color.consumer_kit_white))
                        builder.headingBreakHeight(0) // Removes underline from H1 and H2
                        builder.headingTypeface(Typeface.DEFAULT) // Removes bold from H1
                        // One multiplier per heading level, from H1 to H6 in order.
                        builder.headingTextSizeMultipliers(floatArrayOf(2.0F, 1.5F, 1.333F, 1.167f, 0.833f, 0.75f))
                    }

                    override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
                        super.configureSpansFactory(builder)

                        // The existing heading factory is fetched before it is replaced, so the
                        // new factory can still return the default heading spans.
                        val factory = builder.requireFactory(Heading::class.java)

                        builder.setFactory(Heading::class.java) { configuration: MarkwonConfiguration, props: RenderProps ->
                            val color = when (CoreProps.HEADING_LEVEL.require(props)) {
                                // Heading level 1 gets the brand color
                                1 -> ContextCompat.getColor(
                                    context,
                                    R.color.consumer_kit_primary_color_30
                                )
                                else -> 0
                            }

                            val spans = factory.getSpans(configuration, props)
                            // For level 1 the color span is added after the default spans; the
                            // value 0 marks other levels, which get only the default spans.
                            if (color != 0) arrayOf(spans!!, ForegroundColorSpan(color)) else arrayOf(
                                spans!!
                            )
                        }
                    }
                })
            }.build()
        }

        return markwonInstance!!
    }

    /**
     * The next getMarkwonInstance call rebuilds the renderer with the new context.
     */
    fun release() {
        markwonInstance = null
        contextInstance?.clear()
    }

    /**
     * Example: "color: red; font-size: 12px" gives color=red and font-size=12px. Entries without
     * exactly one colon, such as "a:b:c", are skipped, and a later duplicate key overwrites an
     * earlier one. Null or empty input gives an empty map.
     */
    fun style(toParse: String?): Map<String, String> {
        val style = HashMap<String, String>()
        if (!toParse.isNullOrEmpty()) {
            toParse.split(";").forEach {
                val keyValue = it.split(":")
                if (keyValue.size == 2) {
                    style[keyValue[0].trim()] = keyValue[1].trim()
                }
            }
        }
        return style
    }

    fun color(styleToParse: String?, key: String, defaultColor: Int): Int {
        val style = style(styleToParse)
        return color(style, key, defaultColor)
    }

    /**
     * A missing key passes null to Color.parse together with the default color.
     */
    fun color(styleMap: Map<String, String>, key: String, defaultColor: Int): Int {
        return Color.parse(styleMap[key], defaultColor)
    }

    fun property(styleToParse: String?, key: String): String? {
        val style = style(styleToParse)
        return property(style, key)
    }

    fun property(styleMap: Map<String, String>, key: String): String? {
        return styleMap[key]
    }

    fun dimen(styleToParse: String?, key: String): Int {
        val style = style(styleToParse)
        return dimen(style, key)
    }

    /**
     * Example: "16px" is reduced to "16" and returns 16. A missing key, or a value with no digits,
     * returns 0.
     */
    fun dimen(styleMap: Map<String, String>, key: String): Int = property(styleMap, key)?.trim()?.replace(fontSizeValue, "$1")?.toIntOrNull() ?: 0
}
