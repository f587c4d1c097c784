/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Component
public class TaskObserverWrapper {
    private final List<TaskObserver> observers = new CopyOnWriteArrayList<>();

    public void registerObserver(TaskObserver observer) {
        observers.add(observer);
    }
}
