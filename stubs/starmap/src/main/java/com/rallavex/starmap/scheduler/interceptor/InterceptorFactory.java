/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registered interceptors; the first registered is the outermost. */
public class InterceptorFactory {
    private final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();

    public void register(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    /** The chain of every interceptor around the given last step. */
    public Invoker chain(Invoker last) {
        Invoker invoker = last;
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            Interceptor interceptor = interceptors.get(i);
            Invoker next = invoker;
            invoker = context -> interceptor.execute(next, context);
        }
        return invoker;
    }
}
