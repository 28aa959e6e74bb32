@Version("1.0.0")
package com.melrelia.system.eventbus.provider;

import org.osgi.annotation.versioning.Version;
