/*
 * Shows the signed-in user's membership card, app version and a menu of account actions, and
 * handles logout. On view creation and on every resume it reads membership from UserManager and
 * relabels the card. Most menu rows simply open another activity, while contact and update open a
 * dialog or an update check. Logout is a chain: a confirm dialog, a short animation, a
 * fire-and-forget offline report, then clearing of user data and token and a restart at the login
 * screen with the task cleared.
 */
package com.welvalia.generator.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welvalia.generator.ConsumptionRecordActivity;
import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.PersonalInfoActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.api.UserApiService;
import com.welvalia.generator.utils.AppUpdateManager;
import com.welvalia.generator.utils.ModernDialog;
import com.welvalia.generator.utils.UserManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 个人中心 Fragment
 * 显示会员信息、功能选项
 */
public class ProfileFragment extends Fragment {
    
    // 会员卡
    private TextView tvMemberTitle, tvMemberDesc;
    /**
     * Its label switches between open and renew by membership, but either way a click opens the
     * same recharge screen.
     */
    private Button btnOpenMember;
    
    // 功能选项
    private LinearLayout layoutPersonalInfo;
    private LinearLayout layoutMemberRecharge;
    private LinearLayout layoutConsumptionRecord;
    private LinearLayout layoutContactService;
    private LinearLayout layoutAppUpdate;
    private TextView tvVersion;
    
    // 登出按钮
    private Button btnLogout;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        
        // Views must be bound first, because loadUserProfile and setupListeners only act on fields
        // that initViews has filled; any view missing from the layout stays null and is skipped.
        initViews(view);
        loadUserProfile();
        setupListeners();
        
