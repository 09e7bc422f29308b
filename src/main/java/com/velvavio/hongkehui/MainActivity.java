package com.velvavio.hongkehui;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher: a Cordova activity that loads the launch url of res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
