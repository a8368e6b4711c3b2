package androidx.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.LocaleList;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.d1_2;
import androidx.emoji2.text.n_2;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.MainActivity$GenerationListener;
import com.welvalia.generator.MainActivity$OutlineCallback;
import com.welvalia.generator.MainActivity$SaveCallback;
import com.welvalia.generator.MemberRechargeActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.SettingsActivity;
import com.welvalia.generator.TextEditorActivity;
import com.welvalia.generator.service.NovelGenerationService;

import task.CompatDelegate;
import task.LocaleStorage;

import core.Locales;
import core.PlatformLocales;
import core.SdkVersion;
import core.TraceSection;

import collection.HashedSet;

import fonts.FontResult;

import graphics.FontFiles;
import graphics.TypefaceFactory;

import app.ai.ApiClient;
import app.backup.CloudBackupLoadCallback;
import app.backup.ProfileFragment;
import ui.ContentOptimizeCallback;
import app.ui.MainActionCallback;
import ui.OutlineOptimizeCallback;
import app.ui.PlanListCallback;
import ui.SettingOptimizeCallback;
import app.ui.StreamTextCallback;
import app.ui2.DialogUtils;
import app.ui2.UserPrefs;

import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.util.Iterator;

/**
 * Runs one of several unrelated actions chosen by a. b is cast to the type that action expects, so
 * each id must be paired with its matching target.
 */
public final class h_2 implements Runnable {

    public final int a;
    public final Object b;

