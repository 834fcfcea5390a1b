// Stand-in for the Velocity proxy API (not the real proxy): only what the plug-ins call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;

public interface ProxyServer {
    ChannelRegistrar getChannelRegistrar();

    Collection<RegisteredServer> getAllServers();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    int getPlayerCount();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
