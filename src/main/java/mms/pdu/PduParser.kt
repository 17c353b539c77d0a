/*
 * Holds one cursor and one untyped buffer whose meaning depends on which constructor ran, and
 * offers several services over them. Over a byte array it decodes WSP-encoded MMS header values:
 * value lengths, short and long integers, uintvars, strings and content types with their
 * parameters. Each read advances position, and a read past the end throws
 * IllegalArgumentException. Over an object array it acts as a fixed-size LIFO pool. Over
 * DialogParams it builds an AppDialog, and over a SparseArray it removes entries. Every method
 * casts buffer, so it must be called only on an instance built with the matching constructor.
 */
package mms.pdu

import android.content.Context
import android.content.DialogInterface
import android.util.Pair
import android.util.SparseArray
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import app.sms.MmsCharsets
import app.sms.SmsOps
import content.ContentTypeInfo
import dialog.AppDialog
import dialog.ChoiceAdapter
import dialog.DialogController
import dialog.DialogParams
import dialog.ItemClickListener
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale

class PduParser {

    @JvmField
    var position: Int = 0


    @JvmField
    var buffer: Any? = null


    constructor() {
    }

    constructor(source: ByteArray, start: Int) {
        // Parsing starts at start, so a caller can begin decoding partway into a PDU.
        buffer = source
        position = start
    }

    constructor(a: Int) {
        require(a > 0) { "The max pool size must be > 0" }
        // The pool starts empty: position is 0 and slots fill from index 0 upward.
        buffer = arrayOfNulls<Any>(a)
    }

    constructor(c: Context) {
        // The theme is resolved once from 0, and the result is resolved again for the
        // ContextThemeWrapper; position keeps the first result for createDialog.
        val themeId: Int = AppDialog.resolveTheme(c, 0)
        val b = DialogParams(ContextThemeWrapper(c, AppDialog.resolveTheme(c, themeId)))
        buffer = b
        position = themeId
    }


    fun acquire(): Any? {
        val list = buffer as Array<Any?>
        // LIFO: the most recently released instance is returned first, and its slot is cleared so
        // the pool no longer references it. An empty pool yields null.
        if (position > 0) {
            val lastIndex: Int = position - 1
            val instance: Any? = list[lastIndex]
            list[lastIndex] = null
            position--
            return instance
        }
        return null
    }

    fun createDialog(): AppDialog {
        val b = buffer as DialogParams
        val a = AppDialog(b!!.context, position)
        val d: DialogController = a!!.controller
        val customView = b!!.customView
        // A custom title view takes precedence, and then title and icon are not applied.
        if (customView != null) {
            d.customTitleView = customView
        } else {
            val title = b!!.title
            if (title != null) {
                d.title = title
                val titleView = d.titleView
                if (titleView != null) {
                    titleView.setText(title)
                }
            }
            val icon = b!!.icon
            if (icon != null) {
                d.icon = icon
                val iconView = d.iconView
                if (iconView != null) {
                    iconView.visibility = View.VISIBLE
                    iconView.setImageDrawable(icon)
                }
            }
        }
        val positiveText = b!!.positiveText
        if (positiveText != null) {
            val listener = b!!.positiveListener
            // The listener is wrapped in a handler Message only when present, so the button can
            // exist with a null message.
            val message = if (listener != null) {
                d.handler.obtainMessage(DialogInterface.BUTTON_POSITIVE, listener)
            } else {
                null
            }
            d.positiveButtonText = positiveText
            d.positiveButtonMessage = message
        }
        if (b!!.adapter != null) {
            // The list view is inflated without a parent, and single-choice mode selects the
            // choice row layout.
            val recycleView: ListView =
                b!!.inflater.inflate(d.listLayout, null) as ListView
            val i: Int = if (b!!.singleChoice) {
                d.singleChoiceLayout
            } else {
                d.listItemLayout
            }
            if (b!!.adapter != null) {
                d.adapter = b!!.adapter
            } else {
                d.adapter = ChoiceAdapter(b!!.context, i, android.R.id.text1, null)
            }
            d.checkedItem = b!!.checkedItem
            if (b!!.itemClickListener != null) {
                recycleView.setOnItemClickListener(ItemClickListener(b, d))
            }
            if (b!!.singleChoice) {
                recycleView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
            }
            d.listView = recycleView
        }
        val contentView = b!!.contentView
        if (contentView != null) {
            d.view = contentView
            d.hasCustomPadding = false
        }
        // The dialog is always cancelable, including by touching outside it, and any dismiss
        // listener is cleared.
        a.setCancelable(true)
        a.setCanceledOnTouchOutside(true)
        a.setOnCancelListener(b!!.cancelListener)
        a.setOnDismissListener(null)
        val keyListener = b!!.keyListener
        if (keyListener != null) {
            a.setOnKeyListener(keyListener)
        }
        return a
    }

