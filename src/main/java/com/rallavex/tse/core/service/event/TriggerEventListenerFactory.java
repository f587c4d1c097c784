/*
 * Keeps one running EventListener per configured MQ listener name and rebuilds that set from
 * TriggerEventProperties. Spring calls afterPropertiesSet once injection is done, and that runs
 * refresh(). refresh() closes listeners whose names are gone from config, rebuilds those whose
 * brokers, topic, type or properties differ, and builds the ones not yet running. Each start goes
 * through registerListener, which records the listener in runningEventListenerMap and runs its
 * start on the shared thread pool, while close removes it again. Both refresh methods are
 * synchronized, so their close-and-register steps never interleave.
 */
package com.rallavex.tse.core.service.event;

import com.rallavex.starmap.scheduler.trigger.event.ProcessEventPublisher;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * trigger listener factory
 *
 */
@Service
public class TriggerEventListenerFactory implements InitializingBean, ApplicationContextAware, EnvironmentAware {

    private static final Logger log = LoggerFactory.getLogger(TriggerEventListenerFactory.class);

    /**
     * Keyed by listener name. It is a concurrent map, so refresh() can remove entries through
     * close while iterating it.
     */
    private final Map<String,EventListener> runningEventListenerMap = new ConcurrentHashMap<>();

    /**
     * Tasks never wait in a queue: with a SynchronousQueue and an unbounded maximum, each submit
     * hands start to an idle thread or creates a new one, so one listener's start never waits
     * behind another's. A zero keep-alive ends threads beyond the core count as soon as they go
     * idle.
     */
    private ExecutorService executorService = new ThreadPoolExecutor(
            // core pool size
            Runtime.getRuntime().availableProcessors(),
            // maximum pool size
            Integer.MAX_VALUE,
            // thread idle time
            0L,
            // idle time unit
            TimeUnit.MILLISECONDS,
            // 临时存储元素的阻塞队列，每个 put 必须等待一个take，该队列不存储元素
            new SynchronousQueue<>(),
            new TseDefaultThreadFactory("TriggerEventListener")
    );


    @Resource
    private TriggerEventProperties triggerEventProperties;

    @Value("${spring.application.name}")
    private String applicationName;

    @Resource
    private ProcessEventPublisher processEventPublisher;

    private ApplicationContext applicationContext;

    private Environment environment;

