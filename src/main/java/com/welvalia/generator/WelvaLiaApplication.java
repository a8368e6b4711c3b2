/*
 * Application subclass that adds nothing to the platform Application class.
 */
package com.welvalia.generator;

import android.app.Application;

public class WelvaLiaApplication extends Application {
}
