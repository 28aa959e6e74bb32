/*
 * Signals failures of the event bus service; both constructors pass ServiceException.SUBCLASSED as
 * the type, with or without a cause.
 */
package com.melrelia.system.eventbus.api;

import org.osgi.framework.ServiceException;

public class SystemEventbusServiceException extends ServiceException {

    private static final long serialVersionUID = 1398695946678025784L;

    public SystemEventbusServiceException(String message, Throwable cause) {
        super(message, ServiceException.SUBCLASSED, cause);
    }

    public SystemEventbusServiceException(String message) {
        super(message, ServiceException.SUBCLASSED);
    }

}
