// Stand-in for the Paper server API (not the real server): only what the plug-ins call.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {
    DialogBase base();

    DialogType type();

    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        value.accept(() -> builder);
        return builder.build();
    }
}
