/*
 * Draws a saved EchoCard onto a 1080-pixel-wide bitmap and can pass it to other apps as a PNG.
 * render picks a palette for the Scheme and lays out the question and the punctuation-broken
 * interpretation with StaticLayout to learn the total height. It then sizes the bitmap and paints
 * the background, shadow, gradient card, rim and text from top to bottom. While drawing, the
 * running y offset must advance by the same amounts used in the height sum, or text would spill
 * past the card.
 */
package com.xt.echoo.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat

import com.xt.echoo.R
import com.xt.echoo.data.EchoCard

import java.io.File
import java.io.FileOutputStream

// Render a share image from a saved EchoCard.
// 1080×auto px PNG. Two palettes — Light and Dark. Pure Canvas, no Compose.
object ShareImageRenderer {

    enum class Scheme { Light, Dark }

    /**
     * Colours are packed ARGB ints; cardHigh and cardLow are the ends of the card's diagonal
     * gradient, and rim and soft are the ends of the border gradient.
     */
    private data class Palette(
        val bg: Int,
        val cardHigh: Int,
        val cardLow: Int,
        val warm: Int,
        val ink: Int,
        val fade: Int,
        val soft: Int,
        val rim: Int,
        val shadow: Int,
    )

    // ─── Dimensions ───
    private const val WIDTH = 1080

    /**
     * All sizes are in bitmap pixels; OUTER_PAD is the margin between the bitmap edge and the
     * card, and the rest are spacing inside the card.
     */
    private const val OUTER_PAD = 60
    private const val CARD_PADDING_HORIZONTAL = 84
    private const val CARD_PADDING_TOP = 108
    private const val CARD_PADDING_BOTTOM = 84
    private const val GAP_CAT_Q = 42
    private const val GAP_Q_BODY = 72
    private const val GAP_BODY_FOOTER = 84
    private const val FOOTER_LINE_GAP = 9

    private fun paletteFor(scheme: Scheme): Palette = when (scheme) {
        Scheme.Light -> Palette(
            bg = 0xFFF7F2EB.toInt(),         // outer
            cardHigh = 0xFFFFFFFC.toInt(),   // card top-left
            cardLow = 0xFFEDE0D4.toInt(),    // card bottom-right
            warm = 0xFFDB8F7B.toInt(),
            ink = 0xFF403833.toInt(),
            fade = 0xFF9E8F85.toInt(),
            soft = 0xFFF0D1C2.toInt(),
            rim = 0xF2FFFFFF.toInt(),
            shadow = 0x33945C50,
        )
        // The Dark rim alpha is 0x4D (about 30%) against Light's 0xF2, so the border's bright end
        // is much fainter here.
        Scheme.Dark -> Palette(
            bg = 0xFF14110F.toInt(),
            cardHigh = 0xFF38302B.toInt(),
            cardLow = 0xFF171413.toInt(),
            warm = 0xFFE69980.toInt(),
            ink = 0xFFEAE0D9.toInt(),
            fade = 0xFFA69487.toInt(),
            soft = 0xFF59423A.toInt(),
            rim = 0x4DFFFFFF,
            shadow = 0x33000000,
        )
    }

