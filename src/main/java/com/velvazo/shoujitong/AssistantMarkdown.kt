/*
 * Renders assistant replies written in a Markdown subset as Compose UI. parseBlocks normalizes the
 * raw text, splits it on ``` fences and turns each other line into MdBlock values;
 * AssistantMarkdownBody draws those blocks in order, and inlineMarkdown styles bold, italic,
 * inline code and links inside text. Parsing works line by line: each paragraph is one source
 * line, and a blank line ends any open list. Table blocks go to MarkdownTable, which scrolls
 * sideways.
 */
package com.velvazo.shoujitong

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * CRLF becomes LF so the later split on "\n" leaves no trailing '\r'. "|||" becomes a line break,
 * and a line holding only "||" and whitespace becomes a blank line, which ends any list in
 * parseBlocks.
 */
private fun normalizeSource(src: String): String {
  var s = src.replace("\r\n", "\n").replace("|||", "\n")
  s = Regex("(^|\\n)\\s*\\|\\|\\s*(?=\\n|$)").replace(s, "$1\n")
  return s.trim()
}

/**
 * Strips at most one pipe at each end, then splits on every remaining pipe, so "| a | b |" gives
 * [a, b].
 */
private fun splitTableCells(line: String): List<String> {
  var t = line.trim()
  if (t.startsWith("|")) t = t.drop(1)
  if (t.endsWith("|")) t = t.dropLast(1)
  return t.split("|").map { it.trim() }
}

/**
 * Every cell needs three or more dashes, each optionally colon-wrapped, and there must be at least
 * two cells. "|---|:---:|" passes, "|--|---|" fails, and "| --- |" has one cell and fails.
 */
private fun isTableSeparator(line: String): Boolean {
  val cells = splitTableCells(line)
  if (cells.size < 2) return false
  return cells.all { Regex("^:?-{3,}:?$").matches(it) }
}

private fun isTableRow(line: String): Boolean {
  val t = line.trim()
  if (!t.contains("|") || isTableSeparator(t)) return false
  // Needs a pipe with text on both sides after an optional edge pipe. "| a | b |" matches but the
  // one-column "| a |" does not.
  return Regex("^\\|?.+\\|.+\\|?$").matches(t)
}

private fun parseBlocks(src: String): List<MdBlock> {
  if (src.isBlank()) return emptyList()
  val blocks = ArrayList<MdBlock>()
  // An unmatched trailing ``` still leaves an odd segment, so everything after it renders as code.
  val segments = normalizeSource(src).split("```")
  segments.forEachIndexed { i, segment ->
    // Odd segments lie inside ``` fences; a leading language tag is dropped.
    if (i % 2 == 1) {
      // Removes a first line made of a single word such as "kotlin". trimEnd clears only the end,
      // so a body with no tag keeps its leading newline.
      val body = Regex("^\\w[-\\w]*\\n").replace(segment, "").trimEnd()
      if (body.isNotEmpty()) blocks.add(MdBlock.Code(body))
    } else {
      val lines = segment.split("\n")
      var bulletBuf: MutableList<String>? = null
      var numberBuf: MutableList<String>? = null

      // At most one buffer is non-null at a time, because bullet and number lines flush the other
      // kind first. toList copies the items, so nulling a buffer cannot change a block already
      // emitted.
      fun flushLists() {
        bulletBuf?.let {
          if (it.isNotEmpty()) blocks.add(MdBlock.Bullets(it.toList()))
          bulletBuf = null
        }
        numberBuf?.let {
          if (it.isNotEmpty()) blocks.add(MdBlock.Numbers(it.toList()))
          numberBuf = null
        }
      }

      var idx = 0
      while (idx < lines.size) {
        val line = lines[idx].trimEnd()
        val trimmed = line.trim()
        // A table starts only where a row line is directly followed by a separator line. Body rows
        // run until the first line that is not a row, such as a blank line.
        if (isTableRow(trimmed) && idx + 1 < lines.size && isTableSeparator(lines[idx + 1].trim())) {
          flushLists()
          val headers = splitTableCells(trimmed)
          val rows = ArrayList<List<String>>()
          idx += 2
          while (idx < lines.size && isTableRow(lines[idx].trim())) {
            rows.add(splitTableCells(lines[idx].trim()))
            idx++
          }
          // Rows keep their own cell counts. MarkdownTable pads or cuts them to the header width.
          blocks.add(MdBlock.Table(headers, rows))
          continue
        }
        // A separator with no header row above it also becomes a rule.
        if (Regex("^(-{3,}|\\*{3,}|_{3,})\\s*$").matches(trimmed) || isTableSeparator(trimmed)) {
          flushLists()
          blocks.add(MdBlock.Rule)
          idx++
          continue
        }
        // Drops pipe-only leftovers such as "| |" or "|:-|", which are neither rows nor
        // separators.
        if (Regex("^\\|[\\s|:-]*\\|$").matches(trimmed) || trimmed == "|") {
          flushLists()
          idx++
          continue
        }
        // Only one to four hashes count, so "##### x" stays a paragraph.
        val heading = Regex("^(#{1,4})\\s+(.+)$").find(trimmed)
        if (heading != null) {
          flushLists()
          blocks.add(MdBlock.Heading(heading.groupValues[1].length, heading.groupValues[2]))
          idx++
          continue
        }
        val bullet = Regex("^[-*+]\\s+(.+)$").find(trimmed)
        if (bullet != null) {
          // A bullet after numbered items closes that list first, so a mixed run becomes separate
          // blocks.
          if (numberBuf != null) flushLists()
          (bulletBuf ?: ArrayList<String>().also { bulletBuf = it }).add(bullet.groupValues[1])
          idx++
          continue
        }
        val ordered = Regex("^\\d+\\.\\s+(.+)$").find(trimmed)
        if (ordered != null) {
          if (bulletBuf != null) flushLists()
          (numberBuf ?: ArrayList<String>().also { numberBuf = it }).add(ordered.groupValues[1])
          idx++
          continue
        }
        // A blank line ends the current list: "1. a", a blank line, then "2. b" gives two Numbers
        // blocks, and each is rendered starting from 1.
        if (trimmed.isEmpty()) {
          flushLists()
          idx++
          continue
        }
        flushLists()
        // Leading spaces are kept, since only the end was trimmed. Wrapped source lines are not
        // joined.
        blocks.add(MdBlock.Paragraph(line))
        idx++
      }
      flushLists()
    }
  }
  return blocks
}

