/*
 * Supplies a dialog fragment base whose UiLifecycleScope runs coroutines on the main dispatcher
 * under a Job tied to the fragment lifecycle. onCreate registers the scope as a lifecycle
 * observer. The Job is created on start, cancelled on pause and rebuilt on resume, so coroutines
 * launched in it stop whenever the dialog pauses.
 */
package net.bravidex.darksky.fragments;

import app.debug.LocationSearchFragment;
import app.debug.SafeDialogFragment;

import android.os.Bundle;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import kotlin.coroutines.CoroutineContext;

import java.util.HashMap;

public abstract class LifecycleCoroutineDialogFragment extends SafeDialogFragment {

    public static final class UiLifecycleScope implements CoroutineScope, LifecycleObserver {

        /**
         * Null until the first ON_START, so the coroutine context can only be built after the
         * fragment has started.
         */
        public Job job;

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public final void onCreate() {
            job = JobKt.Job((Job) null);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public final void onResume() {
            // A pause without a stop leaves the job cancelled, so replace it here.
            if (job.isCancelled()) {
                job = JobKt.Job((Job) null);
            }
        }

        @Override
        public CoroutineContext getCoroutineContext() {
            // Coroutines launched in this scope become children of the current job and dispatch on
            // the main thread.
            return job.plus(Dispatchers.getMain());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public final void destroy() {
            job.cancel(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lifecycle lifecycle = getLifecycle();
        // scope is a field initialiser, so it already exists when onCreate registers it here.
        lifecycle.addObserver(scope);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // drop the cached view lookups of the concrete dialog
        HashMap viewCache = ((LocationSearchFragment) this).findViewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    public final LifecycleCoroutineDialogFragment.UiLifecycleScope scope = new UiLifecycleScope();
}
