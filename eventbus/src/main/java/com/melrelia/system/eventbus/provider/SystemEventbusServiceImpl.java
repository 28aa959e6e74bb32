/*
 * Implements the event bus service on a Guava AsyncEventBus, keeping one set of receivers and, per
 * topic, a Subscriber that holds a snapshot of the receivers listing that topic. Registering or
 * unregistering a receiver first updates the set, then rebuilds or drops the Subscriber of each of
 * its topics. Posted events are wrapped in Event and delivered on pooled threads, where each
 * Subscriber filters by topic and forwards responses to the sender. activate must run first, since
 * it creates the bus and the collections.
 */
package com.melrelia.system.eventbus.provider;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.system.eventbus.api.SystemEventbusServiceException;
import com.melrelia.system.eventbus.api.SystemReceiver;
import com.melrelia.system.eventbus.api.SystemSender;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation of the {@link SystemEventbusService} registers and unregisters event listeners {@link SystemReceiver} to the event bus. <br>
 * For every topic will be registered a {@link Subscriber} that receives all events with this topic.<br>
 *
 */
@Designate(ocd = SystemEventbusConfig.class)
@Component(name = "com.melrelia.system.eventbus")
public class SystemEventbusServiceImpl implements SystemEventbusService {

    private static final Logger logger = LoggerFactory.getLogger(SystemEventbusServiceImpl.class);

    @Reference
    private LoggingService loggingService;

    private ExecutorService executor;
    private EventBus eventBus;
    private Set<SystemReceiver> eventReceivers;
    private Map<String, Subscriber> eventSubscribers;

    @Activate
    public void activate(BundleContext bc, SystemEventbusConfig config) {
        loggingService.register(bc);
        executor = Executors.newCachedThreadPool();
        // The cached pool creates threads on demand and reuses idle ones; the AsyncEventBus hands
        // each delivery to it, so postEvent returns before any receiver runs.
        eventBus = new AsyncEventBus(config.name(), executor);

        eventReceivers = new CopyOnWriteArraySet<>();
        eventSubscribers = new ConcurrentHashMap<>();

        DeadEventSubscriber deadEventSubscriber = new DeadEventSubscriber();
        // Dead events reach this subscriber only while no Subscriber is registered at all, because
        // every Subscriber accepts each Event and checks the topic itself.
        eventBus.register(deadEventSubscriber);
    }

    @Deactivate
    public void deactivate() {
        // Stops the pool from taking new work, while deliveries already handed to it still run.
        executor.shutdown();
    }

    @Override
    public void registerReceiver(SystemReceiver receiver) throws SystemEventbusServiceException {
        // Added before the topic loop so the rebuilt snapshots include this receiver; adding the
        // same receiver again leaves the set unchanged but still rebuilds its topics.
        eventReceivers.add(receiver);
        // subscribe the receiver with all its topics
        for (String topic : receiver.getTopics()) {
            // Example: A with topics {x} is registered, then B with {x, y}; the x Subscriber is
            // replaced by one holding {A, B}, and a new y Subscriber holds {B}.
            registerSystemEventSubscriber(topic);
        }
    }

    @Override
    public void unregisterReceiver(SystemReceiver receiver) throws SystemEventbusServiceException {
        // Removed first so the rebuild in unregisterSystemEventSubscriber leaves it out; for a
        // receiver never added, each of its topics is still rebuilt or dropped.
        eventReceivers.remove(receiver);
        for (String topic : receiver.getTopics()) {
            // unregister only the event listeners that are topic-specific
            unregisterSystemEventSubscriber(topic);
        }
    }

    @Override
    public void postEvent(long id, SystemSender sender, String topic, Properties properties) throws SystemEventbusServiceException {
        logger.debug("post event with topic '{}'", topic);

        Event event = new Event(id, sender, topic, properties);

        // Receivers and sender.receiveResponse run on executor threads; the response carries this
        // id so the sender can pair it with its request.
        eventBus.post(event);
    }

    // synchronized so that a Subscriber built from an older set of receivers never replaces a newer one
    private synchronized void registerSystemEventSubscriber(String topicName) {
        // A fresh HashSet snapshot; the Subscriber never sees later changes to eventReceivers,
        // which is why each register or unregister replaces it.
        Collection<SystemReceiver> receiversOfTopic = getEventReceiversOfTopic(topicName);
        Subscriber subscriber = new Subscriber(topicName, receiversOfTopic);
        Subscriber previous = eventSubscribers.put(topicName, subscriber);
        // only one subscriber per topic may stay registered
        if (previous != null) {
            // Without this, the old Subscriber would stay on the bus and each event of the topic
            // would reach its receivers a second time.
            eventBus.unregister(previous);
        }
        eventBus.register(subscriber);
    }

    private synchronized void unregisterSystemEventSubscriber(String topicName) {
        Set<SystemReceiver> receiversOfTopic = getEventReceiversOfTopic(topicName);

        // Example: B with {x, y} is removed while A still lists x; x is rebuilt with {A}, and y,
        // now empty, loses its Subscriber.
        if (receiversOfTopic.isEmpty()) {
            logger.debug("No more event receiver for topicName '{}' exists; remove subscriber for topic", topicName);
            Subscriber subscriber = eventSubscribers.remove(topicName);
            if (subscriber != null) {
                eventBus.unregister(subscriber);
            }
        } else {
            // replace the subscriber so that it only holds the remaining receivers
            registerSystemEventSubscriber(topicName);
        }
    }

    /**
     * Reads getTopics of every registered receiver at call time; a receiver listing a topic twice
     * is still added once, and no match gives an empty set.
     */
    private Set<SystemReceiver> getEventReceiversOfTopic(String topicName) {
        Set<SystemReceiver> receiversOfTopic = new HashSet<SystemReceiver>();

        for (SystemReceiver receiver : eventReceivers) {
            for (String receiverTopic : receiver.getTopics()) {
                if (receiverTopic.equals(topicName)) {
                    receiversOfTopic.add(receiver);
                }
            }
        }
        return receiversOfTopic;
    }

}
