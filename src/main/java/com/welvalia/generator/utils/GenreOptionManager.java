/*
 * Supplies fixed menus of story-setting choices for each novel genre, grouped into titled
 * categories. getOptionsForGenre switches on the NovelGenre value. For each of the eight genres it
 * handles, it appends nine OptionCategory objects in the same order, from 主角身份 through to 特殊元素.
 * Any other value yields an empty list. Each call builds new lists and objects, so nothing is
 * shared between calls and a caller may change what it receives.
 */
package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 题材选项管理器
 */
public class GenreOptionManager {

    /**
     * One titled group of choices. Its fields are public and mutable, so callers read and reassign
     * them directly instead of going through accessors.
     */
    public static class OptionCategory {
        /**
         * Heading shown for the group. Within one genre's result each title appears once, and
         * every handled genre uses the same nine titles.
         */
        public String title;
        /**
         * The choices offered under the title, in the order they were passed in. The same text can
         * appear under more than one title of a genre, so a choice string alone does not identify
         * its category.
         */
        public List<String> options;
        /**
         * Both constructors set this to true, so every category built in this class allows picking
         * several options. Only a later assignment by a caller can make it false.
         */
        public boolean multiSelect;

        /**
         * Keeps the given list object itself rather than a copy. Later changes made through the
         * caller's reference show up in this category, and a null list is stored as null.
         */
        public OptionCategory(String title, List<String> options) {
            this.title = title;
            this.options = options;
            this.multiSelect = true;
        }

        /**
         * Varargs form used by every category in getOptionsForGenre. It lets each menu be written
         * inline as a list of string literals.
         */
        public OptionCategory(String title, String... optionArray) {
            this.title = title;
            // Arrays.asList returns a fixed-size view over the array. Wrapping it in a new
            // ArrayList gives a resizable list that is independent of optionArray. For example,
            // ten literals give an ArrayList of size 10 that can still take add or remove calls.
            this.options = new ArrayList<>(Arrays.asList(optionArray));
            this.multiSelect = true;
        }
    }