        return view;
    }
    
    /**
     * 初始化控件
     */
    private void initViews(View view) {
        // 会员卡
        tvMemberTitle = view.findViewById(R.id.tvMemberTitle);
        tvMemberDesc = view.findViewById(R.id.tvMemberDesc);
        btnOpenMember = view.findViewById(R.id.btnOpenMember);
        
        // 功能选项
        layoutPersonalInfo = view.findViewById(R.id.layoutPersonalInfo);
        layoutMemberRecharge = view.findViewById(R.id.layoutMemberRecharge);
        layoutConsumptionRecord = view.findViewById(R.id.layoutConsumptionRecord);
        layoutContactService = view.findViewById(R.id.layoutContactService);
        layoutAppUpdate = view.findViewById(R.id.layoutAppUpdate);
        tvVersion = view.findViewById(R.id.tvVersion);
        
        // 登出按钮
        btnLogout = view.findViewById(R.id.btnLogout);
    }
    
    /**
     * 加载用户信息
     */
    private void loadUserProfile() {
        // When the fragment is not attached there is no context for UserManager, so nothing is
        // refreshed.
        if (getContext() == null) return;
        
        UserManager userManager = UserManager.getInstance(getContext());
        
        // 更新会员卡
        userManager.getPhone();
        // Membership alone picks the card text; for example, a non-member sees the "open now"
        // label, and after a recharge onResume reruns this with the new value.
        updateMemberUI(userManager.isMember());
        
        // 显示版本号
        if (tvVersion != null) {
            // The version is prefixed with "V"; if the package lookup fails, getVersionName
            // supplies a fixed fallback string.
            tvVersion.setText("V" + getVersionName());
        }
    }
    
    /**
     * 更新会员UI
     */
    private void updateMemberUI(boolean isMember) {
        // Both branches set the same three views, so each refresh fully overwrites the previous
        // state.
        if (isMember) {
            if (tvMemberTitle != null) {
                tvMemberTitle.setText("💎 VIP会员");
            }
            if (tvMemberDesc != null) {
                tvMemberDesc.setText("✅ 已开通会员 | 无限制使用所有生成器");
            }
            if (btnOpenMember != null) {
                btnOpenMember.setText("续费");
            }
        } else {
            if (tvMemberTitle != null) {
                tvMemberTitle.setText("💎 会员尊享特权");
            }
            if (tvMemberDesc != null) {
                tvMemberDesc.setText("无限制使用所有生成器");
            }
            if (btnOpenMember != null) {
                btnOpenMember.setText("立即开通");
            }
        }
    }
    
    /**
     * 设置监听器
     */
    private void setupListeners() {
        // 开通/续费会员
        if (btnOpenMember != null) {
            btnOpenMember.setOnClickListener(v -> {
                // The press animation starts and the recharge screen opens at once; the animation
                // does not delay navigation.
                animateButtonPress(v);
                startActivity(new Intent(getActivity(), MemberRechargeActivity.class));
            });
        }
        
        // 个人资料
        if (layoutPersonalInfo != null) {
            layoutPersonalInfo.setOnClickListener(v -> {
                startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
            });
        }
        
        // 会员充值
        if (layoutMemberRecharge != null) {
            layoutMemberRecharge.setOnClickListener(v -> {
                startActivity(new Intent(getActivity(), MemberRechargeActivity.class));
            });
        }
        
        // 消费记录
        if (layoutConsumptionRecord != null) {
            layoutConsumptionRecord.setOnClickListener(v -> {
                startActivity(new Intent(getActivity(), ConsumptionRecordActivity.class));
            });
        }
        
        // 联系客服
        if (layoutContactService != null) {
            layoutContactService.setOnClickListener(v -> {
                showContactServiceDialog();
            });
        }
        
        // 版本更新
        if (layoutAppUpdate != null) {
            layoutAppUpdate.setOnClickListener(v -> {
                AppUpdateManager.getInstance(getContext()).checkUpdate(getActivity(), true);
            });
        }
        
        // 登出
        if (btnLogout != null) {
            btnLogout.setOnClickListener(v -> {
                animateButtonPress(v);
                showLogoutConfirmDialog();
            });
        }
    }
    
    /**
     * 显示联系客服对话框
     */
    private void showContactServiceDialog() {
        String message = "客服热线：400-000-0000\n\n"
                + "工作时间：周一至周日 9:00-21:00\n\n"
                + "客服邮箱：support@service.example\n\n"
                + "我们将竭诚为您服务！";
        
        ModernDialog.showInfo(getContext(), "📞 联系客服", message, "知道了", null);
    }
    
    /**
     * 显示登出确认对话框
     */
    private void showLogoutConfirmDialog() {
        // Only the confirm button runs performLogout; cancel passes null, so dismissing just
        // closes the dialog.
        ModernDialog.showConfirm(getContext(),
                "🚪 确认退出登录",
                "确定要退出当前账号吗？\n\n您将返回到登录页面。",
                "退出登录",
                "取消",
                () -> performLogout(),
                null);
    }
    
    /**
     * 执行登出操作
     */
    private void performLogout() {
        // Both delayed steps post through btnLogout, so without the activity or the button the
        // logout does not start.
        if (getActivity() == null || btnLogout == null) return;
        
        // 播放退出动画
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_scale_out);
        // Timeline: the scale-out animation plays, after 300 ms the offline report is sent, and
        // after 500 ms more (about 800 ms in total) the data is cleared and the login screen
        // opens.
        btnLogout.startAnimation(animation);
        
        // 延迟后执行退出逻辑
        btnLogout.postDelayed(() -> {
            // 调用接口上报下线时间（不阻塞退出流程）
            callUserOfflineApi();
            
            // 0.5秒后执行登出
            btnLogout.postDelayed(() -> {
                // 清除用户信息
                if (getContext() != null) {
                    // Clearing must follow callUserOfflineApi, which reads the token from
                    // UserManager and returns early if it is empty; clearing first would skip the
                    // report.
                    UserManager.getInstance(getContext()).clearUserInfo();
                    ApiClient.getInstance(getContext()).clearToken();
                }
                
                // 跳转到登录页
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes the existing back stack, so Back from the login
                // screen cannot return to this signed-in screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                
                if (getActivity() != null) {
                    getActivity().finish();
                }
                
                // Runs after finish(); showToast checks for a context, so the toast is dropped if
                // the fragment is already detached.
                showToast("✅ 已退出登录");
            }, 500);
        }, 300);
    }
    
    /**
     * 调用接口上报下线时间（退出登录时调用）
     */
    private void callUserOfflineApi() {
        if (getContext() == null) return;
        
        String token = UserManager.getInstance(getContext()).getToken();
        // With no stored token there is no session to report, so no request is made.
        if (token == null || token.isEmpty()) {
            return;  // 未登录，不需要上报
        }
        
        UserApiService apiService = new UserApiService(getContext());
        // Both callbacks ignore the result, so logout never waits on or reacts to this request.
        apiService.updateOfflineTime(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下线时间上报失败不影响退出流程，静默处理
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 无论成功还是失败都继续执行退出流程
                response.close();
            }
        });
    }
    
    /**
     * 按钮点击动画
     */
    private void animateButtonPress(View view) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.button_press);
        view.startAnimation(animation);
    }
    
    private void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up membership changes made in the recharge screen while this
        // fragment was paused.
        loadUserProfile();
    }
    
    /**
     * 获取版本名称
     */
    private String getVersionName() {
        // Any exception, including a failed package lookup, falls back to the fixed string below.
        try {
            return getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            return "1.0.0";
        }
    }
}
