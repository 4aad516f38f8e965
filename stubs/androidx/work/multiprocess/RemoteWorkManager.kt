// Stand-in for androidx.work:work-multiprocess, which no registry here serves: it hands each call on
// to the WorkManager of the served androidx.work:work-runtime. Only the members AppUpdateWorker calls.
package androidx.work.multiprocess

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

/**
 * Calls go straight to the in-process WorkManager and return its Operation, unlike
 * work-multiprocess, which returns a ListenableFuture.
 */
class RemoteWorkManager private constructor(private val workManager: WorkManager) {
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest): Operation =
        workManager.enqueueUniqueWork(name, policy, request)

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest): Operation =
        workManager.enqueueUniquePeriodicWork(name, policy, request)

    fun cancelUniqueWork(name: String): Operation = workManager.cancelUniqueWork(name)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): RemoteWorkManager = RemoteWorkManager(WorkManager.getInstance(context))
    }
}
