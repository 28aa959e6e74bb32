/*
 * Carries one posted event: the id, optional sender, topic and properties from postEvent, with the
 * properties stored by reference. The bus hands it to every Subscriber, which matches the topic
 * and uses the sender and id to return responses. No field is reassigned after construction.
 */
package com.melrelia.system.eventbus.provider;

import com.melrelia.system.eventbus.api.SystemSender;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class Event {

    private AtomicLong id;
    private String topic;
    private Properties properties;
    private SystemSender sender;
    public final static String RESPONSE = "_RESPONSE";

    public Event(long id, SystemSender sender, String topic, Properties properties) {
        this.id = new AtomicLong(id);
        this.sender = sender;
        this.topic = topic;
        this.properties = properties;
    }

    public synchronized SystemSender getSender() {
        return sender;
    }

    public synchronized String getTopic() {
        return topic;
    }

    public synchronized Properties getProperties() {
        return properties;
    }

    public synchronized long getId() {
        return id.get();
    }

}
