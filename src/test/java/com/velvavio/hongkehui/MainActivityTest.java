/*
 * Checks that once MainActivity has started, its Cordova plugin manager yields an object of
 * exactly the named class for every plugin entry in config.xml.
 */
package com.velvavio.hongkehui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesThePluginsOfConfigXml() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PluginManager plugins = new PageBridge(activity).cordovaWebView().getPluginManager();
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        // Keeps the loop below from passing when there are no entries to check.
        assertFalse(config.getPluginEntries().isEmpty());
        for (PluginEntry entry : config.getPluginEntries()) {
            assertEquals(entry.pluginClass, plugins.getPlugin(entry.service).getClass().getName());
        }
        // Takes the activity through the rest of its lifecycle, so the plugins see pause, stop and
        // destroy.
        controller.pause().stop().destroy();
    }
}
