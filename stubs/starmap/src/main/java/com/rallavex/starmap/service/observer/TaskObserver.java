/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.observer;

/** An observer of tasks that the program may register; this stand-in keeps them only. */
public interface TaskObserver {
}
