/*
 * Shows every PIN character as a bullet immediately, and the no-op onTextChanged stops the last
 * typed character from being briefly revealed.
 */
package biz.alvavan.universalplayer.parental

import android.text.method.PasswordTransformationMethod
import android.view.View

class ImmediatePinTransformationMethod : PasswordTransformationMethod() {
    override fun getTransformation(source: CharSequence, view: View?): CharSequence =
        MaskedPinSequence(source)

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
