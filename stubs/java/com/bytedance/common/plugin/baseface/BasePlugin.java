// Stand-in for the plug-in framework of the host app: the base class that plug-ins extend.
package com.bytedance.common.plugin.baseface;

public abstract class BasePlugin {
}
