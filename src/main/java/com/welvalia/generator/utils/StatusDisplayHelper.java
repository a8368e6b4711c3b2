/*
 * Routes the progress and result text of generation tasks to two UI fragments. Status text and the
 * generating flag go to a WorkbenchFragment, and streamed preview text goes to a GenerateFragment.
 * Callers first hand over the fragment references through the setters. Every show method then
 * builds a message and funnels it through updateStatus, setGenerating, clearPreview or
 * updatePreview. These forward only when a reference is set; otherwise status calls log a warning
 * and preview calls do nothing. The task-level methods pair the busy flag with the message: start
 * sets it, while success, error, cancellation, quota, network and service-not-ready clear it.
 */
package com.welvalia.generator.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welvalia.generator.fragment.GenerateFragment;
import com.welvalia.generator.fragment.WorkbenchFragment;

/**
 * 状态显示助手类
 * 用于在调用AI Chat接口的地方统一显示状态信息
 * 支持任务进度、错误信息、成功状态等的统一管理
 */
public class StatusDisplayHelper {
    
    private static final String TAG = "StatusDisplayHelper";
    
    /**
     * Stays null until setWorkbenchFragment runs, and every status path depends on it.
     */
    private WorkbenchFragment workbenchFragment;
    /**
     * Optional direct target for previews. When it is unset or not on screen, previews fall back
     * to searching the workbench's child fragments.
     */
    private GenerateFragment generateFragment;
    /**
     * Used only for toasts; cleanup sets it to null.
     */
    private Context context;
    
    /**
     * 构造函数
     * 
     * @param context 应用上下文
     */
    public StatusDisplayHelper(Context context) {
        this.context = context;
        Log.d(TAG, "StatusDisplayHelper初始化完成");
    }
    
    /**
     * 设置WorkbenchFragment引用
     * 
     * @param fragment WorkbenchFragment实例
     */
    public void setWorkbenchFragment(WorkbenchFragment fragment) {
        this.workbenchFragment = fragment;
    }
    
    
    /**
     * 设置GenerateFragment引用
     *
     * @param fragment GenerateFragment实例
     */
    public void setGenerateFragment(GenerateFragment fragment) {
        this.generateFragment = fragment;
    }
    
    /**
     * 设置生成状态
     * 
     * @param isGenerating 是否正在生成
     */
    public void setGenerating(boolean isGenerating) {
        // Both this method and updateStatus drop the request with only a warning log when no
        // workbench is set, so callers never see an error.
        if (workbenchFragment != null) {
            workbenchFragment.setGenerating(isGenerating);
        } else {
            Log.w(TAG, "无法设置生成状态：缺少有效的WorkbenchFragment引用");
        }
    }
    
    /**
     * 更新状态显示
     * 
     * @param status 状态文本
     */
    public void updateStatus(String status) {
        if (workbenchFragment != null) {
            workbenchFragment.updateStatus(status);
        } else {
            Log.w(TAG, "无法更新状态：缺少有效的WorkbenchFragment引用");
        }
    }
    
    /**
     * 更新预览文本（主要用于流式输出）
     * 使用GenerateFragment的预览功能
     * 
     * @param text 预览文本
     */
    public void updatePreview(String text) {
        // 优先使用已设置的GenerateFragment
        if (generateFragment != null && generateFragment.isAdded() && generateFragment.isVisible()) {
            // The stored fragment is used only while it is both added and visible. A hidden or
            // detached one falls through to the search below.
            generateFragment.updatePreview(text);
            return;
        }
        
        // 备用方案：通过WorkbenchFragment查找活跃的GenerateFragment
        if (workbenchFragment != null && workbenchFragment.isAdded()) {
            // Takes the first child of the workbench that is a GenerateFragment and is visible and
            // added. If none matches, or the lookup throws, the text is dropped without any log.
            try {
                // 查找可见的GenerateFragment
                for (Fragment f : workbenchFragment.getChildFragmentManager().getFragments()) {
                    if (f instanceof GenerateFragment && f.isVisible() && f.isAdded()) {
                        GenerateFragment genFragment = (GenerateFragment) f;
                        genFragment.updatePreview(text);
                        return;
                    }
                }
            } catch (Exception e) {
                // 静默处理异常，不打印日志
            }
        }
    }
    
    /**
     * 清空预览文本（主要用于流式输出开始时）
     * 使用GenerateFragment的预览功能
     */
    public void clearPreview() {
        // 优先使用已设置的GenerateFragment
        if (generateFragment != null && generateFragment.isAdded() && generateFragment.isVisible()) {
            // Uses the same lookup order as updatePreview, so a clear and the updates that follow
            // reach the same fragment as long as visibility does not change in between.
            generateFragment.clearPreview();
            return;
        }
        
        // 备用方案：通过WorkbenchFragment查找活跃的GenerateFragment
        if (workbenchFragment != null && workbenchFragment.isAdded()) {
            try {
                // 查找可见的GenerateFragment
                for (Fragment f : workbenchFragment.getChildFragmentManager().getFragments()) {
                    if (f instanceof GenerateFragment && f.isVisible() && f.isAdded()) {
                        GenerateFragment genFragment = (GenerateFragment) f;
                        genFragment.clearPreview();
                        return;
                    }
                }
            } catch (Exception e) {
                // 静默处理异常，不打印日志
            }
        }
    }
    
