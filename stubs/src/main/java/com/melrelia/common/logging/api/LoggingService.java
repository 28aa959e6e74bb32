// Stand-in for the maker's logging bundle, which cannot be had: only the member the event bus calls.
package com.melrelia.common.logging.api;

import org.osgi.framework.BundleContext;

/**
 * Sets up logging for a bundle.
 */
public interface LoggingService {

    /**
     * Registers logging for the bundle of the given context.
     * 
     * @param bc the context of the bundle that logs
     */
    void register(BundleContext bc);

}
