package video.pose.app.summary

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream

/**
 * Renders a day summary as a PDF on US-Letter pages with 0.75 inch margins and
 * a page-numbered footer. A heading is kept on the same page as the first line
 * of the block that follows it.
 */
object SummaryPdf {
    /** US-Letter portrait in points (1/72 inch). */
    const val PAGE_W = 612
    const val PAGE_H = 792

    /** 0.75 inch margins. */
    const val MARGIN = 54f
    /**
     * Body text stops 20pt above the bottom margin, at 718pt, which leaves a band for the footer.
     */
    const val BOTTOM = PAGE_H - MARGIN - 20f
    /**
     * In Kotlin this hex literal is a Long, so toInt keeps its ARGB bits with full alpha.
     */
    private const val GRAY = 0xFF555555.toInt()
    private const val LINE = 1.4f
    private const val INDENT = 14f

    /**
     * Pages are laid out before the document opens, so each footer can show the total page count.
     */
    fun write(out: OutputStream, content: DaySummaryContent, channelAndDate: String, sections: List<SummarySection>) {
        val pages = paginate(content, channelAndDate, sections)
        val doc = PdfDocument()
        try {
            val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 9f; color = GRAY; textAlign = Paint.Align.CENTER
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            }
            pages.forEachIndexed { i, placed ->
                val page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, i + 1).create())
                val c = page.canvas
                placed.forEach { draw(c, it) }
                // The footer baseline sits on the bottom margin line at 738pt, inside the 20pt
                // band below BOTTOM.
                c.drawText("pose.video  ·  ${i + 1}/${pages.size}", PAGE_W / 2f, PAGE_H - MARGIN, footerPaint)
                doc.finishPage(page)
            }
            doc.writeTo(out)
        } finally {
            // The document is closed even when writing fails, which releases its resources.
            doc.close()
        }
    }

    /** One laid-out text block. */
    private class Block(
        val layout: StaticLayout,
        val x: Float,
        val before: Float, // gap above, dropped at the top of a page
        val bullet: TextPaint? = null,
        /** A heading is never left stranded at a page's foot. */
        val heading: Boolean = false,
    )

    /**
     * Lays out the summary and splits it line by line into pages of placed lines.
     */
    internal fun paginate(content: DaySummaryContent, channelAndDate: String, sections: List<SummarySection>): List<List<Placed>> {
        /**
         * The content is 504pt wide: 612 minus two 54pt margins.
         */
        val contentW = PAGE_W - 2 * MARGIN
        val body = paginatePaint(12f)

        val blocks = buildList {
            add(Block(paginateLayout(content.title, paginatePaint(20f, bold = true), contentW), MARGIN, 0f))
            if (channelAndDate.isNotBlank()) {
                add(Block(paginateLayout(channelAndDate, paginatePaint(11f, color = GRAY), contentW), MARGIN, 6f))
            }
            if (content.overview.isNotBlank()) {
                add(Block(paginateLayout(content.overview, body, contentW), MARGIN, 14f))
            }
            sections.forEach { s ->
                add(Block(paginateLayout(s.name, paginatePaint(13f, bold = true), contentW), MARGIN, 14f, heading = true))
                s.lines.forEach { line ->
                    // Items are indented; the bullet is drawn in the indent.
                    add(Block(paginateLayout(line, body, contentW - INDENT), MARGIN + INDENT, 4f, body))
                }
            }
        }

        /**
         * Pagination starts with one empty page, so pages.last() always exists.
         */
        val pages = mutableListOf(mutableListOf<Placed>())
        var y = MARGIN
        blocks.forEachIndexed { bi, block ->
            var before = if (y == MARGIN) 0f else block.before
            for (i in 0 until block.layout.lineCount) {
                val h = (block.layout.getLineBottom(i) - block.layout.getLineTop(i)).toFloat()

                // A heading's first line must fit together with the gap and first
                // line of the block after it, so the heading moves with that line.
                val withFirst =
                    if (!block.heading || i != 0) 0f else {
                        val next = blocks.getOrNull(bi + 1)
                        // The next block's gap is counted even if it would be dropped at a page
                        // top, so the space reserved can be generous. A heading that ends the list
                        // reserves nothing extra.
                        if (next == null) 0f else (next.before + (next.layout.getLineBottom(0) - next.layout.getLineTop(0)))
                    }

                // An empty page is never broken again, so a line taller than the usable height is
                // placed anyway instead of leaving a blank page behind.
                if (y + before + h + withFirst > BOTTOM && y > MARGIN) {
                    pages.add(mutableListOf())
                    y = MARGIN
                    // No gap at the top of a page.
                    before = 0f
                }
                val hh = if (block.heading && i == 0) (block.layout.getLineBottom(0) - block.layout.getLineTop(0)).toFloat() else h
                val top = y + before
                // Only a block's first line gets the gap above it.
                before = 0f
                // Only an item's first line carries the bullet.
                pages.last().add(Placed(block.layout, i, block.x, top, if (i == 0) block.bullet else null))
                y = top + hh
            }
        }
        return pages
    }

    private fun paginatePaint(size: Float, bold: Boolean = false, color: Int = 0xFF000000.toInt()) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; this.color = color
            typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    /**
     * The width is truncated to whole points. Font padding is left out, so a line's height runs
     * from its top to its bottom with 1.4x spacing.
     */
    private fun paginateLayout(text: String, p: TextPaint, w: Float) =
        StaticLayout.Builder.obtain(text, 0, text.length, p, w.toInt())
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, LINE)
            .setIncludePad(false)
            .build()

    private fun draw(canvas: Canvas, p: Placed) {
        val top = p.layout.getLineTop(p.line)
        val h = p.layout.getLineBottom(p.line) - top
        canvas.save()
        // Draw only this line of the layout, moved to its placed position.
        canvas.translate(p.x, p.y - top)
        canvas.clipRect(0f, top.toFloat(), p.layout.width.toFloat(), (top + h).toFloat())
        p.layout.draw(canvas)
        canvas.restore()
        // The bullet shares the line's baseline and sits at the left edge of the indent.
        p.bullet?.let { canvas.drawText("•", p.x - INDENT, p.y + p.layout.getLineBaseline(p.line) - top, it) }
    }

    /**
     * y is the page position of the line's top, and bullet is set only on an item's first line.
     */
    class Placed(val layout: StaticLayout, val line: Int, val x: Float, val y: Float, val bullet: TextPaint?)
}
