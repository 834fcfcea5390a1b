// Stand-in for the Velocity proxy API (not the real proxy): only what the plug-ins call.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    Optional<String> getVersion();
}
