// Stand-in for the maker's logging bundle, which cannot be had: it logs the registration through slf4j.
package com.melrelia.common.logging.provider;

import com.melrelia.common.logging.api.LoggingService;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs through slf4j for every bundle that registers.
 */
@Component
public class LoggingServiceImpl implements LoggingService {

    private static final Logger logger = LoggerFactory.getLogger(LoggingServiceImpl.class);

    @Override
    public void register(BundleContext bc) {
        logger.info("Logging registered for bundle '{}'", bc.getBundle().getSymbolicName());
    }

}
