/*
 * Runs an AsyncTask-style lifecycle on coroutines. execute moves the status from PENDING to
 * RUNNING. A main-dispatcher coroutine then calls onPreExecute, runs doInBackground on the default
 * dispatcher, and passes the result to onPostExecute unless the cancelled flag is set.
 * publishProgress posts onProgressUpdate through the same scope. The status becomes FINISHED
 * whether the work completed, was cancelled or threw.
 */
package com.solvador.util

import com.solvador.log.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kotlin Coroutine 版本的 AsyncTask
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result> {

    enum class Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,

        /**
         * Indicates that the task is running.
         */
        RUNNING,

        /**
         * Indicates that [com.solvador.util.CoroutinesAsyncTask.onPostExecute] has finished.
         */
        FINISHED,
    }

    /**
     * Parent of every coroutine this task launches, so cancelling it stops both the background
     * work and any queued progress updates.
     */
    private val job: CompletableJob = Job()

    private val scope = CoroutineScope(Dispatchers.Main + job)

    @Volatile
    private var status: Status = Status.PENDING

    @Volatile
    private var cancelled = false

    /**
     * [android.os.AsyncTask.execute]
     */
    fun execute(vararg params: Params) {
        // 任务执行前状态正确
        if (status != Status.PENDING) {
            when (status) {
                Status.RUNNING -> throw IllegalStateException(
                    "Cannot execute task:"
                            + " the task is already running."
                )

                Status.FINISHED -> throw IllegalStateException(
                    ("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)")
                )

                else -> {}
            }
        }
        // Set before launching, so a second execute call fails at once, even if the coroutine has
        // not started yet.
        status = Status.RUNNING
        scope.launch(context = Dispatchers.Main) {
            try {
                onPreExecute()
                // withContext suspends the main coroutine until the background result is ready, so
                // onPostExecute runs back on the main dispatcher.
                val result: Result = withContext(context = Dispatchers.Default) {
                    // 执行后台任务
                    doInBackground(*params)
                }
                if (!cancelled) {
                    // 发送结果
                    onPostExecute(result)
                }
            } catch (e: CancellationException) {
                // canceled
            } catch (e: Exception) {
                // Exceptions from any of the three callbacks are only logged, and onPostExecute is
                // not called.
                logExceptionDebug(e)
            } finally {
                // 设置状态为已完成
                status = Status.FINISHED
            }
        }
    }

    open fun onPreExecute() {}

    open fun onPostExecute(result: Result?) {}

    open fun onProgressUpdate(vararg values: Progress) {}

    abstract suspend fun doInBackground(vararg params: Params): Result

    /**
     * [android.os.AsyncTask.publishProgress]
     */
    protected fun publishProgress(vararg values: Progress) {
        // Each call launches its own coroutine, and the caller does not wait for onProgressUpdate
        // to run.
        scope.launch(Dispatchers.Main) {
            onProgressUpdate(*values)
        }
    }

    companion object {
        const val LogTag = "CoroutinesAsyncTask"

        @JvmStatic
        fun logExceptionDebug(e: Exception) {
            LogUtil.log(LogTag, e)
        }
    }
}
