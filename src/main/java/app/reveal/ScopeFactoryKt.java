package app.reveal;

import e.a.a.f_2;
import e.a.b0;
import e.a.p;
import e.a.q0;

import g.u.y;

public final class ScopeFactoryKt {
    /**
     * Builds a scope whose context is guaranteed to hold a job.
     */
    public static final p createScope() {
        i.m.e_2 coroutineContext = y.a((q0) null, 1, (Object) null).plus(b0.a());
        // Adds a job only when the context does not already hold one
        return new f_2(coroutineContext.get(q0.d) == null ? coroutineContext.plus(y.a((q0) null, 1, (Object) null)) : coroutineContext);
    }
}
