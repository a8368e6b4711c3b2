/*
 * Keeps a base folder with one subfolder per novel and reads and writes that novel's setting,
 * outline and content text files. The constructor picks the base folder once, by Android API
 * level, with fallbacks. After that the methods share two pieces of state: baseDir and the
 * selected currentNovel. Every method that reads currentNovel handles a null selection by
 * returning false, null, 0, -1, an empty string or an empty list, so setCurrentNovel must come
 * first. Chapter numbers are found by matching file names such as "1-5章大纲.txt" or "第3章内容.txt".
 * Per-novel metadata sits in a key=value novel_config.txt that each save rewrites in full, and all
 * text goes through the UTF-8 helpers writeToFile and readFromFile.
 */
package com.welvalia.generator.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.welvalia.generator.config.ChapterConfig;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件管理器，管理多部小说的目录与文件
 */
public class FileManager {
    
    /**
     * Used only to get the app-specific fallback folders, getExternalFilesDir and getFilesDir,
     * when the shared location cannot be used.
     */
    private Context context;
    private File baseDir;            // 基础目录（例如 WelvaLia）
    private Novel currentNovel;      // 当前选中的小说
    
    /**
     * Resolves and creates the base folder at once, so path getters and getAllNovels work right
     * after construction without any separate init call.
     */
    public FileManager(Context context) {
        this.context = context;
        initBaseDirectory();
    }
    
    /**
     * 初始化基础目录
     */
    private void initBaseDirectory() {
        // API 30 and up uses the shared Documents/WelvaLia. API 29 uses WelvaLia at the storage
        // root. API 28 and below use the root only when it exists, and otherwise an app-specific
        // "Novels" folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用文档目录
            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            baseDir = new File(documentsDir, "WelvaLia");
            
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10（API 29）使用外部存储根目录
            File externalDir = Environment.getExternalStorageDirectory();
            baseDir = new File(externalDir, "WelvaLia");
            
        } else {
            // Android 9 及以下
            File externalDir = Environment.getExternalStorageDirectory();
            // On API 28 and below, a null or missing storage root skips WelvaLia entirely and goes
            // to the app's own "Novels" folder.
            if (externalDir != null && externalDir.exists()) {
                baseDir = new File(externalDir, "WelvaLia");
            } else {
                // 降级方案
                File appExternalDir = context.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is not available, so
                // internal storage under getFilesDir is the last resort.
                if (appExternalDir != null) {
                    baseDir = new File(appExternalDir, "Novels");
                } else {
                    baseDir = new File(context.getFilesDir(), "Novels");
                }
            }
        }
        
        // 创建基础目录
        if (!baseDir.exists()) {
            // mkdirs runs only when the chosen folder is absent, and it returns false when it
            // cannot create it (for example without storage permission). That failure moves the
            // base folder to the app-specific "Novels" location.
            boolean created = baseDir.mkdirs();
            if (!created) {
                Log.e("FileManager", "无法创建目录: " + baseDir.getAbsolutePath() + "，使用降级方案");
                // 创建失败，使用应用私有外部存储
                File appExternalDir = context.getExternalFilesDir(null);
                if (appExternalDir != null) {
                    baseDir = new File(appExternalDir, "Novels");
                } else {
                    baseDir = new File(context.getFilesDir(), "Novels");
                }
                // The result of this second mkdirs is not checked. If it also fails, baseDir names
                // a missing folder, listFiles returns null and getAllNovels reports no novels.
                baseDir.mkdirs();
            }
        }
        
