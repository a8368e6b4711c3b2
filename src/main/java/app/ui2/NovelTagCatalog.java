/*
 * Builds a fresh, ordered list of titled tag groups from a novel genre and a target-audience
 * string. Two common groups always come first, followed by genre-specific groups. For most genres,
 * an audience string containing the female-channel marker selects a shorter, alternative set of
 * genre groups. Everything is static and each call allocates new lists, so callers can modify the
 * result without affecting later calls.
 */
package app.ui2;

import com.welvalia.generator.model.NovelGenre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only the static builder and the group type, and keeps no state between calls.
 */
public final class NovelTagCatalog {
    /**
     * A mutable pair of a title and its tag strings, with public fields that callers may read or
     * change directly.
     */
    public static final class TagGroup {
        public String title;
        public List<String> tags;

        /**
         * Copies the varargs into a new ArrayList rather than keeping the Arrays.asList view,
         * because that view is fixed-size and would throw on add or remove.
         */
        public TagGroup(String title, String... tags) {
            this.title = title;
            this.tags = new ArrayList(Arrays.asList(tags));
        }

        /**
         * Unlike the varargs constructor, this keeps the caller's list reference as is, so later
         * changes through either reference are visible to both; the title is always the fixed
         * string below.
         */
        public TagGroup(List tags) {
            this.title = "可恢复的小说";
            this.tags = tags;
        }
    }

