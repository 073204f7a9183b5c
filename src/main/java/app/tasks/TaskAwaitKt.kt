package app.tasks

import g7.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T {
    return awaitInternal(null)
}

private suspend fun <T> Task<T>.awaitInternal(arg: g7.a_2?): T {
    // fast path
    if (isComplete) {
        // The exception is checked before isCanceled, so a failed task rethrows its own error
        // rather than a cancellation.
        val e = exception
        if (e != null) {
            throw e
        } else if (isCanceled) {
            throw CancellationException("Task $this was cancelled normally.")
        } else {
            return result
        }
    }

    // Suspends until the task's completion listener fires.
    return suspendCancellableCoroutine { cont: CancellableContinuation<T> ->
        addOnCompleteListener(ee.a_2.m) { task ->
            val e = task.exception
            if (e == null) {
                if (task.isCanceled) {
                    // Cancelling the continuation makes the awaiting coroutine throw
                    // CancellationException.
                    cont.cancel()
                } else {
                    cont.resume(task.result)
                }
            } else {
                cont.resumeWithException(e)
            }
        }
    }
}
