package com.melrelia.system.eventbus.api;

import java.util.Collection;
import java.util.Properties;

/**
 * This class should be use to receive all posted system events. It can be registered as service to a {@link SystemEventbusService}
 * 
 * 
 */
public interface SystemReceiver {

    /**
     * This method is called if a new system event arises.<br> If the event has a {@link SystemSender} and properties are returned, they are sent back to the sender as response.
     */
    Properties receiveSystemEvent(String topic, Properties properties);

    /**
     * Read again on unregister and on every subscriber rebuild, so the set should stay the same
     * while the receiver is registered.
     */
    Collection<String> getTopics();

}
