/*
 * Registers the plugin's entry class as a Spring component and hands the Halo plugin context to
 * BasePlugin.
 */
package la.nilai.friendlinksync;

import org.springframework.stereotype.Component;

import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

@Component
public class NilailaFriendLinkSyncPlugin extends BasePlugin {

    public NilailaFriendLinkSyncPlugin(PluginContext pluginContext) {
        super(pluginContext);
    }
}
