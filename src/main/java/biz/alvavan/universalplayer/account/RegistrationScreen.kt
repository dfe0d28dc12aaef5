/*
 * Builds a vertical sign-up form with username, email and password fields, a create button, a
 * back-to-login button and a forgot button, and passes submissions to a RegistrationController.
 * The view keeps no registration state of its own. update() reads controller.state and must be
 * called after each state change to refresh which controls are enabled and what the status line
 * says. On create, the password is read, cleared from its field and the keyboard hidden before
 * controller.submit runs. A non-empty initialEmail prefills the email field and keeps it disabled.
 */
package biz.alvavan.universalplayer.account

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.design.SkinPalette

internal class RegistrationScreen(
    context: Context,
    skin: SkinPalette,
    private val controller: RegistrationController,
    language: String,
    back: () -> Unit,
    forgot: () -> Unit,
    private val initialEmail: String = "",
) : LinearLayout(context) {
    private val w = AccountWidgets(context, skin)
    private val name = w.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 20)
    private val email = w.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 190)
    private val password = w.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 72)
    private val status = w.label("")
    private val create = w.button(R.string.account_create) {
        // The password is copied into a local before the field is cleared, so the controller still
        // receives it after the widget is emptied.
        val typed = password.text.toString()
        password.text.clear()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(password.windowToken, 0)
        controller.submit(name.text.toString(), email.text.toString(), typed, language)
    }
    private val login = w.button(R.string.account_back_login, back)

    init {
        email.setText(initialEmail)
        orientation = VERTICAL
        isSaveEnabled = false
        setPadding(w.dp(24), w.dp(12), w.dp(24), w.dp(12))
        addView(w.label(context.getString(R.string.app_name), 26).apply {
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
        })
        val form = LinearLayout(context).apply { orientation = VERTICAL }
        listOf(
            R.string.account_username to name,
            R.string.account_email to email,
            R.string.account_password to password,
        ).forEach { (label, field) ->
            field.isSingleLine = true
            // Setting isSingleLine replaces the transformation method with a single-line one, so
            // the password masking has to be applied after it or the text would show in clear.
            if (field === password) field.transformationMethod = PasswordTransformationMethod.getInstance()
            // labelFor ties each caption to its field for accessibility services.
            form.addView(w.label(context.getString(label), 13).apply { labelFor = field.id })
            form.addView(field, LinearLayout.LayoutParams(-1, w.dp(52)))
        }
        name.hint = context.getString(R.string.account_username_hint)
        form.addView(status)
        form.addView(create, LinearLayout.LayoutParams(-1, w.dp(54)))
        form.addView(login, LinearLayout.LayoutParams(-1, w.dp(50)).apply { topMargin = w.dp(10) })
        form.addView(w.button(R.string.account_forgot, forgot), LinearLayout.LayoutParams(-1, w.dp(50)))
        addView(ScrollView(context).apply {
            addView(form)
            isFillViewport = false
        }, LayoutParams(-1, 0, 1f))
        // Running update() once here makes the first layout already match the controller's current
        // state.
        update()
        // Posting defers the focus request until the view is attached and laid out.
        post { name.requestFocus() }
    }

    fun update() {
        val state = controller.state
        // Later lines override this baseline. For example, with created true and busy false, login
        // stays enabled while create and the three fields end up disabled.
        listOf(name, email, password, create, login).forEach { it.isEnabled = !state.busy }
        create.isEnabled = !state.busy && !state.created
        listOf(name, email, password).forEach { it.isEnabled = !state.busy && !state.created }
        // A prefilled email stays locked whatever the state.
        if (initialEmail.isNotEmpty()) email.isEnabled = false
        // Branch order sets priority: created together with busy reads as connecting rather than
        // creating, a failed auto-login outranks busy, and an error shows only when none of the
        // other cases applies.
        status.text = when {
            state.created && state.busy -> context.getString(R.string.account_created_connecting)
            state.autoLoginFailed -> context.getString(R.string.account_created_connection_failed)
            state.busy -> context.getString(R.string.account_creating)
            state.created -> context.getString(R.string.account_created_connecting)
            state.error != null -> context.getString(accountErrorResource(state.error))
            else -> ""
        }
    }
}
