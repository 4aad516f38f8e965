/*
 * Runs a blocking `probe` over distinct ids using a fixed number of worker tasks that pull from a
 * shared index. All counters are guarded by `lock`, and `result`, `progress` and `finish` are
 * called while it is held. `finish` is called once, either when every id is done or on `cancel`.
 * `start` can take effect only once.
 */
package com.belvetec.ang.service

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ParallelProbeBatch(
    ids: List<String>,
    concurrency: Int,
    private val probe: (String) -> Long,
    private val result: (String, Long) -> Unit,
    private val progress: (done: Int, total: Int, active: Int) -> Unit,
    private val finish: (cancelled: Boolean) -> Unit,
    private val executor: ExecutorService = pool
) {
    private val ids = ids.distinct()
    /**
     * Clamped to 1..16 and then to the id count; for example, 32 requested with 5 ids gives 5
     * workers, and an empty list gives 0, which `start` handles by ending at once.
     */
    private val workers = concurrency.coerceIn(1, 16).coerceAtMost(this.ids.size)
    private val lock = Any()
    private val futures = mutableListOf<Future<*>>()
    private var next = 0
    private var done = 0
    private var active = 0
    private var started = false
    private var ended = false

    fun start() = synchronized(lock) {
        if (started || ended) return@synchronized
        started = true
        if (ids.isEmpty()) end(cancelled = false)
        else repeat(workers) { futures.add(executor.submit(::consume)) }
    }

    private fun consume() {
        while (true) {
            val id = synchronized(lock) {
                if (ended || next >= ids.size) return
                active++
                ids[next++]
            }
            // The probe runs outside the lock so workers overlap, and any exception is recorded as
            // -1.
            val value = try {
                probe(id)
            } catch (_: Exception) {
                -1L
            }
            // A result that arrives after the batch has ended is dropped without calling back.
            synchronized(lock) {
                active--
                if (ended) return
                done++
                result(id, value)
                progress(done, ids.size, active)
                if (done == ids.size) end(cancelled = false)
            }
        }
    }

    fun cancel() = synchronized(lock) {
        if (ended) return@synchronized
        end(cancelled = true)
        // `cancel(true)` interrupts running probes; `purge` removes queued tasks that were
        // cancelled before they started.
        futures.forEach { it.cancel(true) }
        if (executor is ThreadPoolExecutor) executor.purge()
    }

    private fun end(cancelled: Boolean) {
        ended = true
        finish(cancelled)
    }

    companion object {
        /**
         * A shared 16-thread daemon pool whose core threads can also time out, so it holds no
         * threads after 30 idle seconds.
         */
        private val pool = ThreadPoolExecutor(16, 16, 30L, TimeUnit.SECONDS, LinkedBlockingQueue()) {
            Thread(it, "pro1-probe").apply { isDaemon = true }
        }.apply { allowCoreThreadTimeOut(true) }
    }
}
