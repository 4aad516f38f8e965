package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.service.OnDemandService
import com.belvetec.ang.update.AppUpdateWorker
import com.tencent.mmkv.MMKV

class AngApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand through this provider, as no manifest merging starts it.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
        AppUpdateWorker.schedule(this)
        OnDemandService.sync(this)
        SubscriptionOperations.reconcileLegacy()
    }

    companion object {
        lateinit var application: AngApplication
    }
}