    public h_2(int taskId, Object target) {
        this.a = taskId;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                // Calls the plain Dialog back behaviour. i_2 uses this as the dispatcher's
                // fallback.
                i_2.d((i_2) b);
                return;
            case 1: {
                Context context = (Context) b;
                if (Build.VERSION.SDK_INT >= 33) {
                    LocaleStorage.Executor executor = CompatDelegate.executor;
                    ComponentName holderService = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // State 1 is COMPONENT_ENABLED_STATE_ENABLED. Enabling the holder at the end
                    // makes this migration run once only.
                    if (context.getPackageManager().getComponentEnabledSetting(holderService) != 1) {
                        Locales locales;
                        resolved:
                        {
                            if (SdkVersion.isRecent()) {
                                // 取第一个仍持有上下文的委托的语言服务
                                Object localeService = null;
                                Iterator<WeakReference<CompatDelegate>> iterator = CompatDelegate.activeDelegates.iterator();
                                while (true) {
                                    HashedSet.SetIterator setIterator = (HashedSet.SetIterator) iterator;
                                    if (setIterator.hasNext()) {
                                        CompatDelegate delegate = (CompatDelegate) ((WeakReference) setIterator.next()).get();
                                        if (delegate == null) {
                                            continue;
                                        }
                                        Context delegateContext = delegate.getContext();
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        localeService = delegateContext.getSystemService("locale");
                                    }
                                    // If the first delegate with a context yields no service, or
                                    // no delegate is left, the list stays empty.
                                    if (localeService != null) {
                                        LocaleList localeList = CompatDelegate.LocaleServiceApi.getLocales(localeService);
                                        locales = new Locales(new PlatformLocales(localeList));
                                        break resolved;
                                    }
                                    break;
                                }
                                locales = Locales.empty;
                            } else {
                                locales = CompatDelegate.storedLocales;
                                if (locales == null) {
                                    locales = Locales.empty;
                                }
                            }
                        }
                        // Stored tags are applied only when no app locale is set, so an existing
                        // setting is not overwritten.
                        if (locales.list.isEmpty()) {
                            String storedTags = LocaleStorage.read(context);
                            Object systemService = context.getSystemService("locale");
                            if (systemService != null) {
                                CompatDelegate.LocaleServiceApi.setLocales(systemService, CompatDelegate.LocaleParser.parse(storedTags));
                            }
                        }
                        // Flag 1 is DONT_KILL_APP, so enabling the component does not restart the
                        // process.
                        context.getPackageManager().setComponentEnabledSetting(holderService, 1, 1);
                    }
                }
                // Set on every path, including below API 33 and when the holder was already
                // enabled.
                CompatDelegate.localesSynced = true;
                return;
            }
            case 2:
                ((Toolbar) b).l();
                return;
            case 3:
                ((d1_2) b).a();
                throw null;
            case 4: {
                androidx.emoji2.text.l_2.b_2 loader = (androidx.emoji2.text.l_2.b_2) b;
                // The callback is read under loader.d, so a callback cleared meanwhile means
                // nothing is loaded.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    FontResult font = loader.d();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // A non-zero result throws and lands in the outer catch, which reports it
                    // through callback a().
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    n_2 repo;
                    try {
                        int traceFlags = TraceSection.flags;
                        TraceSection.Api.begin("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        androidx.emoji2.text.l_2.a_2 fontHelper = loader.c;
                        Context loaderContext = loader.a;
                        fontHelper.getClass();
                        FontResult[] fonts = {font};
                        Typeface typeface = TypefaceFactory.impl.create(loaderContext, fonts, 0);
                        MappedByteBuffer buffer = FontFiles.map(loader.a, font.source);
                        // Both the typeface and the mapped file are needed to build the repo.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            TraceSection.Api.begin("EmojiCompat.MetadataRepo.create");
                            repo = new n_2(typeface, androidx.emoji2.text.m_2.a(buffer));
                        } catch (Throwable error) {
                            int flags = TraceSection.flags;
                            TraceSection.Api.end();
                            throw error;
                        }
                        TraceSection.Api.end();
                    } catch (Throwable error) {
                        int flags = TraceSection.flags;
                        TraceSection.Api.end();
                        throw error;
                    }
                    TraceSection.Api.end();
                    synchronized (loader.d) {
                        // The callback is read again under the lock, since it may have been
                        // cleared while loading.
                        androidx.emoji2.text.f_2.h_2 callback = loader.h;
                        if (callback != null) {
                            callback.b(repo);
                        }
                    }
                    // b() runs after success and after failure alike.
                    loader.b();
                } catch (Throwable error) {
                    synchronized (loader.d) {
                        androidx.emoji2.text.f_2.h_2 callback = loader.h;
                        if (callback != null) {
                            callback.a(error);
                        }
                    }
                    loader.b();
                }
                return;
            }
            case 5: {
                MainActivity$OutlineCallback outlineCallback = (MainActivity$OutlineCallback) b;
                MainActivity activity = outlineCallback.this$0;
                boolean staticFlag = MainActivity.staticFlag;
                // A dialog cannot be attached to a finishing or destroyed activity, so the prompt
                // is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    DialogUtils.showConfirmWithIcon( activity, "🎨 创作灵感已就绪", "故事概述已为您准备好！现在可以执行第 1 步：一键生成世界设定，AI 将为您构建完整的小说背景、人物及势力设定。", "立即生成设定", "稍后再说", new MainActionCallback(activity, 1), null, R.drawable.ic_generate);
                    return;
                }
                return;
            }
            case 6: {
                MainActivity$SaveCallback saveCallback = (MainActivity$SaveCallback) b;
                saveCallback.this$0.showProgress("保存失败");
                saveCallback.this$0.setGenerating(false);
                return;
            }
            case 7:
                ((Dialog) b).dismiss();
                return;
            case 8: {
                MemberRechargeActivity memberRechargeActivity = (MemberRechargeActivity) b;
                int defaultValue = MemberRechargeActivity.DEFAULT_VALUE;
                memberRechargeActivity.getClass();
                Toast.makeText(memberRechargeActivity, "微信参数解析错误", Toast.LENGTH_SHORT).show();
                return;
            }
            case 9:
                Toast.makeText(((PlanListCallback) b).activity, "解析套餐数据失败", Toast.LENGTH_SHORT).show();
                return;
            case 10: {
                SettingsActivity activity = (SettingsActivity) b;
                int SETTINGS_CONSTANT = SettingsActivity.SETTINGS_CONSTANT;
                activity.getClass();
                // The session and token are cleared before the login screen starts, so it sees no
                // stale credentials.
                UserPrefs.getInstance(activity).clearSession();
                ApiClient.getInstance(activity).prefs.edit().remove("auth_token").apply();
                Intent intent = new Intent(activity, LoginActivity.class);
                // CLEAR_TASK empties the back stack, so Back cannot return to the signed-in
                // screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                Toast.makeText(activity, "✅ 已退出登录", Toast.LENGTH_SHORT).show();
                return;
            }
            case 11:
                ((TextEditorActivity) b).contentScrollView.h(130);
                return;
            case 12: {
                SettingOptimizeCallback settingCallback = (SettingOptimizeCallback) b;
                settingCallback.activity.contentChanged = false;
                settingCallback.activity.aiToolsButton.setEnabled(true);
                settingCallback.activity.showToast("✅ 设定优化成功！");
                return;
            }
            case 13: {
                OutlineOptimizeCallback outlineOptimizeCallback = (OutlineOptimizeCallback) b;
                outlineOptimizeCallback.activity.contentChanged = false;
                outlineOptimizeCallback.activity.aiToolsButton.setEnabled(true);
                outlineOptimizeCallback.activity.showToast("✅ 大纲优化成功！");
                return;
            }
            case 14: {
                ContentOptimizeCallback contentCallback = (ContentOptimizeCallback) b;
                contentCallback.activity.contentChanged = false;
                contentCallback.activity.aiToolsButton.setEnabled(true);
                contentCallback.activity.showToast("✅ 内容优化成功！");
                return;
            }
            case 15: {
                StreamTextCallback callback = (StreamTextCallback) b;
                // The editor is replaced with the whole buffer each time, then the caret and
                // scroll move to the end.
                callback.activity.contentEditText.setText(callback.buffer.toString());
                EditText editText = callback.activity.contentEditText;
                editText.setSelection(editText.length());
                TextEditorActivity.scrollToEnd(callback.activity);
                return;
            }
            case 16: {
                RecyclerView.e_2 adapter = ((CloudBackupLoadCallback) b).owner.personalInfoLayout;
                // The layout may not be bound yet, in which case nothing is refreshed.
                if (adapter != null) {
                    adapter.e();
                    return;
                }
                return;
            }
            case 17: {
                ProfileFragment profileFragment = (ProfileFragment) b;
                int ZERO = ProfileFragment.ZERO;
                profileFragment.dismissDialog();
                return;
            }
            case 18:
                ((MainActivity$GenerationListener) ((NovelGenerationService) b).stateListener).onError(-1, "当前有任务正在执行");
                return;
            default:
                ((TextView) b).animate().scaleX(1f).scaleY(1f)
                        .setDuration(100)
                        .start();
                return;
        }
    }
}
