package com.solritia.videoplayer;

import android.os.Bundle;
import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;

/**
 * Stands for the Cordova app that loads the plugin: its main activity extends CordovaActivity and
 * takes its plugin entries from the plugin's own plugin.xml, as the app's config.xml would give
 * them.
 */
public class HostActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void loadConfig() {
        super.loadConfig();
        ConfigXmlParser parser = new ConfigXmlParser();
        try (FileReader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            parser.parse(xml);
        } catch (Exception e) {
            throw new IllegalStateException("plugin.xml cannot be read", e);
        }
        pluginEntries.addAll(parser.getPluginEntries());
    }

    public PluginManager getPluginManager() {
        return appView.getPluginManager();
    }
}
