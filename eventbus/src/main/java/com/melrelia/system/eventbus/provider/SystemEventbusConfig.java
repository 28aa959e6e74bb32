/*
 * Configuration read at activation; name() becomes the identifier of the asynchronous event bus.
 */
package com.melrelia.system.eventbus.provider;

import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition
@interface SystemEventbusConfig {

    String name() default "default";

    String description() default "";

    String version() default "1.0.0";
}
