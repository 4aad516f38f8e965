package com.belvetec.ang.handler

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.SubscriptionCache
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One periodic refresh a subscription, while it is enabled with auto-update on. */
object SubscriptionUpdater {
    internal const val ID = "subscription"

    private fun name(id: String) = "pro1-subscription-$id"

    fun syncOne(id: String) {
        val item = MmkvManager.decodeSubscription(id)
        if (item == null || !item.enabled || !item.autoUpdate) return cancelOne(id)
        val request = PeriodicWorkRequestBuilder<SubscriptionUpdateWorker>(item.updateInterval.toLong(), TimeUnit.MINUTES)
            .setInputData(workDataOf(ID to id))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(AngApplication.application)
            .enqueueUniquePeriodicWork(name(id), ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun cancelOne(id: String) {
        WorkManager.getInstance(AngApplication.application).cancelUniqueWork(name(id))
    }
}

class SubscriptionUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val id = inputData.getString(SubscriptionUpdater.ID) ?: return@withContext Result.failure()
        SubscriptionOperations.locked {
            MmkvManager.decodeSubscription(id)?.let { AngConfigManager.updateConfigViaSub(SubscriptionCache(id, it)) }
        }
        Result.success()
    }
}
