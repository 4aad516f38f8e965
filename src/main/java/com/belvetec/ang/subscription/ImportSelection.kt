package com.belvetec.ang.subscription

import com.belvetec.ang.dto.entities.ProfileItem

object ImportSelection {
    /** The id of the first new profile with the selected profile's remarks, else null. */
    fun matched(profiles: List<Pair<String, ProfileItem>>, selected: ProfileItem): String? =
        profiles.firstOrNull { (_, profile) -> profile.remarks == selected.remarks }?.first
}
