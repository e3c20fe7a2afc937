/*
 * Makes one button act as send or voice record, depending on whether the input holds non-blank
 * text. A text watcher calls render on every change, and render restyles the button only when that
 * mode flips. The click handler checks the text again itself.
 */
package app.ping

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText

class ComposerAction(
    private val input: EditText,
    private val button: Button,
    private val send: () -> Unit,
    private val voice: () -> Unit
) {
    /**
     * Mode last applied by render; true means send.
     */
    private var textMode = false

    init {
        button.setOnClickListener { if (input.text.toString().isNotBlank()) send() else voice() }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = render()
            override fun afterTextChanged(e: Editable?) = Unit
        })
        render()
    }

    private fun render() {
        val hasText = input.text.toString().isNotBlank()
        // The null contentDescription check forces the first call from init to style the button,
        // even though textMode already starts false.
        if (hasText == textMode && button.contentDescription != null) return
        textMode = hasText
        button.text = if (hasText) "◀" else ""
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        button.foreground = if (hasText) null else button.context.getDrawable(R.drawable.ic_mic)
        button.foregroundGravity = Gravity.CENTER
        button.compoundDrawablePadding = 0
        button.setPadding(0, 0, 0, 0)
        button.gravity = Gravity.CENTER
        button.contentDescription = if (hasText) "إرسال الرسالة" else "تسجيل رسالة صوتية"
    }
}
