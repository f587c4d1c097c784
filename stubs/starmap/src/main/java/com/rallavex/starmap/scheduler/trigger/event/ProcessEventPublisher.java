/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.trigger.event;

import org.springframework.stereotype.Component;

/** Handed to the program's event listeners; no listener type is built yet, so it carries nothing. */
@Component
public class ProcessEventPublisher {
}
