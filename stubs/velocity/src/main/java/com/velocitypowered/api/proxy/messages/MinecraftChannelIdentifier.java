// Stand-in for the Velocity proxy API (not the real proxy): only what the plug-ins call.
package com.velocitypowered.api.proxy.messages;

/** A namespace:name channel; two are equal when their ids are. */
public record MinecraftChannelIdentifier(String namespace, String name) implements ChannelIdentifier {
    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon <= 0 || colon == identifier.length() - 1 || !identifier.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid channel identifier " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier.substring(0, colon), identifier.substring(colon + 1));
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }
}
