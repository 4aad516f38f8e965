/*
 * Runs app-update work through the multiprocess WorkManager: a periodic check every 12 hours on
 * any connected network, and a one-time unique job, marked by a DOWNLOAD input flag, that needs an
 * unmetered network and storage that is not low. schedule sets up or tears down the periodic job,
 * and each periodic run calls checkNow. When AppUpdater.check returns an asset, checkNow shows a
 * notification and queues the one-time job, which calls check again with its first flag set to
 * true and shows the notification again. Every path returns early while AppUpdater.enabled is
 * false.
 */
package com.belvetec.ang.update

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteWorkManager
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background update work: periodic manifest checks and the follow-up APK download.
 */
class AppUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A disabled updater ends the run as success, so WorkManager applies no retry or backoff.
        if (!AppUpdater.enabled(applicationContext)) return Result.success()
        return try {
            if (inputData.getBoolean(DOWNLOAD, false)) {
                val asset = AppUpdater.check(applicationContext, true, true)
                if (asset != null) UpdateNotifications.show(applicationContext, asset)
            } else {
                checkNow(applicationContext)
            }
            Result.success()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: IOException) {
            // runAttemptCount starts at 0, so runs 0 and 1 retry with exponential backoff from 30
            // minutes, and the third run fails, giving three attempts in all.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        } catch (_: Exception) {
            Result.failure()
        }
    }

    companion object {
        /**
         * Unique work names; DOWNLOAD is also the boolean input-data key that doWork reads to pick
         * the download path.
         */
        private const val WORK = "pro1vpn-application-update"
        private const val DOWNLOAD = "pro1vpn-application-download"

        /** Checks for an update now and queues the APK download when one is found. */
        suspend fun checkNow(context: Context): Unit = withContext(Dispatchers.IO) {
            if (!AppUpdater.enabled(context) || AppUpdater.source(context).isBlank()) return@withContext
            val asset = AppUpdater.check(context, false, true)
            // Enabled is checked again after the check returns, because it may have been switched
            // off while the check ran; in that case no notification is shown and no download is
            // queued.
            if (!AppUpdater.enabled(context)) return@withContext
            if (asset == null) {
                // With no asset, any notification left from an earlier run is cleared.
                UpdateNotifications.clear(context)
                return@withContext
            }
            UpdateNotifications.show(context, asset)
            // The existing-work policy prevents repeated explicit requests from restarting an
            // in-flight transfer.
            val request = OneTimeWorkRequestBuilder<AppUpdateWorker>()
                .setInputData(workDataOf(DOWNLOAD to true))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .setRequiresStorageNotLow(true)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()
            RemoteWorkManager.getInstance(context)
                .enqueueUniqueWork(DOWNLOAD, ExistingWorkPolicy.KEEP, request)
        }

        /**
         * With replace set, a pending download is cancelled and the periodic job is re-enqueued
         * with a fresh interval; otherwise UPDATE keeps the current schedule and applies the new
         * request settings.
         */
        fun schedule(context: Context, replace: Boolean = false) {
            val workManager = RemoteWorkManager.getInstance(context)
            // With updates off or no source, both jobs are cancelled and the notification is
            // cleared, so nothing stale stays queued or visible.
            if (!AppUpdater.enabled(context) || AppUpdater.source(context).isBlank()) {
                workManager.cancelUniqueWork(WORK)
                workManager.cancelUniqueWork(DOWNLOAD)
                UpdateNotifications.clear(context)
                return
            }
            if (replace) {
                workManager.cancelUniqueWork(DOWNLOAD)
            }
            val request = PeriodicWorkRequestBuilder<AppUpdateWorker>(12, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()
            workManager.enqueueUniquePeriodicWork(
                WORK,
                if (replace) ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE else ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