        // Logs the final path after every fallback, which is the one place that shows which branch
        // won on a given device.
        Log.i("FileManager", "小说保存路径: " + baseDir.getAbsolutePath());
    }
    
    /**
     * 设置当前小说
     */
    public void setCurrentNovel(Novel novel) {
        // Stores the reference only and does not check that its folder exists. Passing null clears
        // the selection, and the per-novel methods then return their empty results.
        this.currentNovel = novel;
    }
    
    /**
     * 获取当前小说
     */
    public Novel getCurrentNovel() {
        return currentNovel;
    }
    
    /**
     * 创建新小说
     */
    public Novel createNovel(String novelName) {
        // A null name, or one that is empty after trimming, gives null. The untrimmed name is
        // still what becomes the folder name, so surrounding spaces are kept.
        if (novelName == null || novelName.trim().isEmpty()) {
            return null;
        }
        
        // 目录名直接使用小说名
        String folderPath = baseDir.getAbsolutePath() + File.separator + novelName;
        // The folder is baseDir plus the raw name, for example ".../WelvaLia" and "Sky" give
        // ".../WelvaLia/Sky". The novel is returned only if createDirectories reports success, and
        // the new novel is not made current.
        Novel novel = new Novel(novelName, folderPath);
        
        if (novel.createDirectories()) {
            return novel;
        }
        return null;
    }
    
    /**
     * 获取所有小说列表
     */
    public List<Novel> getAllNovels() {
        // Every subdirectory of baseDir becomes a Novel named after the folder, whatever it holds,
        // and plain files are skipped. The order follows listFiles, which is unspecified.
        List<Novel> novels = new ArrayList<>();
        
        // listFiles returns null when baseDir is missing or unreadable, and that gives an empty
        // list instead of an exception.
        File[] folders = baseDir.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    String folderName = folder.getName();
                    String novelName = folderName;
                    String novelPath = folder.getAbsolutePath();
                    // Each novel costs several directory scans plus two reads of novel_config.txt,
                    // so the cost grows with the number of novels and files.
                    Novel novel = new Novel(novelName, novelPath);
                    // 读取最大章节号
                    novel.setMaxChapter(getMaxChapterNumber(novel));
                    // 读取大纲 / 章节文件数量
                    novel.setOutlineCount(countOutlineFiles(novel));
                    // Outline and content counts are numbers of matching files, not chapters: a
                    // single "1-5章内容.txt" counts as 1.
                    novel.setChapterCount(countChapterFiles(novel));
                    // 读取总章节数（配置文件）
                    novel.setTotalChapters(readTotalChapters(novel));
                    // 读取小说类别（配置文件）
                    novel.setGenre(readNovelGenre(novel));
                    // The Novel is added even when its config is missing or unreadable; in that
                    // case it carries totalChapters 0 and the default genre.
                    novels.add(novel);
                }
            }
        }
        
        return novels;
    }
    
    /**
     * 重命名小说
     */
    public boolean renameNovel(Novel novel, String newName) {
        // Rejects a null novel and a null or blank name before touching the file system.
        if (novel == null || newName == null || newName.trim().isEmpty()) {
            Log.w("FileManager", "renameNovel: 参数无效");
            return false;
        }
        
        Log.d("FileManager", "renameNovel 开始:");
        Log.d("FileManager", "  baseDir: " + baseDir.getAbsolutePath());
        Log.d("FileManager", "  novel.getNovelPath(): " + novel.getNovelPath());
        Log.d("FileManager", "  newName: " + newName);
        
        // 直接使用新名称
        String finalNewName = newName;
        // The target is always built under baseDir from the untrimmed new name, even if the
        // novel's current path lies elsewhere.
        File newFile = new File(baseDir, finalNewName);
        Log.d("FileManager", "  newDir: " + newFile.getAbsolutePath());
        
        // 检查新名称是否已存在
        if (newFile.exists()) {
            // Any existing entry with that name, file or folder, blocks the rename, so nothing is
            // ever overwritten or merged.
            Log.w("FileManager", "  目标目录已存在，重命名失败");
            return false;
        }
        
        File oldFile = new File(novel.getNovelPath());
        Log.d("FileManager", "  oldDir: " + oldFile.getAbsolutePath());
        Log.d("FileManager", "  oldDir.exists(): " + oldFile.exists());
        Log.d("FileManager", "  oldDir.canRead(): " + oldFile.canRead());
        Log.d("FileManager", "  oldDir.canWrite(): " + oldFile.canWrite());
        
        if (!oldFile.exists()) {
            Log.w("FileManager", "  源目录不存在，重命名失败");
            return false;
        }
        
        // renameTo is a single move that can fail, for example across storage volumes. In that
        // case a copy followed by a delete takes its place.
        boolean success = oldFile.renameTo(newFile);
        Log.d("FileManager", "  renameTo结果: " + success);
        
        // 如果 renameTo 失败，尝试手动复制文件夹
        if (!success) {
            Log.w("FileManager", "  renameTo失败，尝试手动复制方式");
            // Exceptions during the copy leave success false, which sends control to the cleanup
            // of the partial target below.
            try {
                // 手动复制文件夹内容
                boolean copied = copyDirectory(oldFile, newFile);
                // The old folder is removed only after a complete copy. deleteDirectory's result
                // does not change the outcome, so leftovers of the old folder do not turn success
                // into failure.
                if (copied) {
                    // 删除原文件夹
                    deleteDirectory(oldFile);
                    Log.d("FileManager", "  手动复制成功");
                } else {
                    Log.w("FileManager", "  手动复制失败");
                }
                // The copy result becomes the rename result, so a partial copy counts as a
                // failure.
                success = copied;
            } catch (Exception e) {
                Log.e("FileManager", "  手动复制异常: " + e.getMessage());
            }
            // Because the target did not exist before the move, deleting it here removes only what
            // the failed copy created.
            if (!success) {
                deleteDirectory(newFile);
            }
        }
        
        // The passed Novel is updated in place. Callers holding the same object see the new name
        // and path without reloading.
        if (success) {
            novel.setNovelName(finalNewName);
            novel.setNovelPath(newFile.getAbsolutePath());
            // 仅当当前小说仍指向旧路径时才更新
            if (currentNovel != null && currentNovel.getNovelPath().equals(oldFile.getAbsolutePath())) {
                currentNovel = novel;
            }
            Log.d("FileManager", "✅ 重命名成功，新路径: " + newFile.getAbsolutePath());
        } else {
            Log.w("FileManager", "❌ 重命名最终失败");
        }
        
        return success;
    }
    
    /**
     * 复制文件夹（备用方案）
     */
    private boolean copyDirectory(File sourceDir, File destDir) {
        // A missing source, or one that is a plain file, makes the whole copy fail.
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            return false;
        }
        
        // An existing destination folder is reused, and same-named files in it are overwritten by
        // copyFile.
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                return false;
            }
        }
        
        // listFiles returns null on an I/O error or missing read access, and that counts as a
        // failed copy.
        File[] files = sourceDir.listFiles();
        if (files == null) {
            return false;
        }
        
        // Stops at the first failing child and leaves a partial copy behind. renameNovel deletes
        // that partial target afterwards.
        for (File file : files) {
            File destFile = new File(destDir, file.getName());
            
            if (file.isDirectory()) {
                // 递归复制子文件夹
                if (!copyDirectory(file, destFile)) {
                    // Failure anywhere in a nested folder ends the copy of every level above it.
                    return false;
                }
            } else {
                // 复制文件
                try {
                    copyFile(file, destFile);
                } catch (IOException e) {
                    Log.e("FileManager", "复制文件失败: " + file.getName(), e);
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * 复制单个文件
     */
    private void copyFile(File source, File dest) throws IOException {
        // The nested try/finally closes the input stream even when opening the output fails, and
        // closes the output when a write fails.
        FileInputStream in = new FileInputStream(source);
        try {
            FileOutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at end of stream. Data moves in chunks of up to 8192 bytes, so a
                // 20000-byte file takes three writes of 8192, 8192 and 3616 bytes. The destination
                // is truncated first.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * 删除小说
     */
    public boolean deleteNovel(Novel novel) {
        // Returns false for a null novel or one whose exists() is false. currentNovel is not
        // cleared, so a deleted selection stays selected.
        if (novel == null || !novel.exists()) {
            return false;
        }
        
        // Removes the whole novel folder, including its config, outlines, contents and any temp
        // folder.
        File novelDir = new File(novel.getNovelPath());
        return deleteDirectory(novelDir);
    }
    
    /**
     * 递归删除目录
     */
    private boolean deleteDirectory(File dir) {
        // Depth-first: children go first because File.delete fails on a non-empty directory. A
        // plain file skips straight to its own delete.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectory(child);
                }
            }
        }
        // Child results are ignored, so the return value only says whether this entry itself was
        // removed. That is false if any child remained.
        return dir.delete();
    }
    
    /**
     * 读取小说当前最大章节号
     */
    public int getMaxChapterNumber(Novel novel) {
        // Takes the highest chapter number named by any outline or content file, using the end of
        // each range. For example "1-5章大纲.txt" and "第7章内容.txt" give max(5, 7) = 7. With no
        // matching files it returns 0.
        int max = 0;
        
        // 从大纲目录读取
        File outlineDir = new File(novel.getOutlineDirPath());
        // A missing outline folder is skipped, and the content folder is still scanned.
        if (outlineDir.exists()) {
            File[] outlineFiles = outlineDir.listFiles();
            if (outlineFiles != null) {
                for (File file : outlineFiles) {
                    if (file.isFile()) {
                        String filename = file.getName();
                        try {
                            // matches needs the whole name to fit, so names with extra text such
                            // as "1-5章大纲.txt.bak" are ignored.
                            if (filename.matches("\\d+-\\d+章大纲\\.txt")) {
                                // Stripping the suffix from "1-5章大纲.txt" leaves "1-5", which
                                // splits into "1" and "5".
                                String numbers = filename.replace("章大纲.txt", "");
                                String[] parts = numbers.split("-");
                                if (parts.length == 2) {
                                    // A digit run too long for an int makes parseInt throw. The
                                    // catch below skips just that file.
                                    max = Math.max(max, Integer.parseInt(parts[1]));
                                }
                            } else if (filename.matches("第\\d+章大纲\\.txt")) {
                                // "第12章大纲.txt" loses "第" and the suffix and becomes "12".
                                String numStr = filename.replace("第", "").replace("章大纲.txt", "");
                                max = Math.max(max, Integer.parseInt(numStr));
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        
        // 从内容目录读取
        File contentDir = new File(novel.getContentDirPath());
        // Content files follow the same two name patterns as outlines, so whichever folder holds
        // the higher chapter decides the result.
        if (contentDir.exists()) {
            File[] contentFiles = contentDir.listFiles();
            if (contentFiles != null) {
                for (File file : contentFiles) {
                    if (file.isFile()) {
                        String filename = file.getName();
                        try {
                            if (filename.matches("\\d+-\\d+章内容\\.txt")) {
                                String numbers = filename.replace("章内容.txt", "");
                                String[] parts = numbers.split("-");
                                if (parts.length == 2) {
                                    max = Math.max(max, Integer.parseInt(parts[1]));
                                }
                            } else if (filename.matches("第\\d+章内容\\.txt")) {
                                String numStr = filename.replace("第", "").replace("章内容.txt", "");
                                max = Math.max(max, Integer.parseInt(numStr));
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        
        return max;
    }
    
    /**
     * 获取当前最大章节号（根据章节内容文件）
     */
    public int getMaxContentChapter() {
        // Same content-file rules as getMaxChapterNumber, but only for the current novel and
        // ignoring outlines, so an outline-only chapter does not count here.
        if (currentNovel == null) {
            return 0;
        }
        
        File contentDir = new File(currentNovel.getContentDirPath());
        int max = 0;
        
        if (contentDir.exists()) {
            File[] files = contentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String filename = file.getName();
                        
                        try {
                            // For a range file only the end chapter counts: "6-10章内容.txt"
                            // contributes 10.
                            if (filename.matches("\\d+-\\d+章内容\\.txt")) {
                                String numbers = filename.replace("章内容.txt", "");
                                String[] parts = numbers.split("-");
                                if (parts.length == 2) {
                                    int endChapter = Integer.parseInt(parts[1]);
                                    max = Math.max(max, endChapter);
                                }
                            } else if (filename.matches("第\\d+章内容\\.txt")) {
                                String numStr = filename.replace("第", "").replace("章内容.txt", "");
                                int chapter = Integer.parseInt(numStr);
                                max = Math.max(max, chapter);
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        
        return max;
    }

    /**
     * 统计指定小说下章节大纲文件数量（批量文件名/单章文件名）
     */
    private int countOutlineFiles(Novel novel) {
        // Counts matching regular files directly inside the outline folder. Subfolders, such as
        // the temp folder, and names that do not fit the patterns are ignored.
        File outlineDir = new File(novel.getOutlineDirPath());
        int count = 0;
        if (outlineDir.exists() && outlineDir.isDirectory()) {
            File[] files = outlineDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // isFile excludes directories, so a folder named like an outline file is not
                    // counted.
                    if (file.isFile()) {
                        String name = file.getName();
                        // 格式：3-5章大纲.txt / 第3章大纲.txt
                        if (name.matches("\\d+-\\d+章大纲\\.txt") ||
                            name.matches("第\\d+章大纲\\.txt")) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }
    
    /**
     * 计算总章节数（累加所有大纲文件覆盖的章节数）
     */
    public int calculateTotalOutlineChapters() {
        // Adds the width of each range file plus one for each single-chapter file. For example
        // "1-5", "6-10" and "第11章" give 5 + 5 + 1 = 11.
        if (currentNovel == null) {
            return 0;
        }
        
        File outlineDir = new File(currentNovel.getOutlineDirPath());
        int totalChapters = 0;
        
        // A missing outline folder gives 0 rather than an error.
        if (outlineDir.exists() && outlineDir.isDirectory()) {
            File[] files = outlineDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String filename = file.getName();
                        
                        try {
                            // The regex guarantees exactly two numeric parts, so parts[0] and
                            // parts[1] always exist here.
                            if (filename.matches("\\d+-\\d+章大纲\\.txt")) {
                                String numbers = filename.replace("章大纲.txt", "");
                                String[] parts = numbers.split("-");
                                int startChapter = Integer.parseInt(parts[0]);
                                int endChapter = Integer.parseInt(parts[1]);
                                // Ranges are summed as written and are not merged, so files 1-5
                                // and 3-7 together give 5 + 5 = 10.
                                totalChapters += endChapter - startChapter + 1;
                            } else if (filename.matches("第\\d+章大纲\\.txt")) {
                                totalChapters++;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        
        return totalChapters;
    }
    
    /**
     * 统计现有大纲文件数量
     */
    public int countExistingOutlineFiles() {
        // Counts files, not chapters; for the chapter total use calculateTotalOutlineChapters.
        if (currentNovel == null) {
            return 0;
        }
        
        return countOutlineFiles(currentNovel);
    }

    /**
     * 统计指定小说下章节内容文件数量（批量文件名/单章文件名）
     */
    private int countChapterFiles(Novel novel) {
        // Counts "N-M章内容.txt" and "第N章内容.txt" files in the content folder, one per file whatever
        // the range width.
        File contentDir = new File(novel.getContentDirPath());
        int count = 0;
        if (contentDir.exists() && contentDir.isDirectory()) {
            File[] files = contentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        // 格式：3-5章内容.txt / 第3章内容.txt
                        if (name.matches("\\d+-\\d+章内容\\.txt") ||
                            name.matches("第\\d+章内容\\.txt")) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }
    
    /**
     * 统计现有章节内容文件数量
     */
    public int countExistingContentFiles() {
        // Returns 0 when nothing is selected; otherwise the file count for the current novel.
        if (currentNovel == null) {
            return 0;
        }
        
        return countChapterFiles(currentNovel);
    }
    
    /**
     * 计算总章节内容数（累加所有批量章节内容文件覆盖的章节数）
     */
    public int calculateTotalContentChapters() {
        // Only range-named content files add to the total here. Unlike the outline version, a
        // "第N章内容.txt" file adds nothing.
        if (currentNovel == null) {
            return 0;
        }
        
        File contentDir = new File(currentNovel.getContentDirPath());
        int totalChapters = 0;
        
        if (contentDir.exists() && contentDir.isDirectory()) {
            File[] files = contentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String filename = file.getName();
                        
                        try {
                            // Example: "1-5章内容.txt" adds 5 - 1 + 1 = 5.
                            if (filename.matches("\\d+-\\d+章内容\\.txt")) {
                                String numbers = filename.replace("章内容.txt", "");
                                String[] parts = numbers.split("-");
                                int startChapter = Integer.parseInt(parts[0]);
                                int endChapter = Integer.parseInt(parts[1]);
                                totalChapters += endChapter - startChapter + 1;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        
        return totalChapters;
    }
    
    /**
     * 保存小说设定
     */
    public boolean saveNovelSetting(String content) {
        // A null content string is rejected; an empty string is written and gives an empty setting
        // file.
        if (currentNovel == null || content == null) {
            return false;
        }
        
        // An IOException from writing gives false. The mkdirs result is not checked, so a failure
        // to create the folder shows up as that exception.
        try {
            // The novel folder is created if missing, because writeToFile does not create parent
            // folders.
            File dir = new File(currentNovel.getNovelPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            File file = new File(currentNovel.getSettingFilePath());
            writeToFile(file, content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 保存章节大纲（文件名带章节范围）
     * @param content 大纲内容
     * @param startChapter 起始章节
     * @param endChapter 结束章节
     */
    public boolean saveChapterOutline(String content, int startChapter, int endChapter) {
        if (currentNovel == null || content == null) {
            return false;
        }
        
        try {
            File outlineDir = new File(currentNovel.getOutlineDirPath());
            if (!outlineDir.exists()) {
                outlineDir.mkdirs();
            }
            
            // 生成文件名（使用ChapterConfig）
            String filename = ChapterConfig.formatOutlineFileName(startChapter, endChapter);
            File file = new File(outlineDir, filename);
            writeToFile(file, content);
            
            Log.d("FileManager", "✅ 保存大纲: " + filename);
            
            // 更新项目的最大章节号
            if (endChapter > currentNovel.getMaxChapter()) {
                // maxChapter is only raised, never lowered, and only in memory. getAllNovels later
                // derives it again from file names.
                currentNovel.setMaxChapter(endChapter);
            }
            
            return true;
        } catch (IOException e) {
            Log.e("FileManager", "❌ 保存大纲失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 保存章节内容
     */
    public boolean saveChapterContent(String content, int chapterNumber, int maxChapter) {
        // chapterNumber picks which group file receives the text, and maxChapter only updates the
        // in-memory maximum.
        if (currentNovel == null || content == null) {
            return false;
        }
        
        try {
            File contentDir = new File(currentNovel.getContentDirPath());
            if (!contentDir.exists()) {
                contentDir.mkdirs();
            }
            
            // 获取批次的起始和结束章节
            int startChapter = ChapterConfig.getGroupStartChapter(chapterNumber);
            // Both ends of the file's range come from ChapterConfig for this one chapter number,
            // so every chapter of the same group shares one file.
            int endChapter = ChapterConfig.getGroupEndChapter(chapterNumber);
            
            // 使用标准文件命名
            String filename = ChapterConfig.formatContentFileName(startChapter, endChapter);
            File file = new File(contentDir, filename);
            
            // 如果文件已存在，在末尾添加分隔标记和新内容
            if (file.exists()) {
                // The whole file is read and written back on each save, with a separator line
                // between old and new text. Saving the same chapter twice stores it twice.
                // readFromFile ends each line with "\n", so the old text keeps its final newline
                // before the separator.
                String existingContent = readFromFile(file);
                writeToFile(file, existingContent + "\n\n===== 章节分隔 =====\n\n" + content);
            } else {
                writeToFile(file, content);
            }
            
            // 更新项目的最大章节号
            if (maxChapter > currentNovel.getMaxChapter()) {
                // Uses the caller's maxChapter, not the group's end chapter, and only raises the
                // stored value.
                currentNovel.setMaxChapter(maxChapter);
            }
            
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 读取当前项目的小说设定
     */
    public String readNovelSetting() {
        // null covers no selection, a missing file and a read error alike, so callers cannot tell
        // these cases apart.
        if (currentNovel == null) {
            return null;
        }
        
        try {
            File file = new File(currentNovel.getSettingFilePath());
            // A missing setting file returns null before any read is attempted.
            if (!file.exists()) {
                return null;
            }
            
            return readFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 读取指定章节的大纲（文件名带章节范围）
     * @param startChapter 起始章节
     * @param endChapter 结束章节
     */
    public String readChapterOutline(int startChapter, int endChapter) {
        if (currentNovel == null) {
            return null;
        }
        
        try {
            File outlineDir = new File(currentNovel.getOutlineDirPath());
            
            // 生成文件名（使用ChapterConfig）
            String filename = ChapterConfig.formatOutlineFileName(startChapter, endChapter);
            // Only a file saved with exactly the same start and end is found. A different range
            // covering the chapter is not looked up.
            File file = new File(outlineDir, filename);
            
            if (!file.exists()) {
                return null;
            }
            
            return readFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 读取上一批次的大纲（用于上下文）
     */
    public String readPreviousOutline(int chapterNumber) {
        // Chapter 1 and below have no earlier batch, so null is returned without touching the file
        // system.
        int chaptersPerFile = ChapterConfig.getChaptersPerFile();
        if (chapterNumber <= 1) {
            return null;
        }
        
        // 获取前一批次
        int prevBatch = chapterNumber - chaptersPerFile;
        // The previous batch is found by stepping back chaptersPerFile chapters and asking
        // ChapterConfig for that chapter's group. For example, with 5 per file, chapter 8 looks up
        // the group of chapter 3.
        int startChapter = ChapterConfig.getGroupStartChapter(prevBatch);
        int endChapter = ChapterConfig.getGroupEndChapter(prevBatch);
        
        return readChapterOutline(startChapter, endChapter);
    }
    
    /**
     * 读取指定章节的内容（文件名带章节范围）
     * @param startChapter 起始章节
     * @param endChapter 结束章节
     */
    public String readChapterContent(int startChapter, int endChapter) {
        // Mirrors readChapterOutline but in the content folder and with the content file name from
        // ChapterConfig.
        if (currentNovel == null) {
            return null;
        }
        
        try {
            File contentDir = new File(currentNovel.getContentDirPath());
            
            // 生成文件名（使用ChapterConfig）
            String filename = ChapterConfig.formatContentFileName(startChapter, endChapter);
            // The lookup is by exact name, so the range must match the one saveChapterContent
            // derived when writing.
            File file = new File(contentDir, filename);
            
            if (!file.exists()) {
                return null;
            }
            
            return readFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 读取上一批次的内容（用于上下文）
     */
    public String readPreviousContent(int chapterNumber) {
        // Same stepping as readPreviousOutline, but it returns the content text of the earlier
        // batch.
        int chaptersPerFile = ChapterConfig.getChaptersPerFile();
        if (chapterNumber <= 1) {
            return null;
        }
        
        // 获取前一批次
        int prevBatch = chapterNumber - chaptersPerFile;
        // The current-novel check happens inside readChapterContent, which returns null when
        // nothing is selected.
        int startChapter = ChapterConfig.getGroupStartChapter(prevBatch);
        int endChapter = ChapterConfig.getGroupEndChapter(prevBatch);
        
        return readChapterContent(startChapter, endChapter);
    }
    
    /**
     * 获取基础目录路径
     */
    public String getBaseDirectoryPath() {
        // Reflects whichever fallback the constructor settled on.
        return baseDir.getAbsolutePath();
    }
    
    /**
     * 获取当前小说路径（如果没有当前小说则返回baseDir）
     */
    public String getCurrentNovelPath() {
        // With no selection the base folder is returned instead of null, so callers always get a
        // usable path.
        if (currentNovel == null) {
            return baseDir.getAbsolutePath();
        }
        return currentNovel.getNovelPath();
    }
    
    // ========== 辅助方法 ==========
    
    private void writeToFile(File file, String content) throws IOException {
        // FileOutputStream creates or truncates the file but not its parent folders. A missing
        // parent throws FileNotFoundException, which callers turn into false.
        FileOutputStream fos = new FileOutputStream(file);
        // Text is always encoded as UTF-8, matching readFromFile, so the Chinese names and content
        // round-trip whatever the device default.
        OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
        try {
            writer.write(content);
            writer.flush();
        } finally {
            // Closing the writer also closes the underlying stream, so the second close has no
            // further effect.
            writer.close();
            fos.close();
        }
    }
    
    /**
     * Never returns null: an empty file gives "". Decoding is UTF-8.
     */
    private String readFromFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(reader);
        try {
            StringBuilder content = new StringBuilder();
            String line;
            // readLine drops "\n", "\r" or "\r\n", so line endings are normalised.
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, including the last, ends with "\n". For example the stored bytes
                // "a\r\nb" come back as "a\nb\n".
                content.append(line).append("\n");
            }
            return content.toString();
        } finally {
            bufferedReader.close();
            reader.close();
            fis.close();
        }
    }
    
    /**
     * Resolves the name against baseDir, not against the current novel's folder.
     */
    public boolean fileExists(String fileName) {
        File file = new File(baseDir, fileName);
        return file.exists();
    }
    
    /**
     * Unlike fileExists, the path is used as given and is not resolved against baseDir. Returns
     * null for a missing file or a read error.
     */
    public String readFile(String filePath) {
        try {
            // A relative path resolves against the process working directory.
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            return readFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Overwrites the whole file and does not create parent folders; any IOException gives false.
     */
    public boolean writeFile(String filePath, String content) {
        try {
            File file = new File(filePath);
            writeToFile(file, content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Despite the parameter name, this takes a full path as given. File.delete removes a file or
     * an empty folder only.
     */
    public boolean deleteFile(String fileName) {
        try {
            // Returns false for a missing path as well as for a failed delete.
            File file = new File(fileName);
            if (!file.exists()) {
                return false;
            }
            boolean deleted = file.delete();
            return deleted;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据文件类型和文件名在当前小说目录下删除文件。
     * - "基础设定": 在小说根目录下查找指定文件名
     * - "章节大纲": 在章节大纲目录下查找指定文件名
     * - "章节内容": 在章节内容目录下查找指定文件名
     */
    public boolean deleteFileByTypeAndName(String fileType, String fileName) {
        // fileType must equal one of the three labels exactly. Any other value gives false, and a
        // null fileType makes the switch throw a NullPointerException, which the catch turns into
        // false.
        if (currentNovel == null) {
            return false;
        }
        try {
            File targetFile;
            // Each label only picks the folder. fileName is joined to it unchecked, so it must be
            // a bare name inside that folder.
            switch (fileType) {
                case "基础设定":
                    // The setting case looks in the novel's root folder by name, not at
                    // getSettingFilePath.
                    targetFile = new File(currentNovel.getNovelPath(), fileName);
                    break;
                case "章节大纲":
                    File outlineDir = new File(currentNovel.getOutlineDirPath());
                    targetFile = new File(outlineDir, fileName);
                    break;
                case "章节内容":
                    File contentDir = new File(currentNovel.getContentDirPath());
                    targetFile = new File(contentDir, fileName);
                    break;
                default:
                    return false;
            }

            if (!targetFile.exists()) {
                return false;
            }

            boolean deleted = targetFile.delete();
            return deleted;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 保存小说总章节数
     */
    public boolean saveTotalChapters(Novel novel, int totalChapters) {
        // Updates one key in novel_config.txt and keeps the other non-blank lines in order. The
        // in-memory value changes only after the write succeeds.
        if (novel == null) {
            return false;
        }
        
        try {
            // Shares this config file with saveNovelGenre and saveCustomRequirements, which
            // rewrite it the same way.
            File configFile = new File(novel.getNovelPath(), "novel_config.txt");
            
            // 读取现有配置
            String existingContent = "";
            // A missing config starts from empty text, so the first save creates a file holding
            // just this key.
            if (configFile.exists()) {
                existingContent = readFromFile(configFile);
            }
            
            // 更新或添加总章节数
            StringBuilder newContent = new StringBuilder();
            boolean foundTotalChapters = false;
            
            // Blank lines are dropped everywhere, even inside a customRequirements block, so
            // paragraph breaks in saved requirements disappear after this rewrite. The final trim
            // removes the trailing newline. For example "genre=XUANHUAN\ntotalChapters=100\n"
            // saved with 120 becomes "genre=XUANHUAN\ntotalChapters=120".
            if (existingContent != null && !existingContent.isEmpty()) {
                String[] lines = existingContent.split("\\n");
                for (String line : lines) {
                    // Every line starting with the key is replaced, so duplicate keys all end up
                    // with the new value.
                    if (line.startsWith("totalChapters=")) {
                        newContent.append("totalChapters=").append(totalChapters).append("\n");
                        foundTotalChapters = true;
                    } else if (!line.trim().isEmpty()) {
                        newContent.append(line).append("\n");
                    }
                }
            }
            
            // 如果没找到，添加新的
            if (!foundTotalChapters) {
                // Appended at the end only when no existing line carried the key.
                newContent.append("totalChapters=").append(totalChapters).append("\n");
            }
            
            // 写入文件
            writeToFile(configFile, newContent.toString().trim());
            
            // 更新内存中的值
            novel.setTotalChapters(totalChapters);
            
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 保存小说类别
     */
    public boolean saveNovelGenre(Novel novel, NovelGenre genre) {
        // A null genre is rejected, so the config never stores an empty genre line from here.
        if (novel == null || genre == null) {
            return false;
        }
        
        try {
            // Same read, replace or append, and rewrite scheme as saveTotalChapters, with the same
            // loss of blank lines.
            File configFile = new File(novel.getNovelPath(), "novel_config.txt");
            
            // 读取现有配置
            String existingContent = "";
            if (configFile.exists()) {
                existingContent = readFromFile(configFile);
            }
            
            // 更新或添加小说类别
            StringBuilder newContent = new StringBuilder();
            boolean foundGenre = false;
            
            if (existingContent != null && !existingContent.isEmpty()) {
                String[] lines = existingContent.split("\\n");
                for (String line : lines) {
                    if (line.startsWith("genre=")) {
                        // genre.name() stores the enum constant name, which readNovelGenre turns
                        // back with valueOf.
                        newContent.append("genre=").append(genre.name()).append("\n");
                        foundGenre = true;
                    } else if (!line.trim().isEmpty()) {
                        newContent.append(line).append("\n");
                    }
                }
            }
            
            // 如果没找到，添加新的
            if (!foundGenre) {
                // Added at the end when the config had no genre line.
                newContent.append("genre=").append(genre.name()).append("\n");
            }
            
            // 写入文件
            writeToFile(configFile, newContent.toString().trim());
            
            // 更新内存中的值
            novel.setGenre(genre);
            
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 读取小说总章节数
     */
    private int readTotalChapters(Novel novel) {
        // Returns 0 for a null novel, a missing config, a missing key or a value that is not a
        // number.
        if (novel == null) {
            return 0;
        }
        
        try {
            // The same novel_config.txt that saveTotalChapters writes.
            File configFile = new File(novel.getNovelPath(), "novel_config.txt");
            if (!configFile.exists()) {
                return 0;
            }
            
            String content = readFromFile(configFile);
            if (content != null) {
                String[] lines = content.split("\\n");
                for (String line : lines) {
                    // The first line starting with the key wins, and later duplicates are ignored.
                    if (line.startsWith("totalChapters=")) {
                        String value = line.replace("totalChapters=", "").trim();
                        // "totalChapters=abc" throws NumberFormatException here, and the catch
                        // below turns it into 0.
                        return Integer.parseInt(value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return 0;
    }
    
    /**
     * 读取小说类别，读取失败时默认返回玄幻
     */
    private NovelGenre readNovelGenre(Novel novel) {
        // Any failure falls back to XUANHUAN, so a Novel always gets a genre.
        if (novel == null) {
            return NovelGenre.XUANHUAN;
        }
        
        try {
            // Reads the same config file that saveNovelGenre writes.
            File configFile = new File(novel.getNovelPath(), "novel_config.txt");
            if (!configFile.exists()) {
                return NovelGenre.XUANHUAN;
            }
            
            String content = readFromFile(configFile);
            if (content != null) {
                String[] lines = content.split("\\n");
                for (String line : lines) {
                    if (line.startsWith("genre=")) {
                        String value = line.replace("genre=", "").trim();
                        // valueOf needs an exact constant name. "genre=foo" throws
                        // IllegalArgumentException, which is caught, and XUANHUAN is returned.
                        return NovelGenre.valueOf(value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return NovelGenre.XUANHUAN;
    }
    
    /**
     * 根据文件类型获取文件列表
     * @param fileType 文件类型："基础设定"、"章节大纲"、"章节内容"
     * @return 该类型的文件列表
     */
    public List<File> getFilesByType(String fileType) {
        // Always returns a list, never null, and an empty one when nothing is selected or the
        // label is unknown.
        List<File> files = new ArrayList<>();
        if (currentNovel == null) return files;

        File targetDir;
        // The switch sits outside any try, so a null fileType throws a NullPointerException to the
        // caller.
        switch (fileType) {
            case "基础设定":
                // The setting label yields at most one file, the novel's setting file, if it
                // exists.
                File settingFile = new File(currentNovel.getSettingFilePath());
                if (settingFile.exists()) {
                    files.add(settingFile);
                }
                break;
                
            case "章节大纲":
                // Unlike the counting methods, every regular file in the folder is listed whatever
                // its name. Only subfolders, such as the temp folder, are left out.
                targetDir = new File(currentNovel.getOutlineDirPath());
                if (targetDir.exists() && targetDir.isDirectory()) {
                    File[] outlineFiles = targetDir.listFiles();
                    if (outlineFiles != null) {
                        for (File file : outlineFiles) {
                            if (file.isFile()) {
                                // Order follows listFiles and is unspecified, so callers must sort
                                // if they need chapter order.
                                files.add(file);
                            }
                        }
                    }
                }
                break;
                
            case "章节内容":
                targetDir = new File(currentNovel.getContentDirPath());
                if (targetDir.exists() && targetDir.isDirectory()) {
                    File[] contentFiles = targetDir.listFiles();
                    if (contentFiles != null) {
                        for (File file : contentFiles) {
                            if (file.isFile()) {
                                files.add(file);
                            }
                        }
                    }
                }
                break;
        }
        
        return files;
    }
    
    /**
     * 保存自定义需求
     */
    public boolean saveCustomRequirements(Novel novel, String customRequirements) {
        // Stores free text as a block in novel_config.txt: a "customRequirements=" line, the text
        // lines, then "customRequirementsEnd". Unlike the other savers it does not update the
        // Novel object.
        if (novel == null || customRequirements == null) {
            return false;
        }
        
        try {
            // Shares the config file with the totalChapters and genre keys, which are kept outside
            // the block.
            File configFile = new File(novel.getNovelPath(), "novel_config.txt");
            
            // 读取现有配置
            String existingContent = "";
            if (configFile.exists()) {
                existingContent = readFromFile(configFile);
            }
            
            // 去掉旧的自定义需求段落，保留其余配置
            StringBuilder newContent = new StringBuilder();
            // Tracks whether the scan is inside the old block, so all of its lines are dropped
            // together.
            boolean inCustomSection = false;
            
            if (existingContent != null && !existingContent.isEmpty()) {
                String[] lines = existingContent.split("\\n");
                for (String line : lines) {
                    // The start marker line is dropped whole, including any text after "=" on the
                    // same line.
                    if (line.startsWith("customRequirements=")) {
                        inCustomSection = true;
                    } else if (inCustomSection && line.startsWith("customRequirementsEnd")) {
                        // Without an end marker, every line after the start marker is treated as
                        // part of the old block and dropped.
                        inCustomSection = false;
                    } else if (!inCustomSection && !line.trim().isEmpty()) {
                        // Lines outside the block are kept if non-blank, so key lines survive
                        // while blank lines vanish.
                        newContent.append(line).append("\n");
                    }
                }
            }
            
            // 添加新的自定义需求
            newContent.append("customRequirements=").append("\n");
            // The new block always goes at the end of the file, after the remaining keys, and
            // blank lines inside the text are kept here.
            newContent.append(customRequirements).append("\n");
            newContent.append("customRequirementsEnd").append("\n");
            
            // 写入文件
            writeToFile(configFile, newContent.toString().trim());
            
            // The trimmed text ends with "customRequirementsEnd" and no final newline; an
            // IOException gives false.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 读取自定义需求
     */
    public String readCustomRequirements(Novel novel) {
        // Returns null for a null novel, a missing config, a read error or an empty block.
        if (novel == null) {
            return null;
        }
        
        try {
            // Reads the block written by saveCustomRequirements.
            File configFile = new File(novel.getNovelPath(), "novel_config.txt");
            if (!configFile.exists()) {
                return null;
            }
            
            // readFromFile has already normalised line endings, so splitting on "\n" alone gives
            // each line.
            String content = readFromFile(configFile);
            if (content != null) {
                String[] lines = content.split("\\n");
                StringBuilder customRequirements = new StringBuilder();
                boolean inCustomSection = false;
                
                // Collects the lines between the first start marker and the first end marker.
                for (String line : lines) {
                    // Text after "customRequirements=" on the marker line itself is not collected.
                    if (line.startsWith("customRequirements=")) {
                        inCustomSection = true;
                    } else if (line.startsWith("customRequirementsEnd")) {
                        // The first end marker stops the scan, so only the first block is read.
                        break;
                    } else if (inCustomSection) {
                        customRequirements.append(line).append("\n");
                    }
                }
                
                // Trim removes the trailing newline and any blank edges. For example the lines "a"
                // and "b" inside the block give "a\nb".
                String result = customRequirements.toString().trim();
                return result.isEmpty() ? null : result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * 查找第一个缺失的章节
     * @param totalChapters 检查上限（不含该章）
     * @return 第一个缺失的章节号，如果都存在则返回-1
     */
    public int findFirstMissingChapter(int totalChapters) {
        // Checks chapters 1 to totalChapters - 1 in order, leaving out totalChapters itself. For
        // example 4 checks chapters 1, 2 and 3. A value of 1 or less, or no selection, gives -1.
        if (currentNovel == null || totalChapters <= 1) {
            return -1;
        }
        
        // Each step may read a whole batch file, so the cost grows with the chapter count times
        // the file size.
        Log.d("FileManager", "开始检查章节完整性，检查范围：1 - " + (totalChapters - 1));
        
        // 顺序检查所有章节（第1章到第 totalChapters-1 章）
        for (int chapter = 1; chapter < totalChapters; chapter++) {
            // The first gap wins, so later gaps stay hidden until this one is filled.
            boolean exists = isChapterOutlineExists(chapter);
            Log.d("FileManager", "检查第 " + chapter + " 章: " + (exists ? "存在" : "缺失"));
            if (!exists) {
                // 找到第一个缺失的章节
                Log.d("FileManager", "发现第一个缺失的章节: " + chapter);
                return chapter;
            }
        }
        
        Log.d("FileManager", "所有章节都完整");
        // 所有章节都存在
        return -1;
    }
    
    /**
     * 检查指定章节的大纲是否存在（单章文件或批量文件中包含）
     * @param chapterNumber 章节号
     * @return true-大纲存在，false-大纲不存在
     */
    private boolean isChapterOutlineExists(int chapterNumber) {
        // A chapter counts as present if it has a non-empty single-chapter file or a marker inside
        // its batch file.
        if (currentNovel == null) {
            return false;
        }
        
        File outlineDir = new File(currentNovel.getOutlineDirPath());
        
        // 1. 先检查单章文件（如：第1章大纲.txt）
        String singleFileName = "第" + chapterNumber + "章大纲.txt";
        // The single-chapter name is built directly as "第N章大纲.txt", the same pattern the counters
        // recognise.
        File singleChapterFile = new File(outlineDir, singleFileName);
        
        // A zero-length file does not count, so an empty placeholder leaves the chapter marked
        // missing.
        if (singleChapterFile.exists() && singleChapterFile.length() > 0) {
            Log.d("FileManager", "  ✅ 找到单章文件: " + singleFileName);
            return true;
        }
        
        // 2. 检查批量文件中是否包含该章节
        int startChapter = ChapterConfig.getGroupStartChapter(chapterNumber);
        // Both ends of the batch come from ChapterConfig for this chapter. If it groups chapter 3
        // into 1 to 5, the file sought is "1-5章大纲.txt".
        int endChapter = ChapterConfig.getGroupEndChapter(chapterNumber);
        // The batch name is built here with String.format, not with
        // ChapterConfig.formatOutlineFileName.
        String batchFileName = String.format("%d-%d章大纲.txt", startChapter, endChapter);
        File batchFile = new File(outlineDir, batchFileName);
        
        Log.d("FileManager", "  检查第 " + chapterNumber + " 章，批量文件: " + batchFileName);
        
        if (!batchFile.exists()) {
            // 批量文件不存在
            return false;
        }
        
        // A read failure counts as missing rather than being passed on to findFirstMissingChapter.
        try {
            // 读取批量文件内容
            String batchContent = readFromFile(batchFile);
            if (batchContent == null || batchContent.isEmpty()) {
                Log.d("FileManager", "  文件内容为空");
                return false;
            }
            
            // 检查是否包含该章节的标记（如：#### **第1章：）
            String chapterMarker = "#### **第" + chapterNumber + "章：";
            // The text is searched for a heading such as "#### **第3章：", with a fallback to "第3章"
            // followed by a fullwidth or ASCII colon. "第13章：" does not contain "第3章：", so
            // neighbouring numbers are not confused.
            boolean found = batchContent.contains(chapterMarker);
            
            if (!found) {
                // 尝试其他格式
                found = batchContent.contains("第" + chapterNumber + "章：") || 
                       batchContent.contains("第" + chapterNumber + "章:");
            }
            
            Log.d("FileManager", "  查找标记: " + chapterMarker);
            Log.d("FileManager", "  是否包含: " + found);
            
            return found;
        } catch (Exception e) {
            Log.e("FileManager", "  读取文件异常: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 保存临时单章大纲文件
     * @param content 大纲内容
     * @param chapterNumber 章节号
     */
    public boolean saveTempChapterOutline(String content, int chapterNumber) {
        // Writes one chapter into a temp subfolder of the outline folder, overwriting any earlier
        // draft. The counters and getFilesByType do not see it there, because they skip
        // subfolders.
        if (currentNovel == null || content == null) {
            return false;
        }
        
        try {
            File outlineDir = new File(currentNovel.getOutlineDirPath());
            // The temp folder name comes from ChapterConfig. mergeTempOutlines, cleanTempOutlines
            // and readTempChapterOutline use the same call.
            File tempDir = new File(outlineDir, ChapterConfig.getTempDirName());
            
            // 创建临时目录
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            
            // 保存单章文件
            String filename = ChapterConfig.formatTempOutlineFileName(chapterNumber);
            // The file name also comes from ChapterConfig, so the merge finds it by chapter
            // number.
            File file = new File(tempDir, filename);
            writeToFile(file, content);
            
            Log.d("FileManager", "✅ 临时保存第" + chapterNumber + "章大纲: " + file.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Log.e("FileManager", "❌ 保存临时大纲失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 合并临时目录中的单章文件到批量文件
     * @param startChapter 起始章节
     * @param endChapter 结束章节
     * @return 是否成功
     */
    public boolean mergeTempOutlines(int startChapter, int endChapter) {
        // Joins the temp drafts from startChapter to endChapter into one batch file and overwrites
        // any existing one. The temp files are kept, so cleanTempOutlines is a separate step.
        if (currentNovel == null) {
            return false;
        }
        
        try {
            File outlineDir = new File(currentNovel.getOutlineDirPath());
            File tempDir = new File(outlineDir, ChapterConfig.getTempDirName());
            
            // Without a temp folder there is nothing to merge, so it returns false.
            if (!tempDir.exists()) {
                Log.w("FileManager", "临时目录不存在");
                return false;
            }
            
            // 收集所有临时文件的内容
            StringBuilder mergedContent = new StringBuilder();
            int mergedCount = 0;
            
            // Chapters are joined in ascending order. If start is greater than end the loop does
            // not run, and the method returns false.
            for (int i = startChapter; i <= endChapter; i++) {
                String filename = ChapterConfig.formatTempOutlineFileName(i);
                File tempFile = new File(tempDir, filename);
                
                // A missing chapter is logged and skipped, not treated as failure.
                if (tempFile.exists()) {
                    String content = readFromFile(tempFile);
                    // Blank drafts are skipped too, and each kept draft is trimmed.
                    if (content != null && !content.trim().isEmpty()) {
                        // A blank line separates drafts. For chapters 1 to 3 with chapter 2
                        // missing, the result is draft1 + "\n\n" + draft3, with two chapters
                        // counted.
                        if (mergedContent.length() > 0) {
                            mergedContent.append("\n\n");
                        }
                        mergedContent.append(content.trim());
                        mergedCount++;
                        
                        Log.d("FileManager", "合并第" + i + "章");
                    }
                } else {
                    Log.w("FileManager", "第" + i + "章临时文件不存在: " + filename);
                }
            }
            
            // Fails only when no chapter was found at all, so a partly filled range still produces
            // a batch file.
            if (mergedCount == 0) {
                Log.w("FileManager", "没有找到任何临时文件");
                return false;
            }
            
            // 保存到批量文件
            String batchFilename = ChapterConfig.formatOutlineFileName(startChapter, endChapter);
            File batchFile = new File(outlineDir, batchFilename);
            // A read error on any draft throws before this point, so the batch file is only
            // written once every present draft was read.
            writeToFile(batchFile, mergedContent.toString());
            
            Log.d("FileManager", "✅ 合并完成: " + mergedCount + "章 → " + batchFilename);
            
            // 更新项目的最大章节号
            if (endChapter > currentNovel.getMaxChapter()) {
                currentNovel.setMaxChapter(endChapter);
            }
            
            return true;
        } catch (IOException e) {
            Log.e("FileManager", "❌ 合并临时大纲失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 清理临时目录
     * @return 是否成功
     */
    public boolean cleanTempOutlines() {
        // Deletes the regular files in the temp folder, then the folder itself.
        if (currentNovel == null) {
            return false;
        }
        
        try {
            File outlineDir = new File(currentNovel.getOutlineDirPath());
            File tempDir = new File(outlineDir, ChapterConfig.getTempDirName());
            
            // A missing temp folder counts as already cleaned.
            if (!tempDir.exists()) {
                // Returns true here so callers can clean unconditionally.
                return true; // 目录不存在，视为成功
            }
            
            // 删除所有文件
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Subfolders are not removed, and if any exist the folder delete below fails.
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
            
            // 删除目录
            boolean deleted = tempDir.delete();
            // The result reflects only whether the folder itself was deleted; individual file
            // deletes are not checked.
            Log.d("FileManager", deleted ? "✅ 清理临时目录成功" : "⚠️ 清理临时目录失败");
            return deleted;
        } catch (Exception e) {
            Log.e("FileManager", "❌ 清理临时目录异常: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 读取临时单章大纲文件
     * @param chapterNumber 章节号
     * @return 大纲内容
     */
    public String readTempChapterOutline(int chapterNumber) {
        // Returns null when nothing is selected, when the draft is missing or on a read error.
        if (currentNovel == null) {
            return null;
        }
        
        try {
            File outlineDir = new File(currentNovel.getOutlineDirPath());
            File tempDir = new File(outlineDir, ChapterConfig.getTempDirName());
            
            // The name comes from the same ChapterConfig call that saveTempChapterOutline uses.
            String filename = ChapterConfig.formatTempOutlineFileName(chapterNumber);
            File file = new File(tempDir, filename);
            
            if (!file.exists()) {
                return null;
            }
            
            return readFromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 读取前N章的大纲内容（用于上下文）
     * @param currentChapter 当前章节号
     * @param contextCount 需要读取的前面章节数
     * @return 合并后的大纲内容
     */
    public String readPreviousChaptersOutline(int currentChapter, int contextCount) {
        // Returns an empty string, never null. Chapter 1 or below, or no selection, gives "".
        if (currentNovel == null || currentChapter <= 1) {
            return "";
        }
        
        StringBuilder context = new StringBuilder();
        int readCount = 0;
        
        // 从后往前找，找到最近的contextCount章完整大纲
        for (int i = currentChapter - 1; i >= 1 && readCount < contextCount; i--) {
            // Walks back from currentChapter - 1 and only looks for the name ChapterConfig gives
            // for the range i to i. Chapters lacking that file are skipped, so the search can
            // reach further back. A contextCount of 0 or less reads nothing.
            String filename = ChapterConfig.formatOutlineFileName(i, i);
            File outlineDir = new File(currentNovel.getOutlineDirPath());
            File outlineFile = new File(outlineDir, filename);
            
            if (outlineFile.exists()) {
                try {
                    String content = readFromFile(outlineFile);
                    if (content != null && !content.trim().isEmpty()) {
                        // 较早的章节排在前面，所以新读取的插入到开头
                        if (context.length() > 0) {
                            // Each older chapter is put in front. For current 10, count 2, with
                            // chapter 8 missing: 9 is read, then 7, giving draft7 + "\n\n" +
                            // draft9.
                            context.insert(0, "\n\n");
                        }
                        // Only successful non-blank reads count toward contextCount. A read error
                        // just skips that chapter.
                        context.insert(0, content.trim());
                        readCount++;
                        Log.d("FileManager", "读取前章大纲: " + filename);
                    }
                } catch (IOException e) {
                    Log.w("FileManager", "读取前章大纲失败: " + filename);
                }
            }
        }
        
        if (readCount > 0) {
            Log.d("FileManager", "✅ 读取了前" + readCount + "章大纲作为上下文");
        }
        
        // Chapters are joined oldest first with blank lines between them.
        return context.toString();
    }
}
