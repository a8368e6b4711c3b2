/*
 * Keeps novels as folders under a per-user base folder in the app's private files area, each with
 * outline and content subfolders and a key=value novel_config.txt holding totalChapters, genre and
 * createdAt. listNovels scans the base folder and builds Novel objects from those files: chapter
 * counts, max chapter, genre, creation time and word total. createNovel, renameNovel and
 * deleteNovel manage the folders themselves. The chapter, outline and settings methods act on
 * currentNovel, which callers assign; while it is null they return 0, false or null. Each config
 * writer rewrites the whole file, replacing or appending one key.
 */
package app.ui2;

import android.content.Context;

import com.welvalia.generator.config.ChapterConfig;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;

import d0.NovelOrderComparator;

import app.files.ChapterFileNames;

import app.backup.BackupIo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.util.ArrayList;

public final class NovelStorage {
    /**
     * Set by callers. renameNovel repoints it when the renamed folder was the current one, and
     * deleteNovel clears it when that novel is deleted.
     */
    public Novel currentNovel;
    /**
     * Set only by initBaseDir. listNovels, createNovel, renameNovel and deleteNovel read the field
     * directly rather than through getBaseDir, so they rely on the constructor having built it.
     */
    public File baseDir;
    /**
     * Holds the user id from UserPrefs, or -1 when the prefs are missing or throw. initBaseDir
     * uses it to pick the folder.
     */
    public long dataVersion;
    public Context context;

    public NovelStorage(Context context) {
        this.context = context;
        try {
            UserPrefs prefs = UserPrefs.getInstance(context);
            if (prefs != null) {
                this.dataVersion = prefs.getUserId();
            } else {
                this.dataVersion = -1L;
            }
        } catch (Exception e) {
            e.getMessage();
            this.dataVersion = -1L;
        }
        // Must run after dataVersion is assigned, because initBaseDir reads it to choose between
        // the per-user and the shared folder.
        this.initBaseDir();
    }

    /**
     * Rebuilds the path and recreates the folder if it was never set or has been removed since, so
     * callers always get a folder that mkdirs at least tried to create.
     */
    public final File getBaseDir() {
        if (this.baseDir == null || !this.baseDir.exists()) {
            this.initBaseDir();
        }
        return this.baseDir;
    }

    // Each user gets its own "WelvaLia" folder when a user id is known.
    public final void initBaseDir() {
        // Only a positive id gets its own subfolder; 0 and -1 share the common folder. For
        // example, id 42 gives filesDir/42/WelvaLia, and -1 gives filesDir/WelvaLia.
        boolean isMultiUserMode = this.dataVersion > 0L;
        File baseDirPath = this.context.getFilesDir();
        if (isMultiUserMode) {
            File userSpecificDir = new File(baseDirPath, String.valueOf(this.dataVersion));
            this.baseDir = new File(userSpecificDir, "WelvaLia");
        } else {
            this.baseDir = new File(baseDirPath, "WelvaLia");
        }

        // A failed mkdirs is not reported. baseDir still points at the missing folder, and
        // listFiles on it then gives null, which listNovels turns into an empty list.
        if (!this.baseDir.exists()) {
            boolean created = this.baseDir.mkdirs();
            if (!created) {
                this.baseDir.getAbsolutePath();
            }
        }

        this.baseDir.getAbsolutePath();
    }

    /**
     * Returns null for a missing file and "" for an empty one. readLine strips each line ending,
     * and the loop adds "\n" after every line. So "a\r\nb" comes back as "a\nb\n", with a trailing
     * newline even when the file had none.
     */
    public static String readFileText(File inputFile) throws IOException {
        if (!inputFile.exists()) {
            return null;
        } else {
            FileInputStream fileInputStream = new FileInputStream(inputFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String streamContents;
            try {
                StringBuilder contentBuilder = new StringBuilder();
                for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                    contentBuilder.append(line);
                    contentBuilder.append("\n");
                }
                streamContents = contentBuilder.toString();
            } finally {
                bufferedReader.close();
                inputStreamReader.close();
                fileInputStream.close();
            }
            return streamContents;
        }
    }

