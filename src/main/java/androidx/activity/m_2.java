/*
 * Lifecycle owner that also hands out its back-press dispatcher.
 */
package androidx.activity;

/**
 * 返回处理器
 */
public interface m_2 extends androidx.lifecycle.LifecycleOwner {

    abstract OnBackPressedDispatcher a();
}
