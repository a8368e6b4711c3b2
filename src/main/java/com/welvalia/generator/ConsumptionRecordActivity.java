/*
 * Lists the signed-in user's payment records. It sets up a RecyclerView with a ConsumptionAdapter,
 * then requests "/api/v1/payments/my" for the stored user id and hands the reply to
 * ConsumptionRecordCallback, which receives this activity.
 */
package com.welvalia.generator;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.Helpers;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.api.ApiClient;

import app.task.BaseActivity;

import app.ui.ActionClickListener;
import app.ui.ConsumptionRecordCallback;

import app.ui2.UserPrefs;

import novellist.ConsumptionAdapter;

public class ConsumptionRecordActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public ImageView ivBack;
    public RecyclerView rvRecords;
    public View emptyView;

    public ConsumptionAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumption_record);

        // 返回按钮
        ivBack = findViewById(R.id.ivBack);

        // RecyclerView + 空状态
        rvRecords = findViewById(R.id.rvRecords);
        emptyView = findViewById(R.id.emptyView);

        // The layout manager and adapter are attached before any request, so the list is already
        // set up even when the method returns early below.
        rvRecords.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ConsumptionAdapter(this);
        rvRecords.setAdapter(adapter);

        if (ivBack != null) {
            ivBack.setOnClickListener(new ActionClickListener(0, this));
        }

        // 加载消费记录数据
        long userId = UserPrefs.getInstance(this).getUserId();
        // A user id of -1 counts as not signed in. A short toast is shown and no request is made,
        // so the adapter stays as it was created.
        if (userId == -1) {
            Toast.makeText(this, "\u8BF7\u5148\u767B\u5F55", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.getInstance(this).get(
                Helpers.concat("/api/v1/payments/my?userId=", userId),
                new ConsumptionRecordCallback(this)
        );
    }
}
