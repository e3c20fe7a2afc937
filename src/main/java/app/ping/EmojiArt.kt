/*
 * Draws emoji sequences in text as bitmap artwork from the app's assets. The first call loads a
 * JSON index into an item list and a character trie, which the matcher then walks for the longest
 * sequence at each position, so later matches never overlap. Matches become image spans sized from
 * the view's text size, either once for a TextView or after every edit in an EditText. Decoded
 * bitmaps are shared through a cache capped by byte size. The same matching decides whether text
 * is emoji only and lets backspace remove a whole sequence.
 */
package app.ping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.LruCache
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray

object EmojiArt {
    data class Item(val sequence: String, val key: String, val name: String, val group: String, val search: String, val alias: Boolean)
    data class Match(val start: Int, val end: Int, val item: Item)

    // Character trie over emoji sequences; a node carries the item whose sequence ends there.
    private class Node { var item: Item? = null; val children = HashMap<Char, Node>() }

    /**
     * Stays null until the first all() call, which fills it and the trie together.
     */
    private var entries: List<Item>? = null
    private val trie = Node()
    /**
     * The limit counts bytes, not entries, because sizeOf returns each bitmap's byte count, so
     * about 4 MiB of artwork stays cached.
     */
    private val bitmaps = object : LruCache<String, Bitmap>(4 * 1024 * 1024) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }

    @Synchronized
    fun all(ctx: Context): List<Item> {
        // Later calls return here, so the trie is built only once; @Synchronized keeps two threads
        // from building it twice.
        entries?.let { return it }
        val text = ctx.assets.open("emoji-index.json").bufferedReader().use { it.readText() }
        val json = JSONArray(text)
        val loaded = (0 until json.length()).map { i ->
            json.getJSONObject(i).run {
                // A missing "a" reads as false.
                Item(getString("s"), getString("k"), getString("n"), getString("g"), getString("q"), optBoolean("a"))
            }
        }
        loaded.forEach { item ->
            var node = trie
            // Items with the same sequence share a node, and the one loaded last wins.
            item.sequence.forEach { char -> node = node.children.getOrPut(char) { Node() } }
            node.item = item
        }
        entries = loaded
        return loaded
    }

    @Synchronized
    fun bitmap(ctx: Context, key: String): Bitmap {
        bitmaps.get(key)?.let { return it }
        // A stream that fails to decode throws IllegalStateException instead of returning null.
        return (ctx.assets.open("emoji/$key.webp").use { BitmapFactory.decodeStream(it) } ?: error("Missing emoji artwork"))
            .also { bitmaps.put(key, it) }
    }

    fun matches(ctx: Context, text: String): List<Match> {
        // Called only to make sure the trie is built.
        all(ctx)
        val result = ArrayList<Match>()
        var index = 0
        while (index < text.length) {
            var node = trie
            var length = 0
            var matchedEnd = index
            var found: Item? = null
            // Longest match starting at index
            while (index + length < text.length) {
                // With sequences "A" and "ABC" and text "ABx", the walk passes A, then B, then
                // stops at x, so found stays "A" and the match ends at index + 1.
                node = node.children[text[index + length]] ?: break
                length++
                val item = node.item
                if (item != null) { found = item; matchedEnd = index + length }
            }
            // A following U+FE0E asks for text presentation, so no artwork then
            if (found == null || (matchedEnd < text.length && text[matchedEnd] == '\uFE0E')) {
                // Moves on one char, so a sequence starting inside a skipped one can still match.
                index++
            } else {
                result += Match(index, matchedEnd, found)
                index = matchedEnd
            }
        }
        return result
    }

    class ArtSpan(drawable: BitmapDrawable) : ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM)

    fun decorate(ctx: Context, target: Spannable, size: Float) {
        /**
         * Clears old art spans first, so decorating again does not stack spans.
         */
        target.getSpans(0, target.length, ArtSpan::class.java).forEach(target::removeSpan)
        /**
         * A text size of 20 px gives a 23 px square, and never less than 1.
         */
        val pixels = (size * 1.15f).toInt().coerceAtLeast(1)
        matches(ctx, target.toString()).forEach { match ->
            val drawable = BitmapDrawable(ctx.resources, bitmap(ctx, match.item.key)).apply {
                setBounds(0, 0, pixels, pixels)
            }
            target.setSpan(ArtSpan(drawable), match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun render(v: TextView, text: CharSequence) {
        val styled = SpannableStringBuilder(text)
        decorate(v.context, styled, v.textSize)
        v.text = styled
    }

    fun onlyEmojiCount(ctx: Context, text: String): Int {
        if (text.isBlank()) return 0
        val found = matches(ctx, text)
        if (found.isEmpty()) return 0
        var offset = 0
        found.forEach { match ->
            if (!text.substring(offset, match.start).all(Char::isWhitespace)) return 0
            offset = match.end
        }
        return if (text.substring(offset).all(Char::isWhitespace)) found.size else 0
    }

    fun watch(v: EditText) {
        v.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Rescans the whole text after every edit.
            override fun afterTextChanged(e: Editable?) { e?.let { decorate(v.context, it, v.textSize) } }
        })
        // Decorates the current text now, because the watcher only reacts to later edits.
        decorate(v.context, v.text, v.textSize)
    }

    fun deleteBefore(v: EditText) {
        val start = v.selectionStart.coerceAtLeast(0)
        // A negative start becomes 0, and an end before start counts as no selection.
        val end = v.selectionEnd.coerceAtLeast(start)
        if (start != end) { v.text.delete(start, end); return }
        if (start == 0) return
        // Remove a whole emoji sequence if one ends at the cursor, otherwise one code point
        val previous = matches(v.context, v.text.toString()).lastOrNull { it.end == start }?.start
            ?: Character.offsetByCodePoints(v.text, start, -1)
        // Stepping back by one code point removes a surrogate pair as a whole.
        v.text.delete(previous, start)
    }
}