    fun parseContentType(): ContentTypeInfo {
        val info = ContentTypeInfo()

        // Default when the encoding yields no usable type.
        info.contentType = "application/octet-stream"
        when (peek()) {
            in 0x80..0xFF -> {
                // Well-Known Media (WSP assigned number)
                val code = readByte() and 0x7F
                // The high bit is masked off, so 0x83 gives table index 3; codes 63 and above fall
                // back to octet-stream.
                info.contentType = if (code in 0 until 63) {
                    SmsOps.CONTENT_TYPES[code]
                } else {
                    "application/octet-stream"
                }
            }

            in -1..0x1F -> {
                // Content-general form: a value length bounds the media type plus parameters, and
                // ctEnd marks where the value ends.
                val ctStart = readValueLength()
                val ctEnd = position + ctStart
                when (val next = peek()) {
                    in 0x80..0xFF -> {
                        val code = readByte() and 0x7F
                        info.contentType = if (code in 0 until 63) {
                            SmsOps.CONTENT_TYPES[code]
                        } else {
                            "application/octet-stream"
                        }
                    }

                    in -1..0x1E -> {
                        // A long-integer media code that is not below 63 also maps to
                        // octet-stream.
                        val code = readLongInteger().toInt()
                        info.contentType = if (code in 0 until 63) {
                            SmsOps.CONTENT_TYPES[code]
                        } else {
                            "application/octet-stream"
                        }
                    }

                    else -> {
                        info.contentType = readString(StandardCharsets.UTF_8).lowercase(Locale.ROOT)
                    }
                }
                while (position < ctEnd) {
                    val widecode = peek()
                    // Bytes 0x80 and above are well-known parameter codes; anything else starts a
                    // textual parameter name.
                    if (widecode >= 0x80) {
                        position++
                        when (widecode) {
                            0x81 -> {
                                // Charset value 0x80 is recorded as 0; any other value is read as
                                // an integer.
                                if (peek() == 0x80) {
                                    position++
                                    info.charset = 0x00
                                } else {
                                    info.charset = readInteger().toInt()
                                }
                            }

                            0x85, 0x86, 0x97, 0x98 -> {
                                val param = readString(StandardCharsets.UTF_8)
                                // All four codes are read as text, but 0x97 and 0x85 always
                                // overwrite name, while 0x86 and 0x98 set it only if it is still
                                // null.
                                if (info.name == null ||
                                    widecode == 0x97 ||
                                    widecode == 0x85
                                ) {
                                    info.name = param
                                }
                            }

                            else -> skipValue()
                        }
                    } else {
                        val param = readString(StandardCharsets.UTF_8)
                        when {
                            "charset".equals(param, ignoreCase = true) -> {
                                // The value may also be text, such as "utf-8" (WSP Text-value).
                                info.charset = if (peek() in 32..127) {
                                    // A printable first byte means the charset is a name, which is
                                    // mapped to a numeric id.
                                    MmsCharsets.idForName(readString(StandardCharsets.UTF_8))
                                } else {
                                    readInteger().toInt()
                                }
                            }
                            "name".equals(param, ignoreCase = true) && peek() in 32..127 -> {
                                info.name = readString(StandardCharsets.UTF_8)
                            }
                            else -> {
                                // Unrecognised parameters are skipped so the loop stays aligned on
                                // parameter boundaries.
                                skipValue()
                            }
                        }
                    }
                }
                // Jumps to the declared end so unread or extra bytes inside the value do not shift
                // later fields.
                position = ctEnd
            }

            else -> {
                info.contentType = readString(StandardCharsets.UTF_8).lowercase(Locale.ROOT)
            }
        }
        return info
    }

    fun readText(): String {
        return when (peek()) {
            in 0..0x1F -> {
                // Encoded-string form: a length, then a charset integer, then the text. position
                // is then set to the declared end.
                val ctStart = readValueLength()
                val ctEnd = position + ctStart
                val charset = SmsOps.charsetFor(readInteger().toInt())
                val result = readString(charset)
                position = ctEnd
                result
            }
            else -> readString(StandardCharsets.UTF_8)
        }
    }

    fun readValueLength(): Int {
        val lenField = this.readByte()
        // short form
        if (lenField < 31) {
            checkRemaining(lenField.toLong())
            return lenField
        }
        // long form
        if (lenField == 31) {
            // 0x1F is followed by a uintvar length; for example 0x1F 0x81 0x01 returns 129.
            val len = readUintvar()
            checkRemaining(len)
            return len.toInt()
        }
        // reserved
        throw IllegalArgumentException("bad value length")
    }

    fun readInteger(): Long {
        // Short integer when the high bit is set, for example 0x85 gives 5; otherwise a
        // length-prefixed long integer.
        return if (peek() >= 0x80) {
            (readByte() and 0x7F).toLong()
        } else {
            readLongInteger()
        }
    }