    /**
     * FileOutputStream without append truncates any existing file, so the text replaces the old
     * content entirely. It is written as UTF-8 with nothing added at the end.
     */
    public static void writeText(File inputFile, String contentToWrite) throws IOException {
        FileOutputStream outputFileStream = new FileOutputStream(inputFile);
        OutputStreamWriter streamWriter = new OutputStreamWriter(outputFileStream, "UTF-8");
        try {
            streamWriter.write(contentToWrite);
            streamWriter.flush();
        } finally {
            streamWriter.close();
            outputFileStream.close();
        }
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, collapses runs of underscores and
     * trims outer spaces. For example "a:b?/c" becomes "a_b__c" and then "a_b_c"; null stays null.
     */
    public static String sanitizeFileName(String originalName) {
        return originalName == null ? null : originalName.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("_+", "_").trim();
    }

    /**
     * Each subfolder of baseDir becomes one Novel, with its fields filled from its files. An
     * unreadable or missing base folder yields an empty list.
     */
    public final ArrayList<Novel> listNovels() {
        ArrayList<Novel> discoveredNovels = new ArrayList<>();
        File baseDirectory = this.baseDir;
        File[] directories = baseDirectory.listFiles();
        if (directories != null) {
            for (File directory : directories) {
                // A folder left by a failed delete (see deleteNovel) is no novel.
                if (directory.isDirectory() && !directory.getName().startsWith("tasks_to_delete_")) {
                    String novelName = directory.getName();
                    String novelPath = directory.getAbsolutePath();
                    Novel newNovel = new Novel(novelName, novelPath);
                    // Max chapter counts chapter numbers, while outline and chapter counts count
                    // matching files. A single "1-5" range file gives 5, 1 and 1.
                    newNovel.setMaxChapter(findMaxChapter(newNovel));
                    newNovel.setOutlineCount(countOutlineFiles(newNovel));
                    newNovel.setChapterCount(countContentFiles(newNovel));
                    int totalChaptersCount = 0;

                    // Each config key is read in its own pass over the file. A parse error or a
                    // missing key leaves the default: 0 chapters here, XUANHUAN for genre, 0 for
                    // the timestamp.
                    try {
                        File configurationFile = new File(newNovel.getNovelPath(), "novel_config.txt");
                        if (configurationFile.exists()) {
                            String configContent = readFileText(configurationFile);
                            if (configContent != null) {
                                for (String line : configContent.split("\\n")) {
                                    if (line.startsWith("totalChapters=")) {
                                        totalChaptersCount = Integer.parseInt(line.replace("totalChapters=", "").trim());
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    newNovel.setTotalChapters(totalChaptersCount);
                    NovelGenre novelGenre = NovelGenre.XUANHUAN;

                    try {
                        File genreFile = new File(newNovel.getNovelPath(), "novel_config.txt");
                        if (genreFile.exists()) {
                            String genreFileContent = readFileText(genreFile);
                            if (genreFileContent != null) {
                                String[] genreLines = genreFileContent.split("\\n");

                                for (String genreLine : genreLines) {
                                    if (genreLine.startsWith("genre=")) {
                                        String genreValue = genreLine.replace("genre=", "").trim();
                                        // valueOf throws for a name that is not an enum constant;
                                        // the catch below then keeps XUANHUAN.
                                        novelGenre = NovelGenre.valueOf(genreValue);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    newNovel.setGenre(novelGenre);
                    long creationTimestamp = 0L;

                    try {
                        File creationTimeFile = new File(newNovel.getNovelPath(), "novel_config.txt");
                        if (creationTimeFile.exists()) {
                            String creationFileContent = readFileText(creationTimeFile);
                            if (creationFileContent != null) {
                                String[] creationLines = creationFileContent.split("\\n");

                                for (String creationLine : creationLines) {
                                    if (creationLine.startsWith("createdAt=")) {
                                        String timestampValue = creationLine.replace("createdAt=", "").trim();
                                        creationTimestamp = Long.parseLong(timestampValue);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    // When no positive createdAt is stored, the time is taken from the setting
                    // file's modification time, or from the folder's if there is no setting file.
                    // It is then written back, so later listings see a fixed value even if those
                    // files change.
                    if (creationTimestamp > 0L) {
                        newNovel.setCreatedAt(creationTimestamp);
                    } else {
                        File settingFile = new File(newNovel.getSettingFilePath());
                        if (settingFile.exists()) {
                            creationTimestamp = settingFile.lastModified();
                        } else {
                            creationTimestamp = directory.lastModified();
                        }

                        newNovel.setCreatedAt(creationTimestamp);
                        writeCreatedAt(newNovel, creationTimestamp);
                    }

                    File contentDirectory = new File(newNovel.getContentDirPath());
                    long totalWordCount = 0L;
                    if (contentDirectory.exists() && contentDirectory.isDirectory()) {
                        File[] contentFiles = contentDirectory.listFiles();
                        if (contentFiles != null) {
                            for (File contentFile : contentFiles) {
                                // Every .txt in the content folder except titles.txt adds to the
                                // word total, including files that match neither chapter name
                                // pattern.
                                if (contentFile.isFile() && contentFile.getName().endsWith(".txt") && !contentFile.getName().equals("titles.txt")) {
                                    String fileContent = readFileAt(contentFile.getAbsolutePath());
                                    totalWordCount += BackupIo.countChars(fileContent);
                                }
                            }
                        }
                    }

                    newNovel.setTotalWordCount(totalWordCount);
                    discoveredNovels.add(newNovel);
                }
            }
        }

        // Sorting happens once, after all folders are read.
        discoveredNovels.sort(new NovelOrderComparator(1));
        return discoveredNovels;
    }

    /**
     * Blank or null titles give null. The folder name is the sanitized title, so the returned
     * Novel's name can differ from the input. A failed createDirectories also gives null, and no
     * createdAt is written then.
     */
    public final Novel createNovel(String title) {
        if (title != null && !title.trim().isEmpty()) {
            String fileSafeTitle = sanitizeFileName(title);
            String novelPath = baseDir.getAbsolutePath() + File.separator + fileSafeTitle;
            Novel newNovel = new Novel(fileSafeTitle, novelPath);

            if (newNovel.createDirectories()) {
                long creationTime = System.currentTimeMillis();
                newNovel.setCreatedAt(creationTime);
                writeCreatedAt(newNovel, creationTime);
                return newNovel;
            }
        }
        return null;
    }

    /**
     * Returns false when the title is blank, the target name already exists, the old folder is
     * gone, or both rename and copy fail. On success the same Novel object is updated in place
     * with the sanitized name and new path.
     */
    public final boolean renameNovel(Novel novel, String newTitle) {
        if (novel != null && newTitle != null && !newTitle.trim().isEmpty()) {
            this.baseDir.getAbsolutePath();
            novel.getNovelPath();
            String sanitizedTitle = sanitizeFileName(newTitle);
            File newDirectory = new File(this.baseDir, sanitizedTitle);
            newDirectory.getAbsolutePath();
            if (newDirectory.exists()) {
                return false;
            } else {
                File oldDirectory = new File(novel.getNovelPath());
                oldDirectory.getAbsolutePath();
                oldDirectory.exists();
                oldDirectory.canRead();
                oldDirectory.canWrite();

                if (!oldDirectory.exists()) {
                    return false;
                } else {
                    // A plain rename is tried first. The copy path below runs only when renameTo
                    // reports failure.
                    boolean renameSuccess = oldDirectory.renameTo(newDirectory);
                    if (!renameSuccess) {
                        // Rename can fail across file systems; copy and delete instead.
                        try {
                            renameSuccess = copyDirectory(oldDirectory, newDirectory);
                            if (renameSuccess) {
                                deleteRecursively(oldDirectory);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            renameSuccess = false;
                        }
                        // A copy that failed partway is removed, so it is not listed as a novel.
                        if (!renameSuccess) {
                            deleteRecursively(newDirectory);
                        }
                    }

                    if (renameSuccess) {
                        novel.setNovelName(sanitizedTitle);
                        novel.setNovelPath(newDirectory.getAbsolutePath());
                        // The comparison is by path, because currentNovel may be a different
                        // object for the same folder than the one being renamed.
                        if (this.currentNovel != null && this.currentNovel.getNovelPath().equals(oldDirectory.getAbsolutePath())) {
                            this.currentNovel = novel;
                        }

                        newDirectory.getAbsolutePath();
                    }

                    return renameSuccess;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Copies the tree recursively into targetDir, creating it if needed and overwriting files with
     * the same name. It stops at the first failure and leaves whatever was already copied, so
     * callers must remove a partial target themselves; renameNovel does. It returns false if the
     * source is missing or not a folder.
     */
    public static boolean copyDirectory(File sourceDir, File targetDir) {
        if (sourceDir.exists() && sourceDir.isDirectory()) {
            if (!targetDir.exists()) {
                boolean directoryCreated = targetDir.mkdirs();
                if (!directoryCreated) {
                    return false;
                }
            }

            File[] allFiles = sourceDir.listFiles();
            if (allFiles == null) {
                return false;
            } else {
                File[] filesArray = allFiles;
                int fileCount = allFiles.length;

                for (int index = 0; index < fileCount; ++index) {
                    File sourceFile = filesArray[index];
                    File targetFile = new File(targetDir, sourceFile.getName());
                    if (sourceFile.isDirectory()) {
                        boolean subdirectoryCopied = copyDirectory(sourceFile, targetFile);
                        if (!subdirectoryCopied) {
                            return false;
                        }
                    } else {
                        try (FileInputStream inputStream = new FileInputStream(sourceFile);
                             FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                            byte[] dataBuffer = new byte[8192];

                            int bytesRead;
                            // read returns -1 at end of file. With a non-empty buffer it never
                            // returns 0, so the "> 0" test ends the loop only at end of file.
                            while ((bytesRead = inputStream.read(dataBuffer)) > 0) {
                                outputStream.write(dataBuffer, 0, bytesRead);
                            }
                        } catch (IOException e) {
                            sourceFile.getName();
                            return false;
                        }
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false for null or a novel whose folder is missing. currentNovel is cleared before
     * deleting, so no later call acts on the removed folder.
     */
    public final boolean deleteNovel(Novel novel) {
        if (novel != null && novel.exists()) {
            if (this.currentNovel != null && this.currentNovel.getNovelPath().equals(novel.getNovelPath())) {
                novel.getNovelName();
                this.currentNovel = null;
            }

            File novelDirectory = new File(novel.getNovelPath());
            novelDirectory.getAbsolutePath();
            System.gc();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }

            boolean deleteSuccess = deleteRecursively(novelDirectory);
            if (!deleteSuccess && novelDirectory.exists()) {
                // Move the folder aside first, then try deleting it again.
                String tempDirectoryName = "tasks_to_delete_" + System.currentTimeMillis();
                File tempDirectory = new File(this.baseDir, tempDirectoryName);
                // The new name starts with the prefix listNovels skips. If this second delete also
                // fails, the leftover folder is hidden from the listing rather than shown as a
                // novel.
                boolean renamed = novelDirectory.renameTo(tempDirectory);
                if (renamed) {
                    deleteSuccess = deleteRecursively(tempDirectory);
                } else {
                    deleteSuccess = deleteRecursively(novelDirectory);
                }
            }

            return deleteSuccess;
        } else {
            return false;
        }
    }

    /**
     * Counts chapters of currentNovel from content file names: a range file like "3-5章内容.txt" adds
     * 5-3+1 = 3, and a single file like "第7章xxx.txt" adds 1. Totals are summed file by file. Names
     * whose numbers overflow int are skipped by the catch.
     */
    public final int countChapters() {
        if (this.currentNovel == null) {
            return 0;
        } else {
            File contentDirectory = new File(this.currentNovel.getContentDirPath());
            int chaptersCount = 0;
            if (contentDirectory.exists() && contentDirectory.isDirectory()) {
                File[] contentFiles = contentDirectory.listFiles();
                if (contentFiles != null) {
                    for (File contentFile : contentFiles) {
                        if (contentFile.isFile()) {
                            String fileName = contentFile.getName();

                            try {
                                if (fileName.matches("\\d+-\\d+章内容\\.txt")) {
                                    String rangePart = fileName.replace("章内容.txt", "");
                                    String[] rangeParts = rangePart.split("-");
                                    int startChapter = Integer.parseInt(rangeParts[0]);
                                    int endChapter = Integer.parseInt(rangeParts[1]);
                                    chaptersCount += endChapter - startChapter + 1;
                                } else if (fileName.matches("第\\d+章.*\\.txt")) {
                                    ++chaptersCount;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            return chaptersCount;
        }
    }

    /**
     * Same counting as countChapters, applied to the outline folder and its range-file suffix.
     */
    public final int countOutlineChapters() {
        if (this.currentNovel == null) {
            return 0;
        } else {
            File outlineDirectory = new File(this.currentNovel.getOutlineDirPath());
            int outlineCount = 0;
            if (outlineDirectory.exists() && outlineDirectory.isDirectory()) {
                File[] outlineFiles = outlineDirectory.listFiles();
                if (outlineFiles != null) {
                    for (File outlineFile : outlineFiles) {
                        if (outlineFile.isFile()) {
                            String fileName = outlineFile.getName();

                            try {
                                if (fileName.matches("\\d+-\\d+章大纲\\.txt")) {
                                    String rangePart = fileName.replace("章大纲.txt", "");
                                    String[] rangeValues = rangePart.split("-");
                                    int startChapter = Integer.parseInt(rangeValues[0]);
                                    int endChapter = Integer.parseInt(rangeValues[1]);
                                    outlineCount += endChapter - startChapter + 1;
                                } else if (fileName.matches("第\\d+章.*\\.txt")) {
                                    ++outlineCount;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            return outlineCount;
        }
    }

    /**
     * Writes the outline under the name from ChapterFileNames.outlineFileName, replacing a file of
     * the same name. It raises currentNovel's maxChapter when endChapter goes past it, but never
     * lowers it. The mkdirs result is unchecked; a failed write returns false.
     */
    public final boolean saveOutline(int startChapter, int endChapter, String outlineContent, String novelTitle) {
        if (this.currentNovel != null && outlineContent != null) {
            try {
                File outlineDirectory = new File(this.currentNovel.getOutlineDirPath());
                if (!outlineDirectory.exists()) {
                    outlineDirectory.mkdirs();
                }

                String fileName = ChapterFileNames.outlineFileName(novelTitle, startChapter, endChapter);
                File outlineFile = new File(outlineDirectory, fileName);
                writeText(outlineFile, outlineContent);
                if (endChapter > this.currentNovel.getMaxChapter()) {
                    this.currentNovel.setMaxChapter(endChapter);
                }

                return true;
            } catch (IOException e) {
                e.getMessage();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Prefers the range file whose name ChapterFileNames gives for a null title. Otherwise it
     * joins each non-blank single-chapter outline in the range, trimmed and separated by a blank
     * line. For 4 to 6 with chapter 5 missing, it returns outline 4, a blank line, then outline 6.
     * It returns null when nothing is found or on a read error.
     */
    public final String readOutlineContent(int startChapter, int endChapter) {
        if (this.currentNovel == null) {
            return null;
        } else {
            try {
                File outlineDirectory = new File(this.currentNovel.getOutlineDirPath());
                String rangeFileName = ChapterFileNames.outlineFileName(null, startChapter, endChapter);
                File rangeFile = new File(outlineDirectory, rangeFileName);
                if (rangeFile.exists()) {
                    return readFileText(rangeFile);
                }

                // No range file: join the single-chapter outlines instead.
                StringBuilder combinedOutline = new StringBuilder();
                boolean hasContent = false;

                for (int chapterNumber = startChapter; chapterNumber <= endChapter; ++chapterNumber) {
                    File singleChapterFile = findChapterFile(outlineDirectory, chapterNumber);
                    if (singleChapterFile.exists()) {
                        String chapterOutline = readFileText(singleChapterFile);
                        if (chapterOutline != null && !chapterOutline.trim().isEmpty()) {
                            if (hasContent) {
                                combinedOutline.append("\n\n");
                            }

                            combinedOutline.append(chapterOutline.trim());
                            hasContent = true;
                        }
                    }
                }

                return hasContent ? combinedOutline.toString() : null;
            } catch (IOException e) {
                e.getMessage();
                return null;
            }
        }
    }

    /**
     * Tries the single-chapter file for startChapter first and only then the range file.
     * endChapter matters only for the range file name. The result is null when neither exists or
     * reading fails.
     */
    public final String readChapterContent(int startChapter, int endChapter) {
        if (this.currentNovel == null) {
            return null;
        } else {
            try {
                File contentDirectory = new File(this.currentNovel.getContentDirPath());
                File chapterFile = findChapterFile(contentDirectory, startChapter);
                if (!chapterFile.exists()) {
                    String rangeFileName = ChapterFileNames.contentFileName(null, startChapter, endChapter);
                    chapterFile = new File(contentDirectory, rangeFileName);
                }

                return !chapterFile.exists() ? null : readFileText(chapterFile);
            } catch (IOException e) {
                e.getMessage();
                return null;
            }
        }
    }

    /**
     * Never returns null. It gives the first file, in listing order, whose name matches "第N章…txt",
     * or a non-existent File when there is none, so callers must test exists(). Because 章 must
     * follow the digits directly, chapter 1 does not match "第12章.txt".
     */
    public static File findChapterFile(File directory, int chapterNumber) {
        if (!directory.exists()) {
            return new File(directory, "not_found");
        } else {
            File[] allFiles = directory.listFiles();
            if (allFiles != null) {
                File[] filesArray = allFiles;
                int fileCount = allFiles.length;

                for (int index = 0; index < fileCount; ++index) {
                    File file = filesArray[index];
                    String fileName = file.getName();

                    if (fileName.matches("第" + chapterNumber + "章.*\\.txt")) {
                        return file;
                    }
                }
            }

            return new File(directory, "第" + chapterNumber + "章.txt");
        }
    }

    /**
     * Returns the raw setting file text of currentNovel, or null when there is no current novel,
     * no file, or a read error.
     */
    public final String readSettings() {
        if (this.currentNovel == null) {
            return null;
        } else {
            try {
                File settingsFile = new File(this.currentNovel.getSettingFilePath());
                if (!settingsFile.exists()) {
                    return null;
                } else {
                    return readFileText(settingsFile);
                }
            } catch (IOException e) {
                e.getMessage();
                return null;
            }
        }
    }

    /**
     * Walks back from chapterNumber-1 and keeps up to 3 non-blank chapters, skipping missing ones,
     * so the result is in ascending order with a header per chapter. For chapterNumber 10 with
     * chapter 8 missing, it collects 9, 7 and 6 and returns 6, 7, 9. It returns null for chapter 1
     * or below, or when nothing is found.
     */
    public final String buildPreviousChaptersContext(int chapterNumber) {
        if (this.currentNovel == null) {
            return null;
        } else if (chapterNumber <= 1) {
            return null;
        } else {
            StringBuilder contextBuilder = new StringBuilder();
            int contextChapters = 3;
            int collectedChapters = 0;

            int startChapter;
            int endChapter;
            for (startChapter = chapterNumber - 1; startChapter >= 1 && collectedChapters < contextChapters; --startChapter) {
                endChapter = startChapter;
                String previousChapterContent = this.readChapterContent(startChapter, startChapter);
                if (previousChapterContent == null) {
                    startChapter = ((startChapter - 1) / 1 * 1 + 1);
                    endChapter = startChapter + 1 - 1;
                    previousChapterContent = this.readChapterContent(startChapter, endChapter);
                }

                if (previousChapterContent != null && !previousChapterContent.trim().isEmpty()) {
                    if (contextBuilder.length() > 0) {
                        // The separator is inserted before the new block is prepended, so it ends
                        // up between this chapter and the later one already in the builder.
                        contextBuilder.insert(0, "\n\n");
                    }

                    contextBuilder.insert(0, previousChapterContent.trim());
                    contextBuilder.insert(0, "=== 第" + startChapter + "章 正文内容 ===\n");
                    ++collectedChapters;
                }
            }

            return contextBuilder.length() > 0 ? contextBuilder.toString() : null;
        }
    }

    /**
     * Gives the highest chapter number named in the outline and content folders of the given
     * novel. A range file contributes its end number and a single file its own number. For
     * example, "1-20章大纲.txt" plus "第25章.txt" give 25. Unparsable names are skipped, and the result
     * is 0 when nothing matches.
     */
    public static int findMaxChapter(Novel novel) {
        int maxChapterNumber = 0;
        File outlineDirectory = new File(novel.getOutlineDirPath());
        if (outlineDirectory.exists()) {
            File[] outlineFiles = outlineDirectory.listFiles();
            if (outlineFiles != null) {
                for (File outlineFile : outlineFiles) {
                    if (outlineFile.isFile()) {
                        String fileName = outlineFile.getName();

                        try {
                            int currentChapterNumber;
                            if (fileName.matches("\\d+-\\d+章大纲\\.txt")) {
                                String rangePart = fileName.replace("章大纲.txt", "");
                                String[] rangeValues = rangePart.split("-");
                                if (rangeValues.length != 2) {
                                    continue;
                                }

                                currentChapterNumber = Integer.parseInt(rangeValues[1]);
                            } else {
                                if (!fileName.matches("第\\d+章.*\\.txt")) {
                                    continue;
                                }

                                // Keeps only the captured digits, so "第12章标题.txt" yields "12".
                                String chapterString = fileName.replaceAll("第(\\d+)章.*", "$1");
                                currentChapterNumber = Integer.parseInt(chapterString);
                            }

                            maxChapterNumber = Math.max(maxChapterNumber, currentChapterNumber);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        File contentDirectory = new File(novel.getContentDirPath());
        if (contentDirectory.exists()) {
            File[] contentFiles = contentDirectory.listFiles();
            if (contentFiles != null) {
                File[] contentFilesArray = contentFiles;
                int contentFileCount = contentFiles.length;

                for (int index = 0; index < contentFileCount; ++index) {
                    File contentFile = contentFilesArray[index];
                    if (contentFile.isFile()) {
                        String fileName = contentFile.getName();

                        try {
                            int currentChapterNumber;
                            if (fileName.matches("\\d+-\\d+章内容\\.txt")) {
                                String rangePart = fileName.replace("章内容.txt", "");
                                String[] rangeValues = rangePart.split("-");
                                if (rangeValues.length != 2) {
                                    continue;
                                }

                                currentChapterNumber = Integer.parseInt(rangeValues[1]);
                            } else {
                                if (!fileName.matches("第\\d+章.*\\.txt")) {
                                    continue;
                                }

                                String chapterString = fileName.replaceAll("第(\\d+)章.*", "$1");
                                currentChapterNumber = Integer.parseInt(chapterString);
                            }

                            maxChapterNumber = Math.max(maxChapterNumber, currentChapterNumber);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        return maxChapterNumber;
    }

    /**
     * Counts matching files, not chapters: "1-5章内容.txt" adds 1 here but 5 in countChapters.
     */
    public static int countContentFiles(Novel novel) {
        File contentDirectory = new File(novel.getContentDirPath());
        int contentFileCount = 0;
        if (contentDirectory.exists() && contentDirectory.isDirectory()) {
            File[] contentFiles = contentDirectory.listFiles();
            if (contentFiles != null) {
                File[] contentFilesArray = contentFiles;
                int contentFileArrayLength = contentFiles.length;

                for (int index = 0; index < contentFileArrayLength; ++index) {
                    File contentFile = contentFilesArray[index];
                    if (contentFile.isFile()) {
                        String fileName = contentFile.getName();
                        if (fileName.matches("\\d+-\\d+章内容\\.txt") || fileName.matches("第\\d+章.*\\.txt")) {
                            ++contentFileCount;
                        }
                    }
                }
            }
        }

        return contentFileCount;
    }

    /**
     * Counts matching outline files one each, whatever range they cover.
     */
    public static int countOutlineFiles(Novel novel) {
        int outlineFileCount = 0;
        File outlineDirectory = new File(novel.getOutlineDirPath());
        if (outlineDirectory.exists() && outlineDirectory.isDirectory()) {
            File[] outlineFiles = outlineDirectory.listFiles();
            if (outlineFiles != null) {
                File[] outlineFilesArray = outlineFiles;
                int fileArrayLength = outlineFiles.length;

                for (int index = 0; index < fileArrayLength; ++index) {
                    File outlineFile = outlineFilesArray[index];
                    if (outlineFile.isFile()) {
                        String fileName = outlineFile.getName();
                        if (fileName.matches("\\d+-\\d+章大纲\\.txt") || fileName.matches("第\\d+章.*\\.txt")) {
                            ++outlineFileCount;
                        }
                    }
                }
            }
        }

        return outlineFileCount;
    }

    /**
     * Rewrites novel_config.txt, replacing every createdAt line and keeping all other non-blank
     * lines in order. The key is appended when it is absent, and the file is created with that one
     * line when it does not exist. The final trim drops the trailing newline and removes blank
     * lines. An IOException is swallowed, so the caller cannot tell whether the value was stored.
     */
    public static void writeCreatedAt(Novel novel, long creationTimestamp) {
        try {
            File configurationFile = new File(novel.getNovelPath(), "novel_config.txt");
            String existingContent = "";
            if (configurationFile.exists()) {
                existingContent = readFileText(configurationFile);
            }

            StringBuilder configBuilder = new StringBuilder();
            boolean createdAtWritten = false;
            if (existingContent != null && !existingContent.isEmpty()) {
                String[] configLines = existingContent.split("\\n");
                String[] linesArray = configLines;
                int lineCount = configLines.length;

                for (int index = 0; index < lineCount; ++index) {
                    String line = linesArray[index];
                    if (line.startsWith("createdAt=")) {
                        configBuilder.append("createdAt=").append(creationTimestamp).append("\n");
                        createdAtWritten = true;
                    } else if (!line.trim().isEmpty()) {
                        configBuilder.append(line).append("\n");
                    }
                }
            }

            if (!createdAtWritten) {
                configBuilder.append("createdAt=").append(creationTimestamp).append("\n");
            }

            writeText(configurationFile, configBuilder.toString().trim());
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /**
     * Same rewrite pattern for totalChapters. A null novel is ignored, and the in-memory value is
     * updated only after the file write succeeds.
     */
    public static void writeTotalChapters(Novel novel, int totalChapters) {
        if (novel == null) {
            return;
        }

        try {
            File configurationFile = new File(novel.getNovelPath(), "novel_config.txt");
            String existingContent = "";
            if (configurationFile.exists()) {
                existingContent = readFileText(configurationFile);
            }

            StringBuilder configBuilder = new StringBuilder();
            boolean totalChaptersWritten = false;
            if (existingContent != null && !existingContent.isEmpty()) {
                String[] configLines = existingContent.split("\\n");
                String[] linesArray = configLines;
                int lineCount = configLines.length;

                for (int index = 0; index < lineCount; ++index) {
                    String line = linesArray[index];
                    if (line.startsWith("totalChapters=")) {
                        configBuilder.append("totalChapters=").append(totalChapters).append("\n");
                        totalChaptersWritten = true;
                    } else if (!line.trim().isEmpty()) {
                        configBuilder.append(line).append("\n");
                    }
                }
            }

            if (!totalChaptersWritten) {
                configBuilder.append("totalChapters=").append(totalChapters).append("\n");
            }

            writeText(configurationFile, configBuilder.toString().trim());
            novel.setTotalChapters(totalChapters);
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /**
     * Stores genre.name(), which listNovels reads back with valueOf. A null genre is ignored and
     * the novel is updated only after a successful write. Unlike writeTotalChapters, a null novel
     * is not checked here.
     */
    public static void writeGenre(Novel novel, NovelGenre genre) {
        if (genre != null) {
            try {
                File configurationFile = new File(novel.getNovelPath(), "novel_config.txt");
                String existingContent = "";
                if (configurationFile.exists()) {
                    existingContent = readFileText(configurationFile);
                }

                StringBuilder configBuilder = new StringBuilder();
                boolean genreWritten = false;
                if (existingContent != null && !existingContent.isEmpty()) {
                    String[] configLines = existingContent.split("\\n");
                    String[] linesArray = configLines;
                    int lineCount = configLines.length;

                    for (int index = 0; index < lineCount; ++index) {
                        String line = linesArray[index];
                        if (line.startsWith("genre=")) {
                            configBuilder.append("genre=").append(genre.name()).append("\n");
                            genreWritten = true;
                        } else if (!line.trim().isEmpty()) {
                            configBuilder.append(line).append("\n");
                        }
                    }
                }

                if (!genreWritten) {
                    configBuilder.append("genre=").append(genre.name()).append("\n");
                }

                writeText(configurationFile, configBuilder.toString().trim());
                novel.setGenre(genre);
            } catch (IOException e) {
                e.getMessage();
            }
        }

    }

    /**
     * Returns true for null or an already missing path; otherwise it reports whether this entry
     * itself was removed. Children are deleted first, and the loop keeps going past children it
     * could not delete, so the folder's own delete can then fail and fall through to the steps
     * below.
     */
    public static boolean deleteRecursively(File directoryOrFile) {
        if (directoryOrFile != null && directoryOrFile.exists()) {
            boolean entryDeleted;
            if (directoryOrFile.isDirectory()) {
                File[] allFiles = directoryOrFile.listFiles();
                if (allFiles != null) {
                    File[] filesArray = allFiles;
                    int fileCount = allFiles.length;

                    for (int index = 0; index < fileCount; ++index) {
                        File file = filesArray[index];
                        entryDeleted = deleteRecursively(file);
                        if (!entryDeleted) {
                            file.getAbsolutePath();
                        }
                    }
                } else {
                    directoryOrFile.getAbsolutePath();
                }
            }

            // One retry follows a System.gc call and a 100 ms pause.
            entryDeleted = directoryOrFile.delete();
            if (!entryDeleted && directoryOrFile.exists()) {
                System.gc();

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }

                entryDeleted = directoryOrFile.delete();
            }

            // Fall back to NIO and then to the rm command when File.delete() fails.
            if (!entryDeleted && directoryOrFile.exists()) {
                try {
                    try {
                        Files.delete(directoryOrFile.toPath());
                        entryDeleted = true;
                    } catch (IOException deleteException) {
                        deleteException.getMessage();
                        // This exception means children are still present, which happens when
                        // earlier child deletes failed.
                        if (deleteException instanceof DirectoryNotEmptyException) {
                            directoryOrFile.list();
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                }

                if (!entryDeleted && directoryOrFile.exists()) {
                    try {
                        Runtime runtime = Runtime.getRuntime();
                        // Runs rm -rf on the absolute path and blocks until it exits. It counts as
                        // success only if the exit code is 0 and the path is gone.
                        Process deleteProcess = runtime.exec(new String[]{"rm", "-rf", directoryOrFile.getAbsolutePath()});
                        int exitCode = deleteProcess.waitFor();
                        if (exitCode == 0 && !directoryOrFile.exists()) {
                            entryDeleted = true;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            if (!entryDeleted && directoryOrFile.exists()) {
                directoryOrFile.getAbsolutePath();
                directoryOrFile.isDirectory();
                directoryOrFile.canWrite();
                if (directoryOrFile.isDirectory()) {
                    directoryOrFile.list();
                }
            }

            return entryDeleted;
        } else {
            return true;
        }
    }

    /**
     * Best effort before a new run: removes the temp folder of merged outlines that an earlier run
     * may have left in the novel's outline folder.
     */
    public static void cleanOldFiles(Novel novel) {
        deleteRecursively(new File(novel.getOutlineDirPath(), ChapterConfig.getTempDirName()));
    }

    /**
     * Wraps readFileText for a path string, giving null for a missing file or any read error
     * instead of throwing.
     */
    public static String readFileAt(String filePath) {
        try {
            File file = new File(filePath);
            return !file.exists() ? null : readFileText(file);
        } catch (IOException e) {
            e.getMessage();
            return null;
        }
    }
}
