/*
 * Sealed set of Markdown block kinds: headings with a level, paragraphs, bullet and numbered
 * lists, code, tables with headers and rows, and rules.
 */
package com.velvazo.shoujitong

/** 一块 Markdown 内容。 */
internal sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
    data class Bullets(val items: List<String>) : MdBlock()
    data class Numbers(val items: List<String>) : MdBlock()
    data class Code(val body: String) : MdBlock()
    data class Table(val headers: List<String>, val rows: List<List<String>>) : MdBlock()
    data object Rule : MdBlock()
}