    /**
     * 获取指定题材的选项列表
     */
    public static List<OptionCategory> getOptionsForGenre(NovelGenre genre) {
        // Created fresh on every call. Callers can add, drop or reorder categories without
        // affecting later calls.
        List<OptionCategory> options = new ArrayList<>();

        // Switching on an enum reference throws NullPointerException when genre is null. Callers
        // must therefore pass a non-null value.
        switch (genre) {
            // Each case adds its categories in the fixed order identity, cheat or advantage, world
            // setting, personality, romance line, antagonists, pacing, core highlights, special
            // elements. Code that reads a category by index depends on this order.
            case XUANHUAN:
                options.add(new OptionCategory("主角身份",
                    "废柴崛起", "天才陨落", "重生复仇", "穿越异界",
                    "家族弃子", "凡人修仙", "圣地圣子", "魔门卧底",
                    "双生武魂", "天命之子"));
                
                options.add(new OptionCategory("金手指/外挂",
                    "系统面板", "随身老爷爷", "绝世神器", "上古血脉",
                    "前世记忆", "神秘小瓶", "吞噬天赋", "签到系统",
                    "模拟器", "时间加速", "空间戒指", "神级悟性"));
                
                options.add(new OptionCategory("世界观设定",
                    "大陆争霸", "诸天万界", "洪荒世界", "封神体系",
                    "武道至尊", "斗气大陆", "元素世界", "混沌初开",
                    "上古遗迹", "异兽横行"));
                
                options.add(new OptionCategory("主角性格",
                    "果断杀伐", "谨慎苟道", "热血莽撞", "腹黑算计",
                    "重情重义", "冷酷无情", "幽默风趣", "低调务实",
                    "狂傲不羁", "温润如玉"));
                
                options.add(new OptionCategory("感情线设定",
                    "单女主深情", "多女主后宫", "青梅竹马", "师徒禁忌",
                    "宿敌情缘", "红颜知己", "无CP专心修炼", "虐恋情深",
                    "欢喜冤家"));
                
                options.add(new OptionCategory("反派/对手",
                    "世家大族", "魔道宗门", "异族入侵", "天道意志",
                    "前世仇敌", "同门师兄", "隐世势力", "上界大能",
                    "禁区存在", "命运之敌"));
                
                options.add(new OptionCategory("节奏风格",
                    "快节奏爽文", "稳健发育流", "群像史诗", "单线突进",
                    "多线并行", "伏笔铺垫", "反转不断", "轻松搞笑",
                    "热血燃向"));
                
                // 诸天万界 also appears in this genre's 世界观设定 list, one case of the same text sitting
                // under two titles.
                options.add(new OptionCategory("核心爽点",
                    "打脸反派", "越级挑战", "扮猪吃虎", "宗门大比",
                    "秘境夺宝", "炼丹炼器", "收服神兽", "建立势力",
                    "举世皆敌", "诸天万界", "天骄争锋", "逆天改命"));
                
                options.add(new OptionCategory("特殊元素",
                    "炼丹系统", "炼器系统", "阵法大师", "驯兽天赋",
                    "符箓之道", "傀儡术", "炼体成圣", "灵植培育",
                    "气运之子", "天劫渡劫"));
                // The break keeps each genre's categories from running into the next case's
                // additions. Without it, XUANHUAN would also receive the DUSHI lists, giving
                // eighteen categories with every title repeated.
                break;

            // Same nine-title layout as above. The identity list here has 10 entries and the
            // 金手指/外挂 list has 11.
            case DUSHI:
                options.add(new OptionCategory("主角身份",
                    "重生商界", "觉醒异能", "归来兵王", "豪门弃少",
                    "天才神医", "鉴宝大师", "娱乐巨星", "隐世高人",
                    "超级黑客", "金融天才"));
                
                options.add(new OptionCategory("金手指/外挂",
                    "投资系统", "透视神眼", "绝世医术", "未来新闻",
                    "签到系统", "败家系统", "科技黑箱", "气运掠夺",
                    "超级基因", "读心术", "时间回溯"));
                
                options.add(new OptionCategory("世界观设定",
                    "现代都市", "灵气复苏", "平行世界", "暗世界并存",
                    "财阀林立", "超能觉醒", "娱乐为王", "科技爆炸",
                    "商战江湖"));
                
                options.add(new OptionCategory("主角性格",
                    "霸道总裁", "低调扮猪", "幽默风趣", "冷静理智",
                    "重情重义", "狂傲不羁", "温柔绅士", "腹黑毒舌",
                    "正义凛然", "玩世不恭"));
                
                options.add(new OptionCategory("感情线设定",
                    "总裁娇妻", "校花女友", "多女主后宫", "青梅竹马",
                    "姐弟恋", "师生恋", "欢喜冤家", "契约情缘",
                    "无CP事业为重", "先婚后爱"));
                
                options.add(new OptionCategory("反派/对手",
                    "豪门世家", "商业巨鳄", "黑暗势力", "国际财团",
                    "隐世宗门", "异能组织", "官场权贵", "娱乐圈黑手",
                    "地下势力", "前世仇家"));
                
                options.add(new OptionCategory("节奏风格",
                    "快节奏打脸", "商战烧脑", "轻松日常", "热血复仇",
                    "悬疑推理", "多线发展", "爽文无虐", "先抑后扬",
                    "逐步揭秘"));
                
                // The core-highlights list for this genre has 11 entries. The count differs
                // between categories and genres, so code showing the choices should take its size
                // from options.size() rather than assume a fixed number.
                options.add(new OptionCategory("核心爽点",
                    "商战博弈", "疯狂打脸", "财富积累", "众美环绕",
                    "娱乐圈上位", "鉴宝捡漏", "科技制霸", "幕后大佬",
                    "医术救人", "异能碾压", "身份反转"));
                
                options.add(new OptionCategory("特殊元素",
                    "股市风云", "房地产", "互联网创业", "娱乐圈",
                    "医疗系统", "鉴宝古玩", "美食餐饮", "体育竞技",
                    "直播带货", "电竞游戏", "风水玄学"));
                break;

            // Same layout again. Several entries, such as 果断杀伐 and 谨慎苟道 in 主角性格, repeat the
            // wording used under XUANHUAN. Equal strings across genres therefore do not tell which
            // genre produced them.
            case XIANXIA:
                options.add(new OptionCategory("主角身份",
                    "废灵根", "剑道天才", "重生仙尊", "苟道中人",
                    "旁门左道", "妖族化形", "散修逆袭", "宗门老祖",
                    "魔修转世", "体修至尊"));
                
                options.add(new OptionCategory("金手指/外挂",
                    "掌天瓶", "属性面板", "熟练度面板", "悟性逆天",
                    "长生不老", "随身仙府", "诸天聊天群", "功德系统",
                    "时间洞府", "吞噬法则", "天道奖励"));
                
                options.add(new OptionCategory("世界观设定",
                    "修仙界", "九天十地", "三千世界", "洪荒仙界",
                    "上古遗世", "仙魔并存", "妖族称霸", "人族崛起",
                    "禁地密布", "仙路断绝"));
                
                options.add(new OptionCategory("主角性格",
                    "果断杀伐", "谨慎苟道", "重情重义", "冷酷无情",
                    "洒脱不羁", "算无遗策", "剑心通明", "佛心魔身",
                    "逍遥自在", "执念成道"));
                
                options.add(new OptionCategory("感情线设定",
                    "单女主道侣", "双修伴侣", "红颜知己", "师徒情缘",
                    "宿世情劫", "无情问道", "多女主后宫", "仙凡之恋",
                    "妖仙之恋", "生死相随"));
                
                options.add(new OptionCategory("反派/对手",
                    "正道伪君子", "魔道巨擘", "妖族大圣", "上界仙人",
                    "同门天骄", "宿世仇敌", "天道化身", "禁区至尊",
                    "异界入侵", "古老存在"));
                
                options.add(new OptionCategory("节奏风格",
                    "稳健修炼流", "快速升级", "布局千年", "热血争锋",
                    "悬疑解谜", "群雄并起", "独行天下", "宗门争霸",
                    "逐步揭秘", "轻松修仙"));
                
                options.add(new OptionCategory("核心爽点",
                    "杀人夺宝", "宗门战争", "飞升仙界", "斩妖除魔",
                    "悟道长生", "炼制仙丹", "布局天下", "凡人流",
                    "无敌流", "渡劫成仙", "逆天改命", "证道成圣"));
                
                options.add(new OptionCategory("特殊元素",
                    "炼丹之道", "炼器宗师", "阵法天赋", "符箓大师",
                    "剑修无敌", "体修至强", "灵植培育", "驯兽御兽",
                    "傀儡之术", "炼尸之法", "因果轮回", "天劫渡劫"));
                break;

            // The nine categories for this genre follow the same order. Only the option texts
            // differ from the other cases.
            case KEHUAN:
                options.add(new OptionCategory("主角身份",
                    "星际指挥官", "机甲驾驶员", "基因战士", "机械师",
                    "赛博黑客", "时空穿梭者", "废土拾荒者", "AI觉醒者",
                    "星际海盗", "科学家"));
                
                options.add(new OptionCategory("金手指/外挂",
                    "智脑辅助", "机械飞升", "基因编辑器", "黑科技图纸",
                    "虫族母巢", "高维投影", "纳米核心", "量子计算",
                    "时间回溯", "星图系统", "科技树"));
                
                options.add(new OptionCategory("世界观设定",
                    "星际时代", "赛博朋克", "废土末世", "虚拟现实",
                    "机械纪元", "基因时代", "多元宇宙", "星际殖民",
                    "文明战争", "AI统治"));
                
                options.add(new OptionCategory("主角性格",
                    "冷静理智", "热血莽撞", "谨慎多疑", "疯狂科学家",
                    "军事天才", "技术宅", "冒险家", "理想主义",
                    "实用主义", "人道主义"));
                
                options.add(new OptionCategory("感情线设定",
                    "人机之恋", "星际恋人", "基因配对", "虚拟爱情",
                    "战友情深", "科研伴侣", "无CP专注事业", "跨种族恋",
                    "克隆人伦理", "时空恋人"));
                
                options.add(new OptionCategory("反派/对手",
                    "星际帝国", "虫族入侵", "AI叛乱", "异星文明",
                    "财团垄断", "基因狂人", "时空管理局", "机械军团",
                    "暗黑势力", "维度入侵"));
                
                options.add(new OptionCategory("节奏风格",
                    "快节奏战斗", "科技攀升", "悬疑烧脑", "史诗征战",
                    "末世求生", "探索未知", "多线并行", "硬核科幻",
                    "软科幻", "太空歌剧"));
                
                options.add(new OptionCategory("核心爽点",
                    "星际战争", "机甲对决", "文明碰撞", "科技攀升",
                    "废土求生", "赛博朋克", "维度打击", "戴森球建设",
                    "虫族征服", "AI革命", "基因进化", "时空穿越"));
                
                options.add(new OptionCategory("特殊元素",
                    "星际舰队", "机甲系统", "基因改造", "虚拟世界",
                    "纳米科技", "量子通讯", "反物质武器", "空间跳跃",
                    "时间旅行", "意识上传", "克隆技术", "赛博改造"));
                break;

            // The same nine titles are built in the same order. The 核心爽点 list here has 11 entries
            // and the 特殊元素 list has 12.
            case LISHI:
                options.add(new OptionCategory("主角身份",
                    "穿越皇帝", "寒门书生", "边疆武将", "乱世枭雄",
                    "权臣之子", "亡国太子", "商贾巨富", "江湖侠客",
                    "谋士军师", "太监权宦"));
                
                options.add(new OptionCategory("金手指/外挂",
                    "现代知识", "百度百科", "随身超市", "军火库",
                    "种田系统", "召唤名将", "预知历史", "科技图纸",
                    "医学知识", "工业技术", "农业改良"));
                
                options.add(new OptionCategory("世界观设定",
                    "架空历史", "真实历史", "平行时空", "大争之世",
                    "盛世王朝", "乱世纷争", "异族入侵", "诸侯割据",
                    "帝国崛起", "王朝更替"));
                
                options.add(new OptionCategory("主角性格",
                    "雄才大略", "谨慎隐忍", "仁德爱民", "冷酷无情",
                    "儒雅风流", "霸道强势", "智谋无双", "重情重义",
                    "实用主义", "理想主义"));
                
                options.add(new OptionCategory("感情线设定",
                    "帝王后宫", "青梅竹马", "红颜知己", "政治联姻",
                    "江湖儿女", "才子佳人", "无CP专注事业", "师生情缘",
                    "主仆情深", "异族公主"));
                
                options.add(new OptionCategory("反派/对手",
                    "权臣当道", "异族入侵", "藩王叛乱", "世家门阀",
                    "宦官专权", "外戚干政", "农民起义", "邻国强敌",
                    "朝堂党争", "江湖势力"));
                
                options.add(new OptionCategory("节奏风格",
                    "快速崛起", "稳扎稳打", "权谋博弈", "战争史诗",
                    "种田发展", "改革变法", "多线并行", "轻松幽默",
                    "严肃历史", "架空爽文"));
                
                options.add(new OptionCategory("核心爽点",
                    "醒掌天下权", "醉卧美人膝", "科技碾压", "改革变法",
                    "征服世界", "改变历史", "工业革命", "文化输出",
                    "军事征服", "经济制霸", "权谋斗争"));
                
                options.add(new OptionCategory("特殊元素",
                    "科技发展", "农业改良", "商业贸易", "军事改革",
                    "文化教育", "医疗卫生", "基建工程", "外交联盟",
                    "情报系统", "特种部队", "火器时代", "航海探险"));
                break;

            // Same structure as the cases above. Each category here is again built fresh through
            // the varargs constructor, so it is multi-select with its own ArrayList.
            case JUNSHI:
                options.add(new OptionCategory("主角身份",
                    "特种兵王", "战术指挥官", "狙击手", "飞行员",
                    "雇佣兵", "谍报人员", "海军陆战队", "坦克指挥",
                    "导弹专家", "退役老兵"));
                
                options.add(new OptionCategory("金手指/外挂",
                    "兵王系统", "武器大师", "战术视野", "鹰眼射击",
                    "身体强化", "军火商城", "战场预判", "超级反应",
                    "战术模拟", "军事知识库"));
                
                options.add(new OptionCategory("世界观设定",
                    "现代战争", "未来战争", "特种作战", "国际雇佣",
                    "反恐行动", "边境冲突", "海上护航", "空中作战",
                    "城市巷战", "丛林战争"));
                
                options.add(new OptionCategory("主角性格",
                    "冷静果断", "热血刚毅", "谨慎稳重", "狂野不羁",
                    "铁血硬汉", "智谋型", "孤胆英雄", "团队领袖",
                    "完美主义", "实战派"));
                
                options.add(new OptionCategory("感情线设定",
                    "战地恋情", "青梅竹马", "军中情缘", "异国恋人",
                    "无CP专注任务", "生死之交", "战友之妻", "敌对势力",
                    "医护天使", "记者情缘"));
                
                options.add(new OptionCategory("反派/对手",
                    "恐怖组织", "敌对国家", "雇佣兵团", "军火商人",
                    "叛军势力", "毒枭集团", "国际间谍", "海盗武装",
                    "分裂势力", "黑暗佣兵"));
                
                options.add(new OptionCategory("节奏风格",
                    "快节奏战斗", "战术推演", "悬疑谍战", "热血燃向",
                    "紧张刺激", "多线作战", "单兵突击", "团队配合",
                    "战略布局", "实战演练"));
                
                options.add(new OptionCategory("核心爽点",
                    "热血战斗", "战术博弈", "兄弟情义", "保家卫国",
                    "极限营救", "斩首行动", "以少胜多", "装备碾压",
                    "技术制胜", "狙杀敌酋", "国际扬威"));
                
                options.add(new OptionCategory("特殊元素",
                    "特种训练", "武器装备", "战术体系", "情报系统",
                    "后勤保障", "空中支援", "海上作战", "电子对抗",
                    "心理战", "城市反恐", "丛林求生", "极地作战"));
                break;

            // Within this genre, 技术流 appears under 主角性格, 节奏风格 and 核心爽点. 数据流, 隐藏任务 and 游戏融合现实 each
            // appear under two titles. Selections need the category title kept alongside the text
            // to stay unambiguous.
            case YOUXI:
                options.add(new OptionCategory("主角身份",
                    "职业高玩", "重生开局", "数据帝", "欧皇玩家",
                    "即时战略高手", "NPC觉醒", "游戏设计师", "测试玩家",
                    "代练大神", "主播网红"));
                
                options.add(new OptionCategory("金手指/外挂",
                    "唯一隐藏职业", "超神天赋", "十倍爆率", "全知之眼",
                    "提前登陆", "充值系统", "BUG利用", "GM权限",
                    "时间回溯", "技能融合", "属性转换"));
                
                options.add(new OptionCategory("世界观设定",
                    "虚拟现实", "游戏融合现实", "异世界游戏", "全息网游",
                    "末世游戏", "修仙网游", "魔幻世界", "赛博游戏",
                    "多元宇宙", "平行游戏"));
                
                options.add(new OptionCategory("主角性格",
                    "冷静理智", "热血莽撞", "谨慎苟道", "狂傲不羁",
                    "幽默风趣", "腹黑算计", "低调务实", "技术流",
                    "社交达人", "独狼玩家"));
                
                options.add(new OptionCategory("感情线设定",
                    "游戏恋人", "现实情侣", "NPC情缘", "公会会长",
                    "竞技对手", "青梅竹马", "无CP专注游戏", "虚拟爱情",
                    "跨服恋人", "师徒情深"));
                
                options.add(new OptionCategory("反派/对手",
                    "顶级公会", "职业战队", "游戏财团", "外挂组织",
                    "竞争对手", "NPC势力", "异族玩家", "GM黑幕",
                    "系统BOSS", "跨服强敌"));
                
                options.add(new OptionCategory("节奏风格",
                    "快速升级", "稳健发育", "技术流", "数据流",
                    "剧情向", "竞技向", "休闲娱乐", "烧脑策略",
                    "热血战斗", "多线发展"));
                
                // 技术流, 数据流, 游戏融合现实 and 隐藏任务 here repeat entries from other categories of this same
                // genre.
                options.add(new OptionCategory("核心爽点",
                    "首杀BOSS", "国战扬威", "公会争霸", "装备碾压",
                    "技术流", "数据流", "游戏融合现实", "隐藏任务",
                    "职业觉醒", "世界第一", "竞技称王", "财富自由"));
                
                options.add(new OptionCategory("特殊元素",
                    "职业系统", "装备打造", "技能树", "公会系统",
                    "国战系统", "竞技场", "副本挑战", "隐藏任务",
                    "生活职业", "宠物系统", "坐骑系统", "跨服战"));
                break;

            // Last handled genre, with the same nine-title order. 阴阳眼 appears as both an identity
            // and an advantage, and 茅山道术 as both an advantage and a special element.
            case LINGYI:
                options.add(new OptionCategory("主角身份",
                    "捉鬼天师", "凶宅试睡员", "法医", "阴阳眼",
                    "守夜人", "赶尸人", "风水大师", "灵媒",
                    "驱魔人", "民俗学者"));
                
                options.add(new OptionCategory("金手指/外挂",
                    "阴阳眼", "茅山道术", "系统抓鬼", "功德金光",
                    "地府系统", "扎纸灵术", "符箓大师", "通灵能力",
                    "鬼神契约", "禁忌知识", "前世记忆"));
                
                options.add(new OptionCategory("世界观设定",
                    "现代都市", "灵气复苏", "阴阳两界", "地府轮回",
                    "禁忌世界", "民俗传说", "异空间", "平行世界",
                    "诡异降临", "暗世界"));
                
                options.add(new OptionCategory("主角性格",
                    "冷静理智", "胆大心细", "谨慎多疑", "玩世不恭",
                    "正义凛然", "腹黑算计", "温柔善良", "疯狂执着",
                    "幽默风趣", "孤僻冷漠"));
                
                options.add(new OptionCategory("感情线设定",
                    "人鬼殊途", "青梅竹马", "女鬼情缘", "同行伙伴",
                    "无CP专注探案", "师徒情深", "宿命情缘", "生死相随",
                    "异类之恋", "前世今生"));
                
                options.add(new OptionCategory("反派/对手",
                    "厉鬼怨灵", "邪教组织", "黑暗势力", "禁忌存在",
                    "异界生物", "堕落天师", "诡异事件", "古老诅咒",
                    "地府叛徒", "人性之恶"));
                
                options.add(new OptionCategory("节奏风格",
                    "恐怖悬疑", "推理解谜", "快节奏", "慢热烧脑",
                    "轻松搞笑", "压抑黑暗", "热血战斗", "多线叙事",
                    "单元剧", "连续剧情"));
                
                options.add(new OptionCategory("核心爽点",
                    "恐怖悬疑", "破解谜题", "人性博弈", "鬼怪传说",
                    "禁忌民俗", "绝地求生", "降妖除魔", "揭开真相",
                    "复仇雪恨", "拯救苍生", "逆天改命"));
                
                options.add(new OptionCategory("特殊元素",
                    "茅山道术", "风水堪舆", "符箓阵法", "扎纸术",
                    "赶尸术", "降头巫蛊", "民间传说", "禁忌仪式",
                    "地府轮回", "因果报应", "诡异事件", "都市传说"));
                // Ends the last handled case. Without this break, control would fall into default,
                // which only breaks, so the result would not change.
                break;

            // A constant without a case here adds nothing, so the method returns an empty,
            // non-null list instead of throwing. Callers should treat an empty result as having no
            // menus for that genre.
            default:
                break;
        }

        // The result holds nine categories for a handled genre and none otherwise. For XUANHUAN,
        // element 0 is 主角身份 with 10 choices and element 1 is 金手指/外挂 with 12.
        return options;
    }
}