    /**
     * 显示任务开始状态
     * 
     * @param taskType 任务类型
     * @param taskDesc 任务描述
     */
    public void showTaskStart(int taskType, String taskDesc) {
        // The busy flag and the start message go out first. Then the previous task's streamed
        // preview is cleared, so the new task's chunks start from empty.
        setGenerating(true);
        updateStatus("正在" + taskDesc + "...");
        clearPreview(); // 清空之前的预览内容
        Log.d(TAG, "任务开始：" + taskDesc);
    }
    
    /**
     * 显示任务成功状态
     * 
     * @param taskType 任务类型
     * @param taskDesc 任务描述
     * @param contentLength 生成内容长度（可选）
     */
    public void showTaskSuccess(int taskType, String taskDesc, int contentLength) {
        setGenerating(false);
        
        // A positive length is printed with grouping separators, for example 12345 as "12,345" in
        // locales that group with commas. A length of zero or less shows just the description.
        if (contentLength > 0) {
            updateStatus(String.format("✅ %s\n📊 共 %,d 字符", taskDesc, contentLength));
        } else {
            updateStatus("✅ " + taskDesc);
        }
        
        Log.d(TAG, "任务成功：" + taskDesc);
    }
    
    /**
     * 显示任务错误状态
     * 
     * @param taskType 任务类型
     * @param errorMsg 错误信息
     */
    public void showTaskError(int taskType, String errorMsg) {
        // The error text is shown as given, without the classification that showNetworkError and
        // showQuotaLimited add.
        setGenerating(false);
        updateStatus("❌ " + errorMsg);
        Log.e(TAG, "任务错误：" + errorMsg);
    }
    
    /**
     * 显示任务被取消状态
     * 
     * @param taskType 任务类型
     */
    public void showTaskCancelled(int taskType) {
        setGenerating(false);
        updateStatus("⏹️ 任务已取消");
        Log.d(TAG, "任务已取消");
    }
    
    /**
     * 显示流式输出进度
     * 
     * @param receivedLength 已接收字符数
     * @param taskDesc 状态文本
     * @param chapterNumber 章节号
     */
    public void showStreamingProgress(int receivedLength, String taskDesc, int chapterNumber) {
        // Only taskDesc reaches the screen: receivedLength and chapterNumber do not change the
        // output, and the busy flag is left as it is.
        updateStatus(taskDesc);
    }    /**
     * 显示内容生成进度状态（正文生成专用）
     * 
     * @param startChapter 生成起始章节
     * @param endChapter 生成结束章节
     * @param rangeStart 请求生成范围起始
     * @param rangeEnd 请求生成范围结束
     * @param currentChapter 当前正在生成的章节
     * @param totalChapters 总目标章节数
     * @param totalLength 总字符数
     */
    public void showContentProgress(int startChapter, int endChapter, int rangeStart, int rangeEnd, 
                                   int currentChapter, int totalChapters, int totalLength) {
        // With a workbench set, the seven numbers go unformatted to its own progress method. The
        // format string below is used only when the reference is null.
        if (workbenchFragment != null) {
            workbenchFragment.updateProgressStatus(startChapter, endChapter, rangeStart, rangeEnd, 
                                                 currentChapter, totalChapters, totalLength);
        } else {
            // 备用方案：直接使用updateStatus
            String status = String.format("正在生成第 %d - %d 章内容，生成范围：%d-%d章内容\n\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                                        startChapter, endChapter, rangeStart, rangeEnd, 
                                        currentChapter, totalChapters, totalLength);
            updateStatus(status);
        }
    }
    
    /**
     * 显示大纲生成进度状态（大纲生成专用）
     * 
     * @param startChapter 生成起始章节
     * @param endChapter 生成结束章节
     * @param rangeStart 请求生成范围起始
     * @param rangeEnd 请求生成范围结束
     * @param currentChapter 当前正在生成的章节
     * @param totalChapters 总目标章节数
     * @param totalLength 总字符数
     */
    public void showOutlineProgress(int startChapter, int endChapter, int rangeStart, int rangeEnd, 
                                   int currentChapter, int totalChapters, int totalLength) {
        // Same split as showContentProgress, but through the workbench's outline progress method
        // and with outline wording in the fallback text.
        if (workbenchFragment != null) {
            workbenchFragment.updateOutlineProgressStatus(startChapter, endChapter, rangeStart, rangeEnd, 
                                                        currentChapter, totalChapters, totalLength);
        } else {
            // 备用方案：直接使用updateStatus
            String status = String.format("正在生成第 %d - %d 章大纲，生成范围：%d-%d章大纲\n\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                                        startChapter, endChapter, rangeStart, rangeEnd, 
                                        currentChapter, totalChapters, totalLength);
            updateStatus(status);
        }
    }
    