    public ProcessEventPublisher getProcessEventPublisher() {
        return processEventPublisher;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Returns the live map itself, so callers see listeners added or removed by later refreshes.
     */
    public Map<String, EventListener> getEventListener() {
        return runningEventListenerMap;
    }

    /**
     * refresh named listener
     * */
    public synchronized void refresh(String name) {
        // Only a listener that is currently running is acted on; an unknown name does nothing,
        // even if it is configured. The same instance is closed, then registered and started again
        // only when its name is still in config; its properties are neither compared nor updated
        // here.
        EventListener listener = runningEventListenerMap.get(name);
        if (Objects.nonNull(listener)) {
            // close first
            close(listener);
            Map<String, TriggerEventProperties.MqListenerProperties> namedListenerProperties = getListenerProperties();
            if (namedListenerProperties.containsKey(name)) {
                registerListener(listener);
            }
        }
    }

    /**
     * Indexes the configured listeners by name. If two entries share a name, the later one wins.
     * An empty or absent list yields an empty map, and refresh() then closes every running
     * listener.
     */
    private Map<String, TriggerEventProperties.MqListenerProperties> getListenerProperties() {
        List<TriggerEventProperties.MqListenerProperties> mqListeners = triggerEventProperties.getMqListeners();
        Map<String, TriggerEventProperties.MqListenerProperties> namedListenerProperties = new HashMap<>();
        if (CollectionUtils.isNotEmpty(mqListeners)) {
            for (TriggerEventProperties.MqListenerProperties mqListener : mqListeners) {
                namedListenerProperties.put(mqListener.getName(), mqListener);
            }
        }
        return namedListenerProperties;
    }

    /**
     * refresh listeners by event config
     * */
    public synchronized void refresh() {
        // get named listener properties
        Map<String, TriggerEventProperties.MqListenerProperties> namedListenerProperties = getListenerProperties();
        // close unused listeners
        for (Map.Entry<String, EventListener> namedListener : runningEventListenerMap.entrySet()) {
            if (!namedListenerProperties.containsKey(namedListener.getKey())) {
                close(namedListener.getValue());
            }
        }
        // override changed properties
        for (Map.Entry<String, TriggerEventProperties.MqListenerProperties> configNamedListener : namedListenerProperties.entrySet()) {
            EventListener listener = runningEventListenerMap.get(configNamedListener.getKey());
            if (Objects.nonNull(listener)) {
                // A listener whose config is unchanged keeps running untouched; otherwise it is
                // closed and replaced by a freshly built one under the same name.
                if (ifPropertiesChanged(listener.getProperties(), configNamedListener.getValue())) {
                    // copy new properties
                    copyToListenerProperties(configNamedListener.getValue(), listener.getProperties());
                    // close first
                    close(listener);
                    listener = buildEventListener(configNamedListener.getValue());
                    registerListener(listener);
                }
            } else {
                // not running yet, build new
                listener = buildEventListener(configNamedListener.getValue());
                registerListener(listener);
            }
        }
    }

    /**
     * build event listener from config
     * */
    private EventListener buildEventListener(TriggerEventProperties.MqListenerProperties config) {
        EventListenerProperties eventListenerProperties = new EventListenerProperties();
        copyToListenerProperties(config, eventListenerProperties);

        // no listener type is supported yet
        throw new UnsupportedOperationException("un support build event listener");
    }

    /**
     * copy config properties to listener properties
     * */
    private void copyToListenerProperties(TriggerEventProperties.MqListenerProperties config, EventListenerProperties listenerProperties) {
        listenerProperties.setBrokers(config.getBrokers());
        listenerProperties.setTopic(config.getTopic());
        listenerProperties.setType(config.getType());
        // Copies into a new HashMap so later edits to the config map do not reach the listener's
        // map; a config without properties still gets a fresh empty map.
        Map<String, String> properties = new HashMap<>();
        if (CollectionUtils.isNotEmpty(config.getProperties())) {
            properties.putAll(config.getProperties());
        }
        listenerProperties.setProperties(properties);
    }

    /**
     * if properties changed,return true,else false
     * */
    private boolean ifPropertiesChanged(EventListenerProperties properties, TriggerEventProperties.MqListenerProperties newProperties) {
        // Example: with the same brokers, topic and type, properties {a=1} against {a=2} make
        // equalsProperties false, so this returns true and the listener is rebuilt.
        if (Objects.equals(newProperties.getBrokers(), properties.getBrokers())
                && Objects.equals(newProperties.getTopic(), properties.getTopic())
                && Objects.equals(newProperties.getType(), properties.getType())
                && equalsProperties(newProperties.getProperties(), properties.getProperties())) {
            return false;
        }
        return true;
    }

    /**
     * if properties equals,return true,else false
     * */
    private boolean equalsProperties(Map<String, String> properties, Map<String, String> otherProperties) {
        List<String> leftKeys = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(properties)) {
            leftKeys.addAll(properties.keySet());
        }
        List<String> rightKeys = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(otherProperties)) {
            rightKeys.addAll(otherProperties.keySet());
        }

        // Equal key counts plus a value check in each direction prove the maps equal. For example,
        // {a=1} against {b=1} has one key on each side, but properties.get("a") is 1 while
        // otherProperties.get("a") is null, so the method returns false. If one side has no keys,
        // the other must have none too, so neither loop runs.
        if (leftKeys.size() != rightKeys.size()) {
            return false;
        }

        for(String leftKey : leftKeys) {
            if (!Objects.equals(properties.get(leftKey), otherProperties.get(leftKey))) {
                return false;
            }
        }

        for(String rightKey : rightKeys) {
            if (!Objects.equals(properties.get(rightKey), otherProperties.get(rightKey))) {
                return false;
            }
        }
        return true;
    }

    private void registerListener(EventListener eventListener) {
        // The listener is recorded before start is submitted, so it can be found and closed while
        // start is still running. A name already present is overwritten without closing the
        // earlier listener.
        runningEventListenerMap.put(eventListener.getName(), eventListener);
        log.info("register listener:{}", eventListener.getName());
        executorService.submit(eventListener::start);
    }

    private void close(EventListener closeable) {
        if (Objects.isNull(closeable)) {
            return;
        }
        // A failed close is only logged. The listener is still dropped from the map, so a later
        // register under the same name goes ahead.
        try {
            closeable.close();
        } catch (IOException e) {
            log.error("close listener " + closeable.getName() + " error :{}", closeable);
            log.error("error info :", e);
        }
        runningEventListenerMap.remove(closeable.getName());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        refresh();
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
