/*
 * Dialog that acts as its own lifecycle owner and back-press owner, keeping a lazily built
 * registry in a and a dispatcher in b and forwarding its callbacks to them. Back presses go to b,
 * whose fallback runs the normal Dialog back handling through d. onCreate, onStart and onStop each
 * make sure a registry exists before passing it an event. onStop then drops the registry, so a
 * later start works with a fresh one.
 */
package androidx.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.l_2;

import checks.Checks;

/**
 * 应用组件的基本弹窗
 */
public class i_2 extends Dialog implements androidx.lifecycle.k, m_2 {
    public l_2 a;

    public final OnBackPressedDispatcher b;

    /**
     * If no registered callback handles Back, the dispatcher falls back to Dialog's own behaviour
     * through d().
     */
    public i_2(Context context, int i) {
        super(context, i);
        Checks.checkParameterNotNull(context, "context");
        // The lambda captures this dialog, so the dispatcher's fallback calls d() for this
        // instance.
        b = new OnBackPressedDispatcher(() -> d(this));
    }

    public static void d(i_2 this$0) {
        Checks.checkParameterNotNull(this$0, "this$0");
        // Goes through the private bridge to reach Dialog.onBackPressed, because calling
        // this.onBackPressed would route back into the dispatcher.
        this$0.super$onBackPressed();
    }

    @Override
    public final OnBackPressedDispatcher a() {
        return this.b;
    }

    /**
     * 绑定生命周期
     */
    @Override
    public final l_2 l() {
        l_2 registry = this.a;
        if (registry != null) {
            return registry;
        }
        l_2 created = new l_2(this);
        this.a = created;
        return created;
    }

    @Override
    public final void onBackPressed() {
        this.b.b();
    }

    /**
     * 绑定生命周期；API 33 起绑定系统返回调度器后调用c()重新注册
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // From API 33 the dispatcher receives the window's OnBackInvokedDispatcher, which exists
        // after super.onCreate, and c() then redoes its registration.
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackPressedDispatcher dispatcher = this.b;
            dispatcher.e = getOnBackInvokedDispatcher();
            dispatcher.c();
        }
        l_2 registry = this.a;
        if (registry == null) {
            registry = new l_2(this);
            this.a = registry;
        }
        registry.e(androidx.lifecycle.g_2.b_2.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        l_2 registry = this.a;
        if (registry == null) {
            registry = new l_2(this);
            this.a = registry;
        }
        // onStart reports ON_RESUME, not ON_START, to the registry.
        registry.e(androidx.lifecycle.g_2.b_2.ON_RESUME);
    }

    @Override
    public void onStop() {
        l_2 registry = this.a;
        if (registry == null) {
            registry = new l_2(this);
            this.a = registry;
        }
        registry.e(androidx.lifecycle.g_2.b_2.ON_DESTROY);
        // Clearing a after ON_DESTROY makes the next call to l(), onCreate or onStart build a new
        // registry.
        this.a = null;
        super.onStop();
    }

    private void super$onBackPressed() {
        super.onBackPressed();
    }
}
