package com.melrelia.system.eventbus.api;

import java.util.Properties;

/**
 * This Interface must implemented by a client that sends a special message and needs a response - on this response the client must react.
 * 
 */
public interface SystemSender {

    /**
     * Called once for each receiver that returns properties. One id can get several responses, and
     * the return value is ignored.
     */
    boolean receiveResponse(long id, String topic, Properties properties);

}
