package com.welvalia.generator;

import android.app.Application;

/* loaded from: classes.dex */
public class WelvaLiaApplication extends Application {
}