    /**
     * 显示批量生成进度
     * 
     * @param mode 模式（1=大纲生成, 2=正文生成）
     * @param batchCurrent 当前批次
     * @param batchTotal 总批次数
     * @param startChapter 起始章节
     * @param endChapter 结束章节
     * @param totalLength 总字符数
     */
    public void showBatchProgress(int mode, int batchCurrent, int batchTotal, 
                                 int startChapter, int endChapter, int totalLength) {
        String status = "";
        
        switch (mode) {
            case 1: // 大纲生成
                // The displayed end chapter is derived as startChapter + batchTotal - 1, so a
                // start of 11 with 5 in the batch shows 11-15. The endChapter argument does not
                // change the text.
                status = String.format("📝 正在生成第 %d-%d 章大纲\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                    startChapter, startChapter + batchTotal - 1, batchCurrent, batchTotal, totalLength);
                break;
            case 2: // 正文生成
                status = String.format("📝 正在生成第 %d-%d 章内容\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                    startChapter, startChapter + batchTotal - 1, batchCurrent, batchTotal, totalLength);
                break;
            default:
                // Any mode other than 1 or 2 omits the chapter range and shows only the counts.
                status = String.format("📝 正在生成...\n🎯 进度：%d/%d\n📊 已生成总字数：%,d", 
                    batchCurrent, batchTotal, totalLength);
                break;
        }
        
        updateStatus(status);
    }
    
    /**
     * 显示单章进度（用于流式输出回调）
     * 
     * @param mode 模式（1=大纲生成, 2=正文生成）
     * @param chapterNumber 章节号
     * @param totalChapters 总章节数
     * @param totalLength 总字符数
     */
    public void showChapterProgress(int mode, int chapterNumber, int totalChapters, int totalLength) {
        String status = "";
        
        switch (mode) {
            case 1: // 大纲生成
                // The chapter number doubles as the progress numerator, so chapter 3 of 10 reads
                // as 3/10.
                status = String.format("📝 正在生成第 %d 章大纲\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                    chapterNumber, chapterNumber, totalChapters, totalLength);
                break;
            case 2: // 正文生成
                status = String.format("📝 正在生成第 %d 章内容\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                    chapterNumber, chapterNumber, totalChapters, totalLength);
                break;
            default:
                status = String.format("📝 正在生成第 %d 章\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                    chapterNumber, chapterNumber, totalChapters, totalLength);
                break;
        }
        
        updateStatus(status);
    }
    
    /**
     * 显示配额限制状态
     * 
     * @param limitType 限制类型
     * @param details 详细信息
     */
    public void showQuotaLimited(int limitType, String details) {
        setGenerating(false);
        
        String limitDesc = "";
        // Values 1 and 2 choose specific headlines, and any other value a generic one. The details
        // always follow on a second line.
        switch (limitType) {
            case 1:
                limitDesc = "🚫 AI服务已关闭或配额超限";
                break;
            case 2:
                limitDesc = "⏰ 配额超限，请稍后再试";
                break;
            default:
                limitDesc = "⚠️ 配额限制";
                break;
        }
        
        updateStatus(limitDesc + "\n" + details);
        Log.w(TAG, "配额限制：" + details);
    }
    
    /**
     * 显示网络错误状态
     * 
     * @param errorDetails 错误详情
     */
    public void showNetworkError(String errorDetails) {
        setGenerating(false);
        updateStatus("🌐 网络错误：" + errorDetails);
        Log.e(TAG, "网络错误：" + errorDetails);
    }
    
    /**
     * 显示后台服务未就绪状态
     */
    public void showServiceNotReady() {
        setGenerating(false);
        updateStatus("🔧 后台服务未就绪，请稍后再试");
        Log.w(TAG, "后台服务未就绪");
    }
    
    /**
     * 显示文件保存状态
     * 
     * @param success 是否成功
     * @param fileType 文件类型（人物卡/世界书/大纲）
     * @param fileName 文件名
     */
    public void showFileSaveStatus(boolean success, String fileType, String fileName) {
        // Unlike the other result methods, this leaves the busy flag untouched, so a save reported
        // in the middle of a task does not end the generating state.
        if (success) {
            updateStatus("✅ " + fileType + "已保存：" + fileName);
            Log.d(TAG, fileType + "保存成功：" + fileName);
        } else {
            updateStatus("❌ " + fileType + "保存失败：" + fileName);
            Log.e(TAG, fileType + "保存失败：" + fileName);
        }
    }
    
    /**
     * 显示Toast消息（便捷方法）
     * 
     * @param message 消息内容
     */
    public void showToast(String message) {
        // After cleanup the context is null, and a warning log takes the place of the toast.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            Log.w(TAG, "无法显示Toast：Context为空");
        }
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
        // Drops the fragment and context references so this helper no longer keeps them reachable.
        // Afterwards, status calls only log warnings and preview calls do nothing until the
        // setters run again.
        this.context = null;
        this.workbenchFragment = null;
        this.generateFragment = null;
    }
}
