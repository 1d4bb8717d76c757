package com.lanviza.example;

import android.app.Activity;

/**
 * The host application's own main activity, which WelcomeActivity hands over to.
 */
public class MainActivity extends Activity {
}
