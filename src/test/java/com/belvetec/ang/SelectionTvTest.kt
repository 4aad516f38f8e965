/*
 * Checks, in the TV build only, that SubscriptionOperations.ensureSelection never picks a profile
 * whose name contains "lte". Data goes straight into MmkvManager, and ensureSelection is then
 * expected to leave the selected server on a non-lte profile, or on an empty string when none is
 * left.
 */
package com.belvetec.ang

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.util.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in the TV build alone (-Dtv=true). */
@RunWith(RobolectricTestRunner::class)
class SelectionTvTest {
    @Test
    fun lteServersAreNotSelected() {
        // Fails at once outside the TV build, rather than checking the wrong rule.
        assertTrue(BuildConfig.IS_TV)
        MmkvManager.encodeSubscription("s", SubscriptionItem("s", "https://h/sub/AAAAAAAAAAAAAAAA", autoUpdate = false, updateInterval = 60))
        MmkvManager.encodeProfileDirect("lte", JsonUtil.toJson(ProfileItem("Moscow lte", "s", "h", 1)))
        MmkvManager.encodeProfileDirect("plain", JsonUtil.toJson(ProfileItem("Riga", "s", "h", 2)))
        MmkvManager.encodeServerList(mutableListOf("lte", "plain"), "s")
        // "Moscow lte" is listed first, yet "plain" must be chosen.
        SubscriptionOperations.ensureSelection()
        assertEquals("plain", MmkvManager.getSelectServer())
        MmkvManager.encodeServerList(mutableListOf("lte"), "s")
        SubscriptionOperations.ensureSelection()
        // With only the lte profile left, the selection is cleared to an empty string, not null.
        assertEquals("", MmkvManager.getSelectServer())
    }
}
