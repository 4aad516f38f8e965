package com.belvetec.ang.i18n

import com.belvetec.ang.AngApplication

/** The app's string resources. */
object AppText {
    fun text(id: Int): String = AngApplication.application.getString(id)

    fun text(id: Int, vararg args: Any): String = AngApplication.application.getString(id, *args)
}
