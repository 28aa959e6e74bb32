/**
 * Marks the event bus API package as version 1.0.0 for OSGi.
 */
@Version("1.0.0")
package com.melrelia.system.eventbus.api;

import org.osgi.annotation.versioning.Version;
