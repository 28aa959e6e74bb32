package com.melrelia.system.eventbus.provider;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple class for logging dead events.<br>
 * This case arises if there is no subscriber that listen to a specific topic.
 * 
 */
public class DeadEventSubscriber {
    private static final Logger logger = LoggerFactory.getLogger(DeadEventSubscriber.class);

    private static final int MAX_DEAD_EVENTS = 100;

    List<DeadEvent> deadEvents = new ArrayList<>();

    @Subscribe
    public void handleDeadEvent(DeadEvent deadEvent) {
        // The cast holds because postEvent only ever posts Event instances. Any other type posted
        // to this bus would throw here.
        Event event = (Event) deadEvent.getEvent();
        logger.warn("No subscriber found for topic '{}'", event.getTopic());
        // Only the latest dead events are kept, so the list stays bounded.
        if (deadEvents.size() == MAX_DEAD_EVENTS) {
            deadEvents.remove(0);
        }
        deadEvents.add(deadEvent);
    }

    public List<DeadEvent> getDeadEvents() {
        return deadEvents;
    }

}
