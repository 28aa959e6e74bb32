package com.melrelia.system.eventbus.provider;

import com.google.common.eventbus.Subscribe;
import com.melrelia.system.eventbus.api.SystemReceiver;
import com.melrelia.system.eventbus.api.SystemSender;

import java.util.Collection;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class for receiving events that are posted with a specific topic to the event bus
 *
 */
public class Subscriber {

    private static final Logger logger = LoggerFactory.getLogger(Subscriber.class);

    private String topic;
    private Collection<SystemReceiver> receivers;

    /**
     * receivers is a snapshot taken at construction. It is replaced as a whole, by a new
     * Subscriber, whenever the receivers of the topic change.
     */
    public Subscriber(String topic, Collection<SystemReceiver> receivers) {
        this.topic = topic;
        this.receivers = receivers;
    }

    /**
     * The bus hands every Event to every Subscriber, so each Subscriber drops foreign topics
     * itself. synchronized serialises events for this topic across pool threads.
     */
    @Subscribe
    public synchronized void receiveSystemEvent(Event event) {

        if (!event.getTopic().equals(this.topic)) {
            return;
        } else {
            logger.debug("match event with topic '{}' and map {}", this.topic, event.getProperties());

            // The event will be send to all receivers of the (for that specific) topic
            for (SystemReceiver receiver : receivers) {
                // Receiving and processing of the event
                Properties properties = receiver.receiveSystemEvent(topic, event.getProperties());

                // If the event has a sender and the receiver returned properties, send them back as response
                SystemSender sender = event.getSender();
                // Responses are sent per receiver, so one id may be answered several times, in no
                // fixed order.
                if (sender != null && properties != null) {
                    logger.debug("send back response with map " + properties);
                    sender.receiveResponse(event.getId(), this.topic, properties);
                }
            }
        }

    }
}
