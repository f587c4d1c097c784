/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.message;

/** Where the scheduler hands the tasks it publishes. */
public interface MessageChannel<T> {
    void sendMessage(Message<T> message);
}
