/*
 * Holds the tag that every SDK log line here is written under.
 */
package com.lanviza;

public class Config {

    public static final String TAG = "Lanviza";
}