    fun readLongInteger(): Long {
        val lenField = this.readByte()
        // A byte with the high bit set is treated as a short integer and nothing more is consumed.
        if (lenField >= 0x80) {
            return (lenField and 0x7F).toLong()
        }
        var v = 0L
        // Big-endian: 0x02 0x01 0x00 reads two bytes and returns 256.
        for (i in 0 until lenField) {
            v = v shl 8
            v = v or (this.readByte().toLong())
        }
        return v
    }

    fun peek(): Int {
        // Returns the unsigned byte without consuming it, or -1 at end of data.
        if (position < (buffer as ByteArray?)!!.size) {
            return (buffer as ByteArray?)!![position].toInt() and 0xff
        }
        return -1
    }

    @Synchronized
    fun removePair(i: Int): Pair<*, *>? {
        // Synchronized so the read and the removal happen as one step; an absent key yields null.
        val c = (buffer as SparseArray<Pair<*, *>>?)!![i]
        (buffer as SparseArray<Pair<*, *>>?)!!.remove(i)
        return c
    }


    fun release(instance: Any?): Boolean {
        val pool = buffer as Array<Any?>
        // Identity scan over the occupied slots rejects releasing the same instance twice.
        for (i in 0 until position) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        // Returns false and drops the instance when every slot is already used.
        if (position < pool.size) {
            pool[position] = instance
            ++position
            return true
        }
        return false
    }

    fun skipValue() {
        val c = peek()
        // At end of data nothing is skipped.
        if (c < 0) {
            return
        }
        if (c >= 0x80) {
            position++
        } else if (c <= 0x1E) {
            // Values below 0x1F are consumed as a length byte followed by that many bytes; values
            // from 0x1F to 0x7F are skipped as a NUL-terminated string.
            readLongInteger()
        } else {
            skipString()
        }
    }

    fun skipField() {
        val c = peek()
        if (c < 0) {
            return
        }
        // Unlike skipValue, this handles the 0x1F uintvar-length form and checks each length
        // against the remaining bytes before jumping.
        if (c >= 0x80) {
            // one byte code or assigned value
            position++
        } else if (c <= 0x1E) {
            // value length + [value]
            position++
            checkRemaining(c.toLong())
            position += c
        } else if (c == 0x1F) {
            // 0x1F + uintvar length + [value]
            position++
            val len = readUintvar()
            checkRemaining(len)
            position += len.toInt()
        } else {
            // zero terminated text
            skipString()
        }
    }

    fun readString(charset: Charset): String {
        val buf: ByteArray = buffer as ByteArray
        var start: Int = position
        // A leading 0x7F or 0x22 quote byte is consumed and excluded from the result.
        if (peek() == 0x7F || peek() == 0x22) {
            position++
            start++
        } // quote
        // The text runs to the first NUL or to the end of the array; "ab\0" decodes to "ab".
        while (position < buf.size && buf[position] != 0.toByte()) position++
        val s = String(buf, start, position - start, charset)
        // The terminating NUL is consumed when present, leaving position on the next field.
        if (position < buf.size) position++
        return s
    }

    fun skipString() {
        readString(StandardCharsets.UTF_8)
    }

    private fun checkRemaining(len: Long) {
        // Throws when len is negative or larger than the bytes left after position.
        val remaining = (buffer as ByteArray?)!!.size - position
        if (len < 0 || remaining < 0 || len > remaining) {
            throw IllegalArgumentException("truncated MMS PDU")
        }
    }

    fun readBytes(len: Int): ByteArray? {
        // Copies exactly len bytes and advances past them, throwing instead of returning a short
        // array.
        if (len < 0 || position + len > (buffer as ByteArray?)!!.size) {
            throw IllegalArgumentException("truncated MMS PDU")
        }
        val out = ByteArray(len)
        System.arraycopy(buffer as ByteArray, position, out, 0, len)
        position += len
        return out
    }

    fun readByte(): Int {
        if (position >= (buffer as ByteArray?)!!.size) {
            throw IllegalArgumentException("truncated MMS PDU")
        }
        // Masks to 0–255 so callers can compare against values such as 0x80.
        return (buffer as ByteArray?)!![position++].toInt() and 0xff
    }

    @Throws(IllegalArgumentException::class)
    fun readUintvar(): Long {
        var result: Long = 0
        // Each byte adds 7 bits, and a clear high bit ends the value; for example 0x81 0x01 gives
        // (1 << 7) | 1 = 129.
        for (i in 0 until 5) {
            val lenField: Int = this.readByte()
            result = result shl 7
            result = result or (lenField and 0x7F).toLong()
            if (lenField and 0x80 == 0) {
                return result
            }
        }
        // More than five bytes with the continuation bit set is rejected.
        throw IllegalArgumentException("bad uintvar")
    }

}
