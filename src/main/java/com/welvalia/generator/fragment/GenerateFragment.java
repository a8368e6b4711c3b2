/*
 * Shows generated text in a scrolling preview and hides and disables its root layout whenever the
 * fragment should not be interactive. Lifecycle and visibility callbacks all funnel into
 * setViewsEnabled. The public methods updatePreview and clearPreview replace the text. All view
 * fields stay null until onCreateView runs, so calls made earlier do nothing.
 */
package com.welvalia.generator.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.welvalia.generator.R;

/**
 * 预览界面 Fragment
 */
public class GenerateFragment extends Fragment {

    private static final String TAG = "GenerateFragment";

    private TextView tvPreview;
    private NestedScrollView scrollViewPreview;
    private View rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate, container, false);
        
        // 初始化视图
        rootLayout = view.findViewById(R.id.rootLayout);
        tvPreview = view.findViewById(R.id.tvPreview);
        scrollViewPreview = view.findViewById(R.id.scrollViewPreview);
        
        // 初始化时禁用所有交互
        setViewsEnabled(false);
        
        // The view is returned invisible; onResume, through checkVisibilityAndUpdateState, is what
        // first makes it visible.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkVisibilityAndUpdateState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always hides the layout, whatever the user-visible hint is.
        setViewsEnabled(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is resumed; in that case onResume recomputes the
        // state later.
        if (isResumed()) {
            checkVisibilityAndUpdateState();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment enables it directly, without the resume and user-visible-hint
        // checks used by checkVisibilityAndUpdateState.
        setViewsEnabled(!hidden);
    }

    /**
     * 检查可见性并更新状态
     */
    private void checkVisibilityAndUpdateState() {
        // All three conditions must hold; for example, a resumed fragment whose user-visible hint
        // is false stays invisible.
        boolean shouldEnable = isResumed() && getUserVisibleHint() &&
                              getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        setViewsEnabled(shouldEnable);
    }

    /**
     * 设置视图的启用/禁用状态
     */
    private void setViewsEnabled(boolean enabled) {
        // This guards against calls before onCreateView, such as setUserVisibleHint or
        // onHiddenChanged arriving early.
        if (rootLayout == null)
            return;

        if (enabled) {
            // 启用所有交互
            rootLayout.setVisibility(View.VISIBLE);
            rootLayout.setEnabled(true);
            rootLayout.setClickable(true);
            rootLayout.setFocusable(true);
            rootLayout.setOnTouchListener(null);
            
            Log.d(TAG, "Fragment\u5df2\u542f\u7528 - VISIBLE");
        } else {
            // 禁用所有交互
            rootLayout.setVisibility(View.INVISIBLE);
            // INVISIBLE keeps the layout's space in its parent, unlike GONE.
            rootLayout.setEnabled(false);
            rootLayout.setClickable(false);
            rootLayout.setFocusable(false);
            rootLayout.setOnTouchListener(null);
            
            Log.d(TAG, "Fragment\u5df2\u7981\u7528 - INVISIBLE");
        }
    }

    /**
     * 更新预览内容
     */
    public void updatePreview(String content) {
        // Before onCreateView, tvPreview is null and the content is dropped, not queued.
        if (tvPreview != null) {
            tvPreview.setText(content);
            
            // 自动滚动到底部
            scrollToBottom();
        }
    }

    /**
     * 自动滚动到底部
     */
    private void scrollToBottom() {
        if (scrollViewPreview != null) {
            // Posting defers the scroll until after the new text has been laid out, so fullScroll
            // measures the updated height.
            scrollViewPreview.post(new Runnable() {
                @Override
                public void run() {
                    scrollViewPreview.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * 清空预览内容
     */
    public void clearPreview() {
        if (tvPreview != null) {
            // Unlike updatePreview, this resets the text without scrolling.
            tvPreview.setText("\u5f85\u751f\u6210...\n\n\u70b9\u51fb\u5de6\u4e0a\u89d2\u83dc\u5355\u6309\u94ae\u6253\u5f00\u914d\u7f6e\u9762\u677f");
        }
    }
}
