/*
 * Fills the personal info screen from UserPrefs: user id, masked phone, member status with expiry
 * date, today's and total word counts, and, for non-members, the remaining daily quota. The expiry
 * and total count come from the cached user info JSON, either inside a "data" object or at its top
 * level. Some views are null-checked before use, while others, such as userIdView and phoneView,
 * are used directly. Counts are shown with formatCount's locale grouping.
 */
package com.welvalia.generator;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.task.BaseActivity;

import app.ui.ActionClickListener;
import app.ui.ActionClickListener2;

import app.ui2.UserPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public ImageView backButton;
    public ImageButton copyUserIdButton;

    // 基本信息
    public TextView userIdView;
    public TextView memberStatusView;
    public TextView memberExpireView;
    public TextView phoneView;
    public LinearLayout memberExpireLayout;
    public View memberExpireDivider;

    // 统计面板
    public TextView todayWordCountView;
    public TextView totalWordCountView;
    public TextView remainingQuotaView;
    public LinearLayout remainingQuotaLayout;
    public View remainingQuotaDivider;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        // 初始化控件
        backButton = findViewById(R.id.ivBack);
        copyUserIdButton = findViewById(R.id.ivCopyUserId);
        userIdView = findViewById(R.id.tvUserId);
        memberStatusView = findViewById(R.id.tvMemberStatus);
        memberExpireView = findViewById(R.id.tvMemberExpireAt);
        phoneView = findViewById(R.id.tvPhone);
        memberExpireLayout = findViewById(R.id.layoutMemberExpire);
        memberExpireDivider = findViewById(R.id.dividerMemberExpire);

        // 统计面板
        todayWordCountView = findViewById(R.id.tvTodayWordCount);
        totalWordCountView = findViewById(R.id.tvTotalWordCount);
        remainingQuotaView = findViewById(R.id.tvRemainingQuota);
        remainingQuotaLayout = findViewById(R.id.layoutRemainingQuota);
        remainingQuotaDivider = findViewById(R.id.dividerRemainingQuota);

        // 返回按钮
        if (backButton != null) {
            backButton.setOnClickListener(new ActionClickListener(2, this));
        }

        // 复制用户ID按钮
        if (copyUserIdButton != null) {
            copyUserIdButton.setOnClickListener(new ActionClickListener2(1, this));
        }

        // 加载用户信息
        UserPrefs userPrefs = UserPrefs.getInstance(this);

        // 设置用户ID
        long userId = userPrefs.getUserId();
        // Only positive ids are shown; 0, -1 or any negative value shows the eight-asterisk mask.
        if (userId > 0) {
            userIdView.setText(String.valueOf(userId));
        } else {
            userIdView.setText("********");
        }

        // 设置手机号
        String phone = userPrefs.prefs.getString("phone", null);
        if (phone != null && !phone.isEmpty()) {
            String maskedPhone;
            // Keeps the first three and last four characters with four asterisks between. So a
            // 12-character value "123456789012" becomes "123****9012", and anything shorter than
            // 11 characters is fully masked.
            if (phone.length() >= 11) {
                // 格式: 138****8888
                maskedPhone = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
            } else {
                maskedPhone = "****";
            }
            phoneView.setText(maskedPhone);
        } else {
            phoneView.setText("****");
        }

        // 设置会员状态和到期时间
        boolean isMember = userPrefs.isMember();
        if (isMember) {
            memberStatusView.setText("VIP会员");
            memberStatusView.setTextColor(0xFFFFB800); // 金色

            // 获取会员到期时间
            JSONObject userInfo = userPrefs.getUserInfo();
            String memberExpireAt = null;
            if (userInfo != null) {
                try {
                    // When "data" exists, the top-level "memberExpireAt" is not consulted. If
                    // "data" is not an object, getJSONObject throws, the expiry stays null and
                    // "无期限" is shown.
                    if (userInfo.has("data")) {
                        JSONObject data = userInfo.getJSONObject("data");
                        if (data.has("memberExpireAt")) {
                            // On Android, org.json's getString returns a JSON null as the text
                            // "null", which the check below treats like a missing value.
                            memberExpireAt = data.getString("memberExpireAt");
                        }
                    } else if (userInfo.has("memberExpireAt")) {
                        memberExpireAt = userInfo.getString("memberExpireAt");
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }

            // 检查是否为空值或"null"
            boolean isMemberExpireAtInvalid = memberExpireAt == null ||
                                               memberExpireAt.isEmpty() ||
                                               "null".equalsIgnoreCase(memberExpireAt);

            if (isMemberExpireAtInvalid) {
                // 显示"无期限"
                memberExpireView.setText("无期限");
            } else {
                // 格式化到期时间
                String formattedExpireTime = "--";
                if (!memberExpireAt.isEmpty()) {
                    try {
                        SimpleDateFormat isoFormat;
                        // Values containing "T" use the ISO-style pattern and others the
                        // space-separated one. A "Z" is removed first, so the time is read in the
                        // device's default time zone. Trailing text such as fractional seconds is
                        // ignored by parse.
                        if (memberExpireAt.contains("T")) {
                            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
                        } else {
                            isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        }
                        Date date = isoFormat.parse(memberExpireAt.replace("Z", ""));
                        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                        formattedExpireTime = displayFormat.format(date);
                    } catch (ParseException e) {
                        // Text that cannot be parsed is shown as received, not as the "--"
                        // placeholder.
                        formattedExpireTime = memberExpireAt;
                    }
                }
                memberExpireView.setText(formattedExpireTime);
            }

            // 显示到期时间布局
            if (memberExpireLayout != null) {
                memberExpireLayout.setVisibility(View.VISIBLE);
            }
            if (memberExpireDivider != null) {
                memberExpireDivider.setVisibility(View.VISIBLE);
            }
        } else {
            memberStatusView.setText("普通用户");
            memberStatusView.setTextColor(0xFF999999); // 灰色

            // 隐藏到期时间布局
            if (memberExpireLayout != null) {
                memberExpireLayout.setVisibility(View.GONE);
            }
            if (memberExpireDivider != null) {
                memberExpireDivider.setVisibility(View.GONE);
            }
        }

        // 设置创作字数统计
        int todayWords = userPrefs.getTodayWordCount();
        if (todayWordCountView != null) {
            todayWordCountView.setText(formatCount(todayWords));
        }

        // The total is read separately from the expiry block. If it is missing or cannot be read
        // as an int, the screen shows 0.
        int totalWords = 0;
        JSONObject userInfo = userPrefs.getUserInfo();
        if (userInfo != null) {
            try {
                if (userInfo.has("data")) {
                    JSONObject data = userInfo.getJSONObject("data");
                    if (data.has("totalWordCount")) {
                        totalWords = data.getInt("totalWordCount");
                    }
                } else if (userInfo.has("totalWordCount")) {
                    totalWords = userInfo.getInt("totalWordCount");
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        if (totalWordCountView != null) {
            totalWordCountView.setText(formatCount(totalWords));
        }

        // 设置体验额度（仅普通用户显示）
        if (isMember) {
            // 会员用户隐藏体验额度
            if (remainingQuotaLayout != null) {
                remainingQuotaLayout.setVisibility(View.GONE);
            }
            if (remainingQuotaDivider != null) {
                remainingQuotaDivider.setVisibility(View.GONE);
            }
        } else {
            // 普通用户显示体验额度
            int dailyQuota = userPrefs.getDailyQuota();
            // Remaining quota is clamped at zero. With a quota of 5000, 4200 words today leaves
            // 800, which is under 1000 (20%) and shows orange. 6000 words gives 0 and red, and
            // 1000 words leaves 4000 and green. A quota of 0 always yields red.
            int remaining = Math.max(0, dailyQuota - todayWords);
            if (remainingQuotaView != null) {
                remainingQuotaView.setText(formatCount(remaining));
                // 根据剩余额度设置颜色
                if (remaining <= 0) {
                    remainingQuotaView.setTextColor(0xFFFF0000); // 红色
                } else if (remaining < dailyQuota * 0.2) {
                    remainingQuotaView.setTextColor(0xFFFF6B35); // 橙色
                } else {
                    remainingQuotaView.setTextColor(0xFF4CAF50); // 绿色
                }
            }

            // 显示体验额度布局
            if (remainingQuotaLayout != null) {
                remainingQuotaLayout.setVisibility(View.VISIBLE);
            }
            if (remainingQuotaDivider != null) {
                remainingQuotaDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the default locale's grouping, so 1234567 prints as "1,234,567" in a locale that groups
     * digits with commas.
     */
    public static String formatCount(int count) {
        return String.format(Locale.getDefault(), "%,d", count);
    }
}
