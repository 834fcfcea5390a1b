// Stand-in for the Velocity proxy API (not the real proxy): only what the plug-ins call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's connection to a backend server. */
public interface ServerConnection extends ChannelMessageSource {
    ServerInfo getServerInfo();
}
