package com.melrelia.system.eventbus.example;

import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.system.eventbus.api.SystemReceiver;
import com.melrelia.system.eventbus.api.SystemSender;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example client of the {@link SystemEventbusService}: receives events of two topics, answers them and
 * reads the answers to its own events.
 */
@Component(immediate = true)
public class ExampleClient implements SystemReceiver, SystemSender {

    private static final Logger logger = LoggerFactory.getLogger(ExampleClient.class);

    @Reference
    private SystemEventbusService eventbusService;

    @Activate
    public void activate() {
        eventbusService.registerReceiver(this);

        Properties greeting = new Properties();
        greeting.setProperty("message", "hello");
        eventbusService.postEvent(1, this, "example/greeting", greeting);

        // without a sender no response comes back
        Properties status = new Properties();
        status.setProperty("state", "running");
        eventbusService.postEvent(2, null, "example/status", status);

        // no topic has a receiver any more, so the bus logs this event as dead
        eventbusService.unregisterReceiver(this);
        eventbusService.postEvent(3, this, "example/greeting", greeting);
    }

    @Override
    public Properties receiveSystemEvent(String topic, Properties properties) {
        logger.info("Received event on topic '{}': {}", topic, properties);
        Properties answer = new Properties();
        answer.setProperty("answer", "received " + topic);
        return answer;
    }

    @Override
    public Collection<String> getTopics() {
        return List.of("example/greeting", "example/status");
    }

    @Override
    public boolean receiveResponse(long id, String topic, Properties properties) {
        logger.info("Response to event {} on topic '{}': {}", id, topic, properties);
        return true;
    }

}
