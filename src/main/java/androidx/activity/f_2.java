/*
 * Carries a request code and a synchronous result to the registry held in c. When run() executes,
 * the code is mapped to a key, and the value is either handed to that key's callback or stored in
 * the registry's g map under that key.
 */
package androidx.activity;

import contract.ResultContract;

/**
 * 开始处理回调：有已注册的回调时分发结果，否则暂存结果
 */
public final class f_2 implements Runnable {
    public final ComponentActivity$b c;

    public final int a;

    public final ResultContract.SyncResult b;

    public f_2(final ComponentActivity$b registry, final int requestCode, final ResultContract.SyncResult result) {
        this.c = registry;
        this.a = requestCode;
        this.b = result;
    }

    @Override
    public final void run() {
        androidx.activity.result.Helpers registry = this.c;
        int requestCode = a;
        Object value = b.value;
        // A request code with no key is dropped: nothing is delivered or stored.
        String key = (String) registry.b.get(requestCode);
        if (key != null) {
            androidx.activity.result.Helpers.a_2 holder = (androidx.activity.result.Helpers.a_2) registry.f.get(key);
            if (holder != null) {
                androidx.activity.result.b_2 callback = holder.a;
                if (callback != null) {
                    // Delivery depends on removing the key from e, so once the key has left e,
                    // later results for it are neither delivered nor stored.
                    if (registry.e.remove(key)) {
                        callback.a(value);
                    }
                    return;
                }
            }
            // Without a callback, the value is parked in g, replacing any earlier value for the
            // key, and the key is removed from h.
            registry.h.remove(key);
            registry.g.put(key, value);
        }
    }
}
