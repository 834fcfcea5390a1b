// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
