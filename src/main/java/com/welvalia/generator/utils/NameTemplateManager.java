/*
 * Loads male and female given-name pools from a bundled asset text file once, at construction, and
 * hands out random picks from them. The constructor fills both lists through loadNameTemplates;
 * after that every getter only reads them, so the pools stay fixed for the object's lifetime.
 * Single picks draw with replacement. Multi-picks draw without replacement from a copy, and
 * getFormattedRandomNamesForPrompt joins ten of each into a prompt block. When a pool is empty,
 * each getter returns a fixed fallback name or numbered placeholders instead of failing.
 */
package com.welvalia.generator.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NameTemplateManager {
    private static final String TAG = "NameTemplateManager";
    private static final String NAME_TEMPLATE_FILE = "name_templates.txt";
    
    /**
     * Kept for the asset lookup in loadNameTemplates, which is the only place that uses it.
     */
    private Context context;
    private List<String> maleNames;
    private List<String> femaleNames;
    private Random random;
    
    public NameTemplateManager(Context context) {
        this.context = context;
        this.random = new Random();
        this.maleNames = new ArrayList<>();
        this.femaleNames = new ArrayList<>();
        // Loading runs synchronously here, so constructing the manager reads the asset on the
        // calling thread before any getter can be used.
        loadNameTemplates();
    }
    
    /**
     * 从assets文件加载名字模板
     */
    private void loadNameTemplates() {
        try {
            // A missing asset makes open throw, which is caught below and leaves both pools empty.
            InputStream inputStream = context.getAssets().open(NAME_TEMPLATE_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            
            String line;
            // Both flags start false, so name lines before the first section heading belong to no
            // pool and are dropped.
            boolean isMaleSection = false;
            boolean isFemaleSection = false;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                
                // 注释和空行不作为名字，注释中的分区标题用于切换当前分区
                if (line.startsWith("#") || line.isEmpty()) {
                    // A heading only counts inside a '#' comment line, and the male heading is
                    // tested first, so a comment mentioning both headings selects the male
                    // section. An empty line contains neither heading and is simply skipped.
                    if (line.contains("男性名字")) {
                        isMaleSection = true;
                        isFemaleSection = false;
                    } else if (line.contains("女性名字")) {
                        isFemaleSection = true;
                        isMaleSection = false;
                    }
                    continue;
                }
                
                // 解析名字行
                if (isMaleSection) {
                    // Splits on ASCII commas only and trims each piece, so "A, B,,C" yields A, B
                    // and C. Duplicates are kept, which makes a repeated name likelier in random
                    // picks.
                    String[] names = line.split(",");
                    for (String name : names) {
                        name = name.trim();
                        if (!name.isEmpty()) {
                            maleNames.add(name);
                        }
                    }
                } else if (isFemaleSection) {
                    String[] names = line.split(",");
                    for (String name : names) {
                        name = name.trim();
                        if (!name.isEmpty()) {
                            femaleNames.add(name);
                        }
                    }
                }
            }
            
            reader.close();
            Log.d(TAG, "名字模板加载完成 - 男性名字: " + maleNames.size() + " 个, 女性名字: " + femaleNames.size() + " 个");
            
        } catch (Exception e) {
            // The failure is logged and swallowed, and any names added before it stay in the
            // pools. The getters' fallbacks cover the case where a pool ends up empty.
            Log.e(TAG, "加载名字模板失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 随机获取一个男性名字
     */
    public String getRandomMaleName() {
        if (maleNames.isEmpty()) {
            return "陈长生";
        }
        // Uniform pick with replacement: nextInt(size) gives an index from 0 to size - 1, for
        // example 0 to 3 for four names.
        return maleNames.get(random.nextInt(maleNames.size()));
    }
    
    /**
     * 随机获取一个女性名字
     */
    public String getRandomFemaleName() {
        if (femaleNames.isEmpty()) {
            return "苏婉清";
        }
        return femaleNames.get(random.nextInt(femaleNames.size()));
    }
    
    /**
     * 随机获取多个男性名字
     * @param count 需要的名字数量
     * @return 名字列表
     */
    public List<String> getRandomMaleNames(int count) {
        List<String> result = new ArrayList<>();
        if (maleNames.isEmpty()) {
            // 如果没有加载到模板，生成默认名字
            for (int i = 0; i < count; i++) {
                // Placeholders are numbered from 1, so count 3 gives suffixes 1, 2 and 3. A count
                // of zero or less gives an empty list.
                result.add("男性角色" + (i + 1));
            }
            return result;
        }
        
        // 确保不会重复选择相同的名字
        List<String> availableNames = new ArrayList<>(maleNames);
        // Removing each chosen entry from the copy stops the same position from being picked twice
        // and leaves the field untouched. The loop stops at count or when the copy runs out, so
        // asking for 10 from a pool of 6 returns all 6 in random order.
        for (int i = 0; i < count && !availableNames.isEmpty(); i++) {
            int randomIndex = random.nextInt(availableNames.size());
            result.add(availableNames.remove(randomIndex));
        }
        
        return result;
    }
    
    /**
     * 随机获取多个女性名字
     * @param count 需要的名字数量
     * @return 名字列表
     */
    public List<String> getRandomFemaleNames(int count) {
        List<String> result = new ArrayList<>();
        if (femaleNames.isEmpty()) {
            // 如果没有加载到模板，生成默认名字
            for (int i = 0; i < count; i++) {
                result.add("女性角色" + (i + 1));
            }
            return result;
        }
        
        // 确保不会重复选择相同的名字
        List<String> availableNames = new ArrayList<>(femaleNames);
        for (int i = 0; i < count && !availableNames.isEmpty(); i++) {
            int randomIndex = random.nextInt(availableNames.size());
            result.add(availableNames.remove(randomIndex));
        }
        
        return result;
    }
    
    /**
     * 根据性别获取随机名字
     * @param isMale 是否为男性名字
     * @return 随机名字
     */
    public String getRandomName(boolean isMale) {
        return isMale ? getRandomMaleName() : getRandomFemaleName();
    }
    
    /**
     * 获取男性名字库大小
     */
    public int getMaleNameCount() {
        return maleNames.size();
    }
    
    /**
     * 获取女性名字库大小
     */
    public int getFemaleNameCount() {
        return femaleNames.size();
    }
    
    /**
     * 格式化随机名字用于提示词
     * @return 格式化的名字字符串
     */
    public String getFormattedRandomNamesForPrompt() {
        // These locals shadow the fields of the same names, so the loops below read the sampled
        // lists, each holding at most ten names or ten placeholders.
        List<String> maleNames = getRandomMaleNames(10);
        List<String> femaleNames = getRandomFemaleNames(10);
        
        StringBuilder builder = new StringBuilder();
        builder.append("参考名字库（仅供备选）：\n");
        builder.append("男性：");
        for (int i = 0; i < maleNames.size(); i++) {
            builder.append(maleNames.get(i));
            // The separator goes only between entries, so two names give "A、B" with no trailing
            // mark, and an empty list leaves just the label.
            if (i < maleNames.size() - 1) {
                builder.append("、");
            }
        }
        builder.append("\n");
        builder.append("女性：");
        for (int i = 0; i < femaleNames.size(); i++) {
            builder.append(femaleNames.get(i));
            if (i < femaleNames.size() - 1) {
                builder.append("、");
            }
        }
        // Nothing follows the last female name; in particular there is no closing newline.
        return builder.toString();
    }
}