/**
 * At each index it tries bold, then inline code, then single-* italic, then a link; if none
 * matches, it copies one character. A styled span's inner text is appended raw, so "**see `x`**"
 * shows the backticks in bold. "a **b** *c*" yields "a ", bold "b", " ", italic "c".
 */
private fun inlineMarkdown(text: String, baseColor: Color): AnnotatedString = buildAnnotatedString {
  var i = 0
  while (i < text.length) {
    when {
      text.startsWith("**", i) -> {
        val end = text.indexOf("**", i + 2)
        // end > i + 2 rejects an empty pair such as "****". With no closing pair, control falls
        // through to the checks below at the same index.
        if (end > i + 2) {
          withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = baseColor)) {
            append(text.substring(i + 2, end))
          }
          i = end + 2
          continue
        }
      }
      text.startsWith("__", i) -> {
        val end = text.indexOf("__", i + 2)
        if (end > i + 2) {
          withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = baseColor)) {
            append(text.substring(i + 2, end))
          }
          i = end + 2
          continue
        }
      }
    }
    when {
      text[i] == '`' -> {
        val end = text.indexOf('`', i + 1)
        if (end > i + 1) {
          withStyle(
            SpanStyle(
              fontFamily = FontFamily.Monospace,
              fontSize = 13.sp,
              color = Color(0xFFE2E8F0),
              background = CodeBg,
            ),
          ) {
            append(text.substring(i + 1, end))
          }
          i = end + 1
          continue
        }
      }
      // Skipped when another * follows, so a failed bold opener is not reread as italic. The
      // closing * must not be followed by *, so "*a**" stays literal.
      text[i] == '*' && text.getOrNull(i + 1) != '*' -> {
        val end = text.indexOf('*', i + 1)
        if (end > i + 1 && text.getOrNull(end + 1) != '*') {
          withStyle(SpanStyle(fontStyle = FontStyle.Italic, color = baseColor)) {
            append(text.substring(i + 1, end))
          }
          i = end + 1
          continue
        }
      }
    }
    // Links are only taken when they start exactly at the current position.
    val link = Regex("\\[([^\\]]+)]\\((https?://[^)\\s]+)\\)").find(text, i)
    if (link != null && link.range.first == i) {
      withStyle(SpanStyle(color = LinkC)) {
        append(link.groupValues[1])
      }
      i = link.range.last + 1
      continue
    }
    append(text[i])
    i++
  }
}

/**
 * Draws a tinted header row, a divider, then each body row with a fainter divider between rows.
 * Each row is its own Row, so cell widths follow their own content and are not shared across rows.
 */