    /**
     * Returns 2 to 8 groups depending on the branch taken; a null genre makes the enum switch
     * throw NullPointerException, while a null audience is simply treated as not female.
     */
    public static ArrayList<TagGroup> buildTagGroups(NovelGenre genre, String targetAudience) {
        ArrayList<TagGroup> groups = new ArrayList<>();
        // A substring test, so the first option of the channel group built next, "女频 (唯美、细腻、反转)",
        // yields true, while "男频 (热血、爽快、宏大)" or null yields false.
        boolean isFemale = targetAudience != null && targetAudience.contains("女频");
        // These two groups are added before the switch, so they sit at indexes 0 and 1 for every
        // genre, including the default case.
        groups.add(new TagGroup("目标频道", new String[]{"男频 (热血、爽快、宏大)", "女频 (唯美、细腻、反转)"}));
        groups.add(new TagGroup("叙事视角", new String[]{"第一人称 (代入感强)", "第三人称 (上帝视角、适合群像)"}));
        // KEHUAN and JUNSHI never read isFemale, so both audiences get identical groups for those
        // two genres.
        switch (genre) {
            case XUANHUAN:
                // The female set replaces the default set rather than adding to it, giving 2 + 4 =
                // 6 groups here against 2 + 6 = 8 on the other path.
                if (isFemale) {
                    groups.add(new TagGroup("主角身份", new String[]{"废柴嫡女", "天才灵师", "驭兽狂妃", "神医弃女", "团宠小师妹", "魔尊娇宠", "穿越特工", "绝色帝姬", "家族备胎", "和亲公主", "隐世神女", "帝国女战神", "双系异能天才", "末世穿越者", "神殿圣女", "亡灵法师"}));
                    groups.add(new TagGroup("金手指/外挂", new String[]{"随身空间", "灵泉仙玉", "绝世丹药", "萌宝助攻", "读心术", "万能淘宝", "神兽蛋", "前世记忆", "签到系统", "好感度系统", "位面交易系统", "灵植空间", "炼丹神鼎", "全系魔法天赋", "召唤师手札"}));
                    groups.add(new TagGroup("世界观设定", new String[]{"九天十地", "四海八荒", "兽世大陆", "仙灵界", "修真大陆", "魔法世界", "异世大陆", "西幻大陆", "兽人部落", "星际修真"}));
                    groups.add(new TagGroup("核心爽点", new String[]{"打脸白莲花", "追妻火葬场", "强强联手", "甜宠无虐", "唯我独尊", "虐渣逆袭", "掉马甲", "一见钟情", "破镜重圆", "带球跑", "手撕绿茶", "打脸未婚夫", "收服凶兽", "建立佣兵团", "成神之路"}));
                    // Without this break, control would fall through to the default XUANHUAN
                    // groups below and append a second identity and ability group.
                    break;
                }
                groups.add(new TagGroup("主角身份", new String[]{"废柴崛起", "天才陨落", "重生复仇", "穿越异界", "家族弃子", "凡人修仙", "圣地圣子", "魔门卧底", "双生武魂", "天命之子", "反派逆袭", "幕后黑手", "诸天店主", "禁区遗孤", "位面之主"}));
                groups.add(new TagGroup("金手指/外挂", new String[]{"系统面板", "随身老爷爷", "绝世神器", "上古血脉", "前世记忆", "神秘小瓶", "吞噬天赋", "签到系统", "模拟器", "时间加速", "空间戒指", "神级悟性", "时间回溯", "预知未来", "不死之身"}));
                groups.add(new TagGroup("世界观设定", new String[]{"大陆争霸", "诸天万界", "洪荒世界", "封神体系", "武道至尊", "斗气大陆", "元素世界", "混沌初开", "上古遗迹", "异兽横行", "九地之极", "无尽星海", "神域禁区"}));
                // Only the non-female path of XUANHUAN, DUSHI and XIANXIA adds this extra group,
                // whose title labels it as female-channel elements, so it is absent exactly when
                // isFemale is true.
                groups.add(new TagGroup("女频特色元素", new String[]{"破镜重圆", "满级大佬重回新手村", "团宠福宝", "马甲大佬", "强取豪夺", "追妻火葬场", "清冷师尊", "疯批帝尊", "替身白月光", "咸鱼在禁区被宠上天", "退婚后我成了诸天神母"}));
                // A personality group appears only in these same three non-female paths; no female
                // branch and no other genre produces one.
                groups.add(new TagGroup("主角性格", new String[]{"果断杀伐", "谨慎苟道", "热血莽撞", "腹黑算计", "重情重义", "冷酷无情", "幽默风趣", "低调务实", "狂傲不羁", "温润如玉", "慵懒随性", "病娇嗜血"}));
                groups.add(new TagGroup("核心爽点", new String[]{"打脸反派", "越级挑战", "扮猪吃虎", "宗门大比", "秘境夺宝", "炼丹炼器", "收服神兽", "建立势力", "举世皆敌", "逆天改命", "杀伐果断", "一眼定生死", "横推万古", "言出法随"}));
                break;
            case DUSHI:
                // Same pattern as XUANHUAN: the female path yields 2 + 3 = 5 groups, and the
                // default path yields 2 + 5 = 7.
                if (isFemale) {
                    groups.add(new TagGroup("主角身份", new String[]{"豪门千金", "娱乐圈顶流", "玄学大佬", "天才设计师", "霸总夫人", "全能秘书", "团宠妹妹", "真假千金", "落魄名媛", "金牌律师", "外科圣手", "隐形首富继承人", "玄门大佬下山", "金牌经纪人", "天才黑客", "法医秦明式女主", "科研大佬"}));
                    groups.add(new TagGroup("金手指/外挂", new String[]{"空间物资", "签到暴富", "锦鲤运", "团宠光环", "读心术", "乌鸦嘴", "古武传承", "透视神眼", "预知梦", "马甲系统", "功德系统", "朋友圈通古今", "直播带货系统"}));
                    groups.add(new TagGroup("核心爽点", new String[]{"假千金打脸", "掉马甲", "娱乐圈爆红", "萌宝认爹", "霸总追妻", "手撕渣男", "豪门争斗", "甜宠日常", "闪婚蜜爱", "手撕极品亲戚", "全网黑逆袭", "综艺圈粉", "鉴宝捡漏", "马甲掉落全球震惊"}));
                    // This break keeps the female result at five groups by skipping the default
                    // DUSHI set.
                    break;
                }
                groups.add(new TagGroup("主角身份", new String[]{"重生商界", "觉醒异能", "归来兵王", "豪门弃少", "天才神医", "鉴宝大师", "娱乐巨星", "隐世高人", "超级黑客", "金融天才", "奶爸回归", "外卖奇才", "地摊大佬", "幕后推手"}));
                groups.add(new TagGroup("金手指/外挂", new String[]{"投资系统", "透视神眼", "绝世医术", "未来新闻", "签到系统", "神豪系统", "科技黑箱", "气运掠夺", "超级基因", "读心术", "时间回溯", "神豪额度", "情绪收集", "万物升级系统"}));
                groups.add(new TagGroup("女频特色元素", new String[]{"真假千金", "萌宝助攻", "闪婚协议", "带球跑", "顶级名媛", "禁欲系医生", "电竞大神", "影帝保镖", "豪门团宠", "大佬的小娇妻超凶", "掉马后全球震惊"}));
                groups.add(new TagGroup("主角性格", new String[]{"霸道总裁", "低调扮猪", "幽默风趣", "冷静理智", "重情重义", "狂傲不羁", "温柔绅士", "腹黑毒舌", "正义凛然", "玩世不恭", "偏执深情", "毒舌拽姐"}));
                groups.add(new TagGroup("核心爽点", new String[]{"商战博弈", "疯狂打脸", "财富积累", "众美环绕", "娱乐圈上位", "鉴宝捡漏", "科技制霸", "幕后大佬", "医术救人", "异能碾压", "身份反转", "跨阶层逆袭", "爽翻全球"}));
                break;
            case XIANXIA:
                // The female path yields 5 groups, and the default path yields 7 because it
                // includes the two extra groups noted above.
                if (isFemale) {
                    groups.add(new TagGroup("主角身份", new String[]{"废柴逆袭", "转世神女", "合欢宗女修", "名门大师姐", "娇软小师妹", "魔界女尊", "祭品新娘", "锦鲤精", "龙族公主", "极品炉鼎翻身", "修仙界第一美人", "合欢宗妖女", "无情道剑修", "重生女配"}));
                    groups.add(new TagGroup("金手指/外挂", new String[]{"上古神器", "随身药园", "极品灵宠", "师尊宠爱", "天道亲闺女", "读心术", "双修系统", "预知剧情", "随身老爷爷是魔尊", "极品灵根", "混沌神体", "天道宠儿"}));
                    groups.add(new TagGroup("核心爽点", new String[]{"师徒恋", "飞升成神", "斩断情丝", "守护苍生", "强取豪夺", "火葬场", "三生三世", "为爱成魔", "杀妻证道反杀", "师尊是高危职业", "修无情道", "飞升上界"}));
                    break;
                }
                groups.add(new TagGroup("主角身份", new String[]{"废灵根", "剑道天才", "重生仙尊", "苟道中人", "旁门左道", "妖族化形", "散修逆袭", "宗门老祖", "魔修转世", "体修至尊", "阵法奇才", "天道私生子", "御兽妖才"}));
                groups.add(new TagGroup("金手指/外挂", new String[]{"掌天瓶", "属性面板", "熟练度面板", "悟性逆天", "长生不老", "随身仙府", "诸天聊天群", "功德系统", "时间洞府", "吞噬法则", "天道奖励", "剑意自动升级"}));
                groups.add(new TagGroup("女频特色元素", new String[]{"师徒禁忌", "堕入魔道只为他", "三生三世十里桃花", "上古神女回归", "虐恋情深", "仙尊追妻", "守护神兽养成", "绝情绝爱", "渡劫失败后我成了他死对头"}));
                groups.add(new TagGroup("主角性格", new String[]{"果断杀伐", "谨慎苟道", "重情重义", "冷酷无情", "洒脱不羁", "算无遗策", "剑心通明", "佛心魔身", "逍遥自在", "执念成道", "清冷出尘"}));
                groups.add(new TagGroup("核心爽点", new String[]{"杀人夺宝", "宗门战争", "飞升仙界", "斩妖除魔", "悟道长生", "炼制仙丹", "布局天下", "一剑光寒十四州", "道韵入圣", "言出随法", "逆转轮回"}));
                break;
            case KEHUAN:
                // The only genre besides XUANHUAN that adds a world-setting group, and it does so
                // for both audiences, giving 6 groups.
                groups.add(new TagGroup("主角身份", new String[]{"星际指挥官", "机甲驾驶员", "基因战士", "机械师", "赛博黑客", "时空穿梭者", "废土拾荒者", "AI觉醒者", "星际海盗", "科学家", "机械飞升者", "维度旅行者"}));
                groups.add(new TagGroup("金手指/外挂", new String[]{"智脑辅助", "机械飞升板", "基因编辑器", "黑科技图纸", "虫族母巢", "高维投影", "纳米核心", "量子计算", "时间回溯", "星图系统", "科技树加速器"}));
                groups.add(new TagGroup("世界观设定", new String[]{"星际时代", "赛博朋克", "废土末世", "虚拟现实", "机械纪元", "基因时代", "多元宇宙", "星际殖民", "文明战争", "AI统治", "降维打击"}));
                groups.add(new TagGroup("核心爽点", new String[]{"星际战争", "机甲对决", "文明碰撞", "科技攀升", "废土求生", "赛博朋克", "维度打击", "戴森球建设", "虫族征服", "AI革命", "基因进化", "时空穿越", "殖民异星"}));
                break;
            case LISHI:
                // From here on, both paths of LISHI, YOUXI and LINGYI add three groups each, so
                // the audience changes only the tag contents, never the group count of 5.
                if (isFemale) {
                    groups.add(new TagGroup("主角身份", new String[]{"和亲公主", "冷宫弃妃", "侯门主母", "替嫁庶女", "女将军", "摄政王妃", "穿越医妃", "亡国公主", "尚食局女官", "锦衣卫女指挥使", "穿越女仵作", "皇商当家", "权臣掌中娇", "冷宫废后"}));
                    groups.add(new TagGroup("金手指/外挂", new String[]{"随身空间", "现代医药箱", "淘宝系统", "读心术", "预知历史", "灵泉", "锦鲤运", "超市系统", "位面直播间", "现代武器库"}));
                    groups.add(new TagGroup("核心爽点", new String[]{"宫斗宅斗", "权谋天下", "一生一世一双人", "打脸极品亲戚", "扶持暴君", "女扮男装搞事业", "母仪天下", "基建狂魔", "宫廷美食", "科举入仕", "女扮男装权倾朝野"}));
                    break;
                }
                groups.add(new TagGroup("主角身份", new String[]{"穿越皇帝", "寒门书生", "边疆武将", "乱世枭雄", "权臣之子", "亡国太子", "商贾巨富", "江湖侠客", "谋士军师", "太监权宦", "锦衣卫", "流放罪臣", "工部小吏"}));
                groups.add(new TagGroup("金手指/外挂", new String[]{"现代知识", "百度百科", "随身超市", "军火库", "种田系统", "召唤名将", "预知历史", "科技图纸", "医学指南", "工业手册", "农业化肥"}));
                groups.add(new TagGroup("核心爽点", new String[]{"醒掌天下权", "醉卧美人膝", "科技碾压", "改革变法", "征服世界", "改变历史", "工业革命", "文化输出", "军事征服", "经济制霸", "权谋斗争", "封狼居胥", "万国来朝"}));
                break;
            case JUNSHI:
                // Like KEHUAN, no audience check is made, so a female audience still receives
                // these three groups, giving 5 in total.
                groups.add(new TagGroup("主角身份", new String[]{"特种兵王", "战术指挥官", "狙击手", "飞行员", "雇佣兵", "谍报人员", "海军陆战队", "坦克指挥", "导弹专家", "退役老兵", "维和警察", "战略特工"}));
                groups.add(new TagGroup("金手指/外挂", new String[]{"兵王系统", "武器大师", "战术视野", "鹰眼射击", "身体强化", "军火商城", "战场预判", "超级反应", "战术模拟", "军事知识库", "卫星支援"}));
                groups.add(new TagGroup("核心爽点", new String[]{"热血战斗", "战术博弈", "兄弟情义", "保家卫国", "极限营救", "斩首行动", "以少胜多", "装备碾压", "技术制胜", "狙杀敌酋", "国际扬威", "亮剑特战", "绝密任务"}));
                break;
            case YOUXI:
                // The female identity group here contains two distinct tags that differ only by a
                // prefix, and both are kept as separate entries.
                if (isFemale) {
                    groups.add(new TagGroup("主角身份", new String[]{"电竞女神", "菜鸟小透明", "陪玩", "女主播", "第一奶妈", "全服第一刺客", "被盗号的大神", "全服第一奶妈", "职业战队女队长", "游戏公司总裁"}));
                    groups.add(new TagGroup("金手指/外挂", new String[]{"超高幸运值", "神级操作", "大神带飞", "锦鲤体质", "听声辨位", "钞能力", "欧皇附体", "隐藏任务体质"}));
                    groups.add(new TagGroup("核心爽点", new String[]{"网恋奔现", "大神是前男友", "掉马", "电竞夺冠", "全服团宠", "手撕绿茶", "反杀渣男", "带飞职业选手", "全服追杀", "跨服国战"}));
                    break;
                }
                groups.add(new TagGroup("主角身份", new String[]{"职业高玩", "重生开局", "数据帝", "欧皇玩家", "即时战略高手", "NPC觉醒", "游戏设计师", "测试玩家", "代练大神", "主播网红", "职业战队教练", "脚本大佬"}));
                groups.add(new TagGroup("金手指/外挂", new String[]{"唯一隐藏职业", "超神天赋", "十倍爆率", "全知之眼", "提前登陆", "充值系统", "BUG利用", "GM权限", "时间回溯", "技能融合", "属性转换", "强制任务系统"}));
                groups.add(new TagGroup("核心爽点", new String[]{"首杀BOSS", "国战扬威", "公会争霸", "装备碾压", "技术流", "数据流", "游戏融合现实", "隐藏任务", "职业觉醒", "世界第一", "竞技称王", "财富自由", "一刀 999", "封弊者入侵"}));
                break;
            case LINGYI:
                // Both paths share some tag text across their ability groups, but each group is
                // built from its own array, so the lists are independent.
                if (isFemale) {
                    groups.add(new TagGroup("主角身份", new String[]{"通灵少女", "玄学直播主", "冥婚新娘", "驱魔师", "风水铺老板娘", "地府公务员", "地府在逃人员", "纸扎店老板娘", "道观观主"}));
                    groups.add(new TagGroup("金手指/外挂", new String[]{"阴阳眼", "鬼王老公", "功德系统", "祖传法器", "萌鬼助攻", "预知死亡", "通灵之眼", "百鬼夜行图"}));
                    groups.add(new TagGroup("核心爽点", new String[]{"直播打脸", "鬼怪宠溺", "前世今生", "悬疑破案", "单元剧救赎", "大佬护短", "直播抓鬼", "前世情缘", "单元剧破案"}));
                    break;
                }
                groups.add(new TagGroup("主角身份", new String[]{"捉鬼天师", "凶宅试睡员", "法医", "阴阳眼", "守夜人", "赶尸人", "风水大师", "灵媒", "驱魔人", "民俗学者", "殡葬主持", "通灵侧写师"}));
                groups.add(new TagGroup("金手指/外挂", new String[]{"阴阳眼", "茅山道术", "系统捉鬼", "功德金光", "地府系统", "扎纸灵术", "符箓大师", "通灵能力", "鬼神契约", "禁忌知识", "前世记忆", "死神代理"}));
                groups.add(new TagGroup("核心爽点", new String[]{"恐怖悬疑", "破解谜题", "人性博弈", "鬼怪传说", "禁忌民俗", "绝地求生", "降妖除魔", "揭开真相", "复仇雪恨", "拯救苍生", "逆天改命", "超度亡魂", "敕封众神"}));
                break;
            // Any genre constant not listed above ends up here and gets only the two common
            // groups.
            default:
                return groups;
        }
        // Every listed case reaches this point through its break, so both exits return the same
        // list object that was built up in order.
        return groups;
    }
}