    fun render(context: Context, card: EchoCard, scheme: Scheme): Bitmap {
        val p = paletteFor(scheme)
        // Width available to text is 1080 − 2×60 − 2×84 = 792 px, which is the wrap width of both
        // StaticLayouts.
        val contentWidth = WIDTH - 2 * OUTER_PAD - 2 * CARD_PADDING_HORIZONTAL

        // Kai font from resources, falling back to the default typeface.
        val kai = ResourcesCompat.getFont(context, R.font.lxgwwenkai_regular)
            ?: Typeface.DEFAULT

        // Text paints
        val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = kai; textSize = 33f; color = p.fade; letterSpacing = 0.06f
        }
        val questionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = kai; textSize = 66f; color = p.warm
        }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = kai; textSize = 54f; color = p.ink
        }
        val closePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = kai; textSize = 33f; color = p.fade
        }
        val taglinePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // Keeps the RGB of fade and replaces its alpha with 0xC0, so the tagline is about 75%
            // opaque.
            typeface = kai; textSize = 27f; color = (p.fade and 0xFFFFFF) or 0xC0000000.toInt()
        }

        val category = card.category?.displayName ?: ""
        val question = card.question
        // Starts a new line after each Chinese punctuation mark, before StaticLayout applies its
        // own width-based wrapping.
        val body = poeticBreak(card.interpretation)
        val closingLabel = "～小回声"
        val tagline = "一个照见自己的 app"

        // Pre-layout each block so we know the final canvas height.
        val questionLayout = StaticLayout.Builder
            .obtain(question, 0, question.length, questionPaint, contentWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
        val bodyLayout = StaticLayout.Builder
            .obtain(body, 0, body.length, bodyPaint, contentWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(18f, 1f)
            .build()
        // A line's full height is bottom − top of the font metrics, where top is negative,
        // measured up from the baseline; with no category, both the label and its gap are left
        // out.
        val categoryH = if (category.isNotEmpty())
            (labelPaint.fontMetrics.let { it.bottom - it.top }).toInt() + GAP_CAT_Q else 0
        val questionH = questionLayout.height
        val bodyH = bodyLayout.height
        val footerH = (closePaint.fontMetrics.let { it.bottom - it.top } +
                       FOOTER_LINE_GAP +
                       taglinePaint.fontMetrics.let { it.bottom - it.top }).toInt()

        val cardContentH =
            categoryH + questionH + GAP_Q_BODY + bodyH + GAP_BODY_FOOTER + footerH
        // The card is never shorter than 1232 px, so the bitmap is at least 1352 px tall; any
        // extra height is left empty below the footer.
        val cardH = (cardContentH + CARD_PADDING_TOP + CARD_PADDING_BOTTOM)
            .coerceAtLeast(1232)
        val canvasH = cardH + 2 * OUTER_PAD

        val bitmap = Bitmap.createBitmap(WIDTH, canvasH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Outer bg
        canvas.drawColor(p.bg)

        // Card frame
        val cardRect = RectF(
            OUTER_PAD.toFloat(),
            OUTER_PAD.toFloat(),
            (WIDTH - OUTER_PAD).toFloat(),
            (canvasH - OUTER_PAD).toFloat(),
        )
        val cornerR = 54f

        // Drop shadow: simple faded rect drawn beneath
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = p.shadow }
        // The shadow extends 6 px past each side and is shifted down 18 px at the top and 36 px at
        // the bottom, staying inside the 60 px outer pad.
        val shadowRect = RectF(
            cardRect.left - 6, cardRect.top + 18,
            cardRect.right + 6, cardRect.bottom + 36,
        )
        // Drawn before the card fill so that the card covers everything except the offset edges.
        canvas.drawRoundRect(shadowRect, cornerR, cornerR, shadowPaint)

        // Card body — diagonal gradient
        val cardFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                cardRect.left, cardRect.top, cardRect.right, cardRect.bottom,
                p.cardHigh, p.cardLow, Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(cardRect, cornerR, cornerR, cardFill)

        // Card rim — top-bright → bottom-faint
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.4f
            // The gradient runs only vertically, with x held fixed, from rim at the top edge to
            // soft at the bottom; the rim is stroked after the fill so it sits on top.
            shader = LinearGradient(
                0f, cardRect.top, 0f, cardRect.bottom,
                p.rim, p.soft, Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(cardRect, cornerR, cornerR, rim)

        // Content — left aligned with CARD_PADDING_HORIZONTAL
        var y = cardRect.top + CARD_PADDING_TOP
        val x = cardRect.left + CARD_PADDING_HORIZONTAL

        if (category.isNotEmpty()) {
            // Subtracting the negative top puts the glyphs' top at y; the following advance equals
            // bottom − top + GAP_CAT_Q, which matches categoryH.
            val labelBaseline = y - labelPaint.fontMetrics.top
            canvas.drawText(category, x, labelBaseline, labelPaint)
            y = labelBaseline + (labelPaint.fontMetrics.bottom + GAP_CAT_Q)
        }

        canvas.save()
        // StaticLayout draws from the canvas origin, so translating positions it; restore undoes
        // the shift for the later drawText calls.
        canvas.translate(x, y)
        questionLayout.draw(canvas)
        canvas.restore()
        y += questionH + GAP_Q_BODY

        canvas.save()
        canvas.translate(x, y)
        bodyLayout.draw(canvas)
        canvas.restore()
        y += bodyH + GAP_BODY_FOOTER

        // Footer: right-aligned
        closePaint.textAlign = Paint.Align.RIGHT
        // With RIGHT alignment, the x passed to drawText is where the text ends, so both footer
        // lines end at rightEdge.
        taglinePaint.textAlign = Paint.Align.RIGHT
        val rightEdge = cardRect.right - CARD_PADDING_HORIZONTAL
        canvas.drawText(closingLabel, rightEdge, y - closePaint.fontMetrics.top, closePaint)
        // Advances by the same amount used for footerH, so the tagline lands where the height sum
        // reserved space for it.
        y += closePaint.fontMetrics.let { it.bottom - it.top } + FOOTER_LINE_GAP
        canvas.drawText(tagline, rightEdge, y - taglinePaint.fontMetrics.top, taglinePaint)

        return bitmap
    }

    fun shareViaIntent(context: Context, card: EchoCard, scheme: Scheme) {
        val bitmap = render(context, card, scheme)
        val outDir = File(context.cacheDir, "shared").apply { mkdirs() }
        // The file is named by card id, so sharing the same card again overwrites its earlier
        // file.
        val outFile = File(outDir, "echoo-${card.id}.png")
        FileOutputStream(outFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // cache "shared" folder; otherwise it throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outFile)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, null))
    }

    /**
     * For example, 你好，世界。 gains a newline after the comma, and trim removes the newline added
     * after the final full stop, along with any other leading or trailing whitespace.
     */
    private fun poeticBreak(text: String): String {
        val sb = StringBuilder()
        for (ch in text) {
            sb.append(ch)
            if ("，。！？；：、".contains(ch)) sb.append('\n')
        }
        return sb.toString().trim()
    }
}