@Composable
private fun MarkdownTable(headers: List<String>, rows: List<List<String>>, color: Color) {
  val scroll = rememberScrollState()
  val colCount = headers.size
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .horizontalScroll(scroll)
      .border(1.dp, TableBorder, RoundedCornerShape(10.dp))
      .background(Color(0xFF161A22), RoundedCornerShape(10.dp)),
  ) {
    Row(
      modifier = Modifier
        .background(TableHeadBg)
        .padding(horizontal = 10.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top,
    ) {
      headers.forEach { header ->
        Text(
          text = inlineMarkdown(header, color),
          color = color,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
          modifier = Modifier.padding(end = 8.dp),
        )
      }
    }
    HorizontalDivider(color = TableBorder, thickness = 1.dp)
    rows.forEachIndexed { rowIdx, row ->
      Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Each row shows exactly colCount cells: a two-cell row under three headers gets an empty
        // third cell, and a fourth cell is dropped.
        for (col in 0 until colCount) {
          val cell = row.getOrElse(col) { "" }
          Text(
            text = inlineMarkdown(cell, color),
            color = color,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(end = 8.dp),
          )
        }
      }
      if (rowIdx != rows.lastIndex) {
        HorizontalDivider(color = TableBorder.copy(alpha = 0.6f), thickness = 1.dp)
      }
    }
  }
}

/**
 * Parses on every call and stacks the blocks 8dp apart. Blank input still emits an empty Text in
 * body style.
 */
@Composable
fun AssistantMarkdownBody(text: String, color: Color = TextMain) {
  val blocks = parseBlocks(text)
  if (blocks.isEmpty()) {
    Text(text = "", color = color, fontSize = 15.sp, lineHeight = 22.sp)
    return
  }
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
    modifier = Modifier.fillMaxWidth(),
  ) {
    blocks.forEach { block ->
      when (block) {
        is MdBlock.Heading -> {
          // Levels 1 to 3 map to 19, 17 and 16sp, and level 4 gets the 15sp body size. Line height
          // adds 6, so level 2 gets 23sp.
          val size = when (block.level) {
            1 -> 19.sp
            2 -> 17.sp
            3 -> 16.sp
            else -> 15.sp
          }
          Text(
            text = inlineMarkdown(block.text, color),
            color = color,
            fontSize = size,
            fontWeight = FontWeight.SemiBold,
            lineHeight = (size.value + 6).sp,
          )
        }
        is MdBlock.Paragraph -> {
          Text(text = inlineMarkdown(block.text, color), color = color, fontSize = 15.sp, lineHeight = 22.sp)
        }
        is MdBlock.Code -> {
          // Code bodies skip inlineMarkdown, so asterisks and backticks inside them stay literal.
          Text(
            text = block.body,
            color = Color(0xFFC5CBD6),
            fontSize = 13.sp,
            lineHeight = 18.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
              .fillMaxWidth()
              .background(CodeBg, RoundedCornerShape(10.dp))
              .padding(horizontal = 12.dp, vertical = 10.dp),
          )
        }
        is MdBlock.Bullets -> {
          block.items.forEach { item ->
            Text(
              text = buildAnnotatedString {
                // Each item is its own Text, so a wrapped line starts under the bullet rather than
                // indented.
                append("• ")
                append(inlineMarkdown(item, color))
              },
              color = color,
              fontSize = 15.sp,
              lineHeight = 22.sp,
            )
          }
        }
        is MdBlock.Numbers -> {
          block.items.forEachIndexed { index, item ->
            Text(
              text = buildAnnotatedString {
                // Numbers come from position, not the source: "5. a" then "6. b" show as 1. and 2.
                append((index + 1).toString() + ". ")
                append(inlineMarkdown(item, color))
              },
              color = color,
              fontSize = 15.sp,
              lineHeight = 22.sp,
            )
          }
        }
        is MdBlock.Table -> MarkdownTable(block.headers, block.rows, color)
        MdBlock.Rule -> HorizontalDivider(color = MutedLine, thickness = 1.dp)
      }
    }
  }
}

/**
 * Shared by inline code spans and fenced code blocks.
 */
private val CodeBg = Color(0xFF252932)

private val LinkC = Color(0xFF9EB4FF)

private val MutedLine = Color(0xFF3A4150)

/**
 * Used for the outer table border and the dividers; body-row dividers draw it at 60% alpha.
 */
private val TableBorder = Color(0xFF2E3440)

private val TableHeadBg = Color(0xFF1F2430)
