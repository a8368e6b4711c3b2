/*
 * Editor screen that loads the text file named by the "file_path" intent extra into an EditText
 * and shows its name, a title based on its type, and a character count. It also binds to
 * NovelGenerationService for AI work. The service connection fills generationService and
 * generationClient asynchronously, so both stay null until onServiceConnected runs. Save, close,
 * AI, text-change, focus and click handling live in listener objects that receive this activity
 * and read its public fields. Two static helpers scroll the content view to the cursor line or
 * post a UI action through scrollToEnd.
 */
package com.welvalia.generator;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.UiAction;

import app.task.BaseActivity;

import com.welvalia.generator.service.NovelGenerationService;
import com.welvalia.generator.widget.NestedScrollViewEx;

import app.ai.AiClient;

import app.ui.EditorClickListener;
import app.ui.EditorFocusListener;
import app.ui.EditorTextWatcher;
import app.ui.TextEditorAiClickListener;
import app.ui.TextEditorCloseListener;
import app.ui.TextEditorSaveListener;

import java.io.File;

import app.ui2.NovelStorage;

import app.backup.BackupIo;

/**
 * 文本编辑器Activity
 * 功能：
 * 1. 显示当前文件内容
 * 2. 允许编辑文件内容
 * 3. 保存修改到文件系统
 */
public class TextEditorActivity extends BaseActivity {
    public static final int EDITOR_CONSTANT = 0;

    /**
     * 文件完整路径
     */
    public String filePath;


    public AiClient generationClient;

    public NovelGenerationService generationService;
    /**
     * True only between onServiceConnected and onServiceDisconnected, and reset in onDestroy.
     */
    public boolean serviceBound = false;
    public TextView titleText;
    public TextView fileNameText;
    public EditText contentEditText;
    public NestedScrollViewEx contentScrollView;
    public ImageView backButton;
    public ImageView aiToolsButton;
    public Button saveButton;
    public String fileName;
    public String fileType;

    /**
     * Starts false for a freshly opened file.
     */
    public boolean contentChanged = false;
    private ObjectAnimator aiToolsAnimator;
    public ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            NovelGenerationService.LocalBinder local=(NovelGenerationService.LocalBinder)service;
            generationService=local.getService();
            serviceBound=true;
            // The client wraps the bound service, and initHttpClient runs in the same callback.
            generationClient=new AiClient(generationService);
            generationService.initHttpClient();
        }
        @Override
        public void onServiceDisconnected(ComponentName name){
            generationService=null;
            serviceBound=false;
        }
    };

    @Override
    public final void onBackPressed() {
        // Back always closes the editor directly, without going through the superclass handler.
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);
        Intent intent=getIntent();
        filePath=intent.getStringExtra("file_path");
        fileName=intent.getStringExtra("file_name");
        fileType=intent.getStringExtra("file_type");

    titleText=findViewById(R.id.tvTitle);
    fileNameText=findViewById(R.id.tvFileName);
    contentEditText=findViewById(R.id.tvFileContent);
    contentScrollView=findViewById(R.id.scrollViewContent);
    backButton=findViewById(R.id.ivBack);
    aiToolsButton=findViewById(R.id.ivAiTools);
    saveButton=findViewById(R.id.btnSave);
    if(fileName!=null)fileNameText.setText(fileName);
    // Known file types get their own edit title; any other value, or no value, falls back to the
    // generic one.
    if(fileType!=null){switch(fileType){case "基础设定":titleText.setText("编辑基础设定");break;case "章节内容":titleText.setText("编辑章节内容");break;case "章节大纲":titleText.setText("编辑章节大纲");break;default:titleText.setText("✏️ 编辑");break;}}
    else titleText.setText("✏️ 编辑");
    // The AI button bobs up 10 px and back once a second, repeating until the activity is destroyed.
    if(aiToolsButton!=null){ObjectAnimator ao=ObjectAnimator.ofFloat(aiToolsButton,"translationY",0f,-10f,0f);ao.setDuration(1000);ao.setRepeatCount(ObjectAnimator.INFINITE);ao.setInterpolator(new AccelerateDecelerateInterpolator());ao.start();aiToolsAnimator=ao;}
    Intent bindIntent=new Intent(this,NovelGenerationService.class);
    // BIND_AUTO_CREATE starts the service if it is not running. Binding is asynchronous, so
    // onCreate carries on before the connection callback arrives.
    bindService(bindIntent,serviceConnection,Context.BIND_AUTO_CREATE);
    if(filePath!=null&&!filePath.isEmpty()){
        File file=new File(filePath);
    if(file.exists()){
        NovelStorage novelGenerator=new NovelStorage(this);
        String content=NovelStorage.readFileAt(filePath);
            // A null read shows an empty editor with a count of 0.
            if(content==null)content="";
            contentEditText.setText(content);
            // Passes the count from BackupIo.countWords to the file-name label.
            updateTitleWithCount(BackupIo.countWords(content));
            }else {showToast("文件不存在");finish();}
        }else{showToast("文件路径无效");finish();}
        // Listeners are attached after the content is set, so loading the file does not reach
        // EditorTextWatcher.
        backButton.setOnClickListener(new TextEditorCloseListener(this));
        aiToolsButton.setOnClickListener(new TextEditorAiClickListener(this));
        saveButton.setOnClickListener(new TextEditorSaveListener(this));
        contentEditText.addTextChangedListener(new EditorTextWatcher(this));
        contentEditText.setOnFocusChangeListener(new EditorFocusListener(this));
        contentEditText.setOnClickListener(new EditorClickListener(this));
    }

    @Override
    public final void onDestroy(){super.onDestroy();
        if(aiToolsAnimator!=null)aiToolsAnimator.cancel();
        // onCreate always binds, so this always unbinds, then clears the flag.
        unbindService(serviceConnection);serviceBound=false;}

    /**
     * Rewrites the name label with the count appended, e.g. "notes.txt" and 1200 give "notes.txt
     * (1200字)"; with no name, a placeholder name is used.
     */
    public final void updateTitleWithCount(int wordCount){
        if(fileName!=null) fileNameText.setText(fileName+" ("+wordCount+"字)");
        else fileNameText.setText("未命名文件 ("+wordCount+"字)");
    }

    public final void showToast(String message){
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    public static void scrollToCursor(TextEditorActivity a){
        if(a.contentEditText==null||a.contentScrollView==null)return;
        int cs=a.contentEditText.getSelectionStart();
        // A negative selection start means there is no cursor, so no scroll happens.
        if(cs>=0){
            android.text.Layout l=a.contentEditText.getLayout();
            int line=l.getLineForOffset(cs);
            int y=l.getLineTop(line);
            // Scrolls by the difference between target and current position: x goes back to 0, and
            // y goes to the top of the cursor line. For example, a line top of 480 with scrollY
            // 200 scrolls down 280.
            a.contentScrollView.smoothScrollBy(0-a.contentScrollView.getScrollX(),y-a.contentScrollView.getScrollY());
        }
    }

    public static void scrollToEnd(TextEditorActivity a){
        if(a.contentScrollView==null)return;
        // Posting defers the action to the UI thread's message queue instead of running it at
        // once.
        a.contentScrollView.post(new UiAction(11,a));
    }
}
