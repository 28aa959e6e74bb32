package com.melrelia.system.eventbus.api;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * With this service system events can be sent to receiving sender Systemreceiver.<br>
 */
@ProviderType
public interface SystemEventbusService {

    /**
     * Register a system receiver that listens to system events of topic and can receive events.<br>
     * 
     * @param receiver the system receiver
     */
    void registerReceiver(SystemReceiver receiver);

    /**
     * Unregisters a system receiver .<br>
     * 
     * @param receiver the receiver
     */
    void unregisterReceiver(SystemReceiver receiver);

    /**
     * Posts a new event to all system receivers that listens to the specific topic.
     * 
     * @param topic the event topic
     * @param properties the properties
     */
    void postEvent(long id, SystemSender sender, String topic, Properties properties);

}
