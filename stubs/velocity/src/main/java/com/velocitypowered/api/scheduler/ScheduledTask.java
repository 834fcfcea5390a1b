// Stand-in for the Velocity proxy API (not the real proxy): only what the plug-ins call.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
}
