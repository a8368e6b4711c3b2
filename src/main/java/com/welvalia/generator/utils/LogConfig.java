package com.welvalia.generator.utils;

/**
 * 日志配置类
 * 控制调试日志的输出开关
 */
public class LogConfig {
    
    // 分块统计日志开关
    public static final boolean LOG_CHUNK_STATS = false;
    
    // 文件操作日志开关 - 控制是否输出文件保存相关日志
    public static final boolean LOG_FILE_OPERATIONS = true;
    
    // Fragment 生命周期日志开关
    public static final boolean LOG_FRAGMENT_LIFECYCLE = false;
    
    // Prompt日志开关 - 控制是否输出生成时使用的prompt
    public static final boolean LOG_PROMPT = true;
    
    // 请求详情日志开关 - 控制是否输出API请求参数
    public static final boolean LOG_REQUEST_DETAILS = true;
    
    // 流式响应结果内容日志开关 - 控制是否输出每一块接收到的内容
    public static final boolean LOG_STREAM_CONTENT = true;
}
