/*
 * Builds the sign-in view: the e-mail first (Continue asks LoginFlowController whether the
 * address needs a password or a new account), then the password for that address, or the classic
 * identifier and password. Like the other account screens it keeps no state of its own: update()
 * rebuilds the form when the stage changes and refreshes the enabled controls and the status line.
 * Every button calls back through the DesignActions last passed in.
 */
package biz.alvavan.universalplayer.account

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import biz.alvavan.universalplayer.BuildConfig
import biz.alvavan.universalplayer.R
import biz.alvavan.universalplayer.account.LoginFlowController.Stage
import biz.alvavan.universalplayer.design.DesignActions
import biz.alvavan.universalplayer.design.SkinPalette

internal class SignInScreen(
    context: Context,
    skin: SkinPalette,
    private var actions: DesignActions,
    language: String,
) : LinearLayout(context) {
    private val w = AccountWidgets(context, skin)
    private val form = LinearLayout(context).apply { orientation = VERTICAL }
    private val status = w.label("", 14)
    private val identifier = w.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 190)
    private val password = w.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 72)
    private val submit = w.button(R.string.progressive_continue) { submit() }
    private var stage: Stage? = null
    private var email = ""

    init {
        orientation = VERTICAL
        isSaveEnabled = false
        setPadding(w.dp(24), w.dp(12), w.dp(24), w.dp(12))
        identifier.id = R.id.login_identifier
        password.id = R.id.login_password
        submit.id = R.id.login_submit
        listOf(identifier, password).forEach { it.isSingleLine = true }
        password.transformationMethod = PasswordTransformationMethod.getInstance()
        identifier.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) = actions.emailDraft(s.toString())
        })
        addView(w.label(context.getString(R.string.app_name), 26).apply {
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
        })
        addView(w.label(context.getString(R.string.progressive_welcome)).apply { gravity = Gravity.CENTER })
        val page = LinearLayout(context).apply { orientation = VERTICAL }
        page.addView(form)
        page.addView(status)
        page.addView(w.button(R.string.account_signup) { actions.signup() }, LayoutParams(-1, w.dp(50)))
        page.addView(w.button(R.string.account_forgot) { actions.forgot() }, LayoutParams(-1, w.dp(50)))
        // Each language is named in its own language, so the other one is always readable.
        val other = if (language == "fr") "en" else "fr"
        page.addView(w.button(R.string.app_name) { actions.language(other) }.apply {
            text = if (other == "fr") "Français" else "English"
        }, LayoutParams(-1, w.dp(50)))
        if (BuildConfig.DEBUG) page.addView(w.button(R.string.tester_diagnostics) { actions.diagnostics() })
        addView(ScrollView(context).apply { addView(page) }, LayoutParams(-1, 0, 1f))
    }

    fun update(actions: DesignActions, flow: LoginFlowController.State, busy: Boolean, message: String?) {
        this.actions = actions
        email = flow.email
        if (flow.stage != stage) {
            stage = flow.stage
            build(flow)
        }
        listOf(identifier, password, submit).forEach { it.isEnabled = !busy && !flow.busy }
        status.text = message.orEmpty()
    }

    private fun build(flow: LoginFlowController.State) {
        form.removeAllViews()
        when (flow.stage) {
            Stage.EMAIL -> {
                field(R.string.account_email, identifier)
                identifier.setText(flow.email)
                submit.setText(R.string.progressive_continue)
                form.addView(submit, LayoutParams(-1, w.dp(54)))
                form.addView(w.button(R.string.progressive_classic) { actions.classicLogin() }, LayoutParams(-1, w.dp(50)))
            }
            Stage.PASSWORD -> {
                form.addView(w.label(flow.email))
                form.addView(w.button(R.string.progressive_edit_email) { actions.editEmail() }, LayoutParams(-1, w.dp(50)))
                field(R.string.password_label, password)
                submit.setText(R.string.sign_in)
                form.addView(submit, LayoutParams(-1, w.dp(54)))
            }
            Stage.CLASSIC -> {
                field(R.string.login_label, identifier)
                identifier.setText(flow.email)
                field(R.string.password_label, password)
                submit.setText(R.string.sign_in)
                form.addView(submit, LayoutParams(-1, w.dp(54)))
                form.addView(w.button(R.string.progressive_edit_email) { actions.editEmail() }, LayoutParams(-1, w.dp(50)))
            }
            // The activity shows RegistrationScreen at this stage.
            Stage.REGISTER -> Unit
        }
        // Posting defers the focus request until the rebuilt form is attached and laid out.
        post { (if (flow.stage == Stage.PASSWORD) password else identifier).requestFocus() }
    }

    private fun field(label: Int, input: EditText) {
        form.addView(w.label(context.getString(label), 13).apply { labelFor = input.id })
        form.addView(input, LayoutParams(-1, w.dp(52)))
    }

    private fun submit() {
        if (stage == Stage.EMAIL) return actions.orient(identifier.text.toString())
        // As on the registration screen, the password leaves its field before it is passed on.
        val typed = password.text.toString()
        password.text.clear()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(password.windowToken, 0)
        actions.login(if (stage == Stage.PASSWORD) email else identifier.text.toString(), typed)
    }
}
