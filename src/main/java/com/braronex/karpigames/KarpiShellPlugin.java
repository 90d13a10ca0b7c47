package com.braronex.karpigames;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The shell's Capacitor plugin, registered by MainActivity before the bridge is built. */
@CapacitorPlugin(name = "KarpiShell")
public class KarpiShellPlugin extends Plugin {
}
