// Stand-in for the host API (Fabric's client entrypoint): the host calls onInitializeClient() after onInitialize().
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
