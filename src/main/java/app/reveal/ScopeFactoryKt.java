/*
 * Builds a coroutine scope whose coroutines run on the main dispatcher under a shared Job.
 */
package app.reveal;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class ScopeFactoryKt {
    public static final CoroutineScope createScope() {
        // Because a fresh Job is already in the context, cancelling the scope cancels all its
        // children.
        CoroutineContext coroutineContext = JobKt.Job((Job) null).plus(Dispatchers.getMain());
        // Adds a job only when the context does not already hold one
        return CoroutineScopeKt.CoroutineScope(coroutineContext.get(Job.Key) == null ? coroutineContext.plus(JobKt.Job((Job) null)) : coroutineContext);
    }
}
