/*
 * Reads a skin palette and an account error text through the Robolectric application, so that the
 * values checked are the ones the packaged resources give.
 */
package biz.alvavan.universalplayer

import android.graphics.Color

import biz.alvavan.universalplayer.account.accountErrorResource
import biz.alvavan.universalplayer.api.AccountError
import biz.alvavan.universalplayer.design.ServiceSkins
import biz.alvavan.universalplayer.design.SkinId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackagedResourcesTest {
    @Test
    fun skinPaletteAndErrorTextComeFromPackagedResources() {
        val context = RuntimeEnvironment.getApplication()
        // The service key must map to its skin, whose accent color and logo come from resources.
        val palette = ServiceSkins.palette(context, ServiceSkins.forServiceKey("diablo"))
        assertEquals(SkinId.DIABLO, palette.id)
        assertEquals(Color.parseColor("#E53935"), palette.accent)
        assertEquals(R.drawable.logo_diablo, palette.logoRes)
        assertEquals(
            "An account already exists with this e-mail address.",
            context.getString(accountErrorResource(AccountError.ACCOUNT_EXISTS)),
        )
        assertEquals(0x7f0c0001, R.string.accesses_title)
    }
}
