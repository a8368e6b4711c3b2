/*
 * Ignores the accepted value and, only when SdkVersion.isRecent() is true, has the held dispatcher
 * redo its callback registration through c().
 */
package androidx.activity;

import core.SdkVersion;

import function.ValueConsumer;

/**
 * 接收启用状态变化，在新版系统上刷新返回回调的注册
 */
public final class k implements ValueConsumer {
    public final OnBackPressedDispatcher a;

    public k(OnBackPressedDispatcher onBackPressedDispatcher) {
        this.a = onBackPressedDispatcher;
    }

    @Override
    public final void accept(Object obj) {
        this.a.getClass();
        if (SdkVersion.isRecent()) {
            this.a.c();
        }
    }
}
