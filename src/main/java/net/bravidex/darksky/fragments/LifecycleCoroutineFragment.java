/*
 * Supplies a fragment base with the same lifecycle-bound coroutine scope as the dialog variant. A
 * Job is made on start, cancelled on pause and replaced on resume, and it is combined with the
 * main dispatcher. onCreate registers the scope as a lifecycle observer, and onDestroyView empties
 * the inherited view cache through clearViewCache.
 */
package net.bravidex.darksky.fragments;

import app.debug.ViewCacheFragment;

import android.os.Bundle;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import kotlin.coroutines.CoroutineContext;

public abstract class LifecycleCoroutineFragment extends ViewCacheFragment {

    public static final class UiLifecycleScope implements CoroutineScope, LifecycleObserver {

        public Job job;

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public final void onCreate() {
            job = JobKt.Job((Job) null);
        }

        /**
         * A new job on resume when the previous pause cancelled the current one without a stop.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public final void onResume() {
            // isActive is false for a completed job as well as a cancelled one, so either kind is
            // replaced here.
            if (!job.isActive()) {
                job = JobKt.Job((Job) null);
            }
        }

        @Override
        public CoroutineContext getCoroutineContext() {
            return job.plus(Dispatchers.getMain());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public final void destroy() {
            job.cancel(null);
        }
    }

    /**
     * Exposes the same instance that onCreate registers as a lifecycle observer.
     */
    public final net.bravidex.darksky.fragments.LifecycleCoroutineFragment.UiLifecycleScope getScope() {
        return scope;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lifecycle lifecycle = getLifecycle();
        lifecycle.addObserver(scope);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public final LifecycleCoroutineFragment.UiLifecycleScope scope = new UiLifecycleScope();
}
