package com.zalrevio.plugin.downloader;

/**
 * What a parse of the result operations returns to its caller.
 */
public class CommonDataRule {
}
