// Stand-in for the Velocity proxy API (not the real proxy): only what the plug-ins call.
package com.velocitypowered.api.proxy.messages;

/** Something a plug-in message can come from. */
public interface ChannelMessageSource {
}
