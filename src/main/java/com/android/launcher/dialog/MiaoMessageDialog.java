/*
 * Activity shown as a dialog for a message about a package. A static starter packs the message
 * fields into Intent extras, and onCreate reads them back to fill the title, text and icon views.
 * OK asks the running Launcher's workspace to start its flow for the stored package and then
 * closes; Cancel just closes.
 */
package com.android.launcher.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.launcher.BaseActivity;
import com.android.launcher.Launcher;
import com.android.launcher.LauncherAppState;
import com.android.launcher.bean.MiaoMessage;
import com.android.launcher.util.UiUtilities;
import com.obvivio.launcher.R;

public class MiaoMessageDialog extends BaseActivity 
        implements View.OnClickListener{

    private static final String TAG = "OfflineMessageDialog";
    
    private String pkg;
    private String title;
    private String message;
    private Bitmap icon;
    
    private boolean mResumed = false;
    
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context such as a service;
     * CLEAR_TOP clears activities above an existing instance in the task.
     */
    public static void actionMiaoMessageDialog(Context context,MiaoMessage message){
        Intent sIntent = new Intent(context,MiaoMessageDialog.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtra("pkg",message.pkg);
        sIntent.putExtra("title",message.title);
        sIntent.putExtra("message",message.content);
        sIntent.putExtra("icon",message.icon);
        context.startActivity(sIntent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_offline_message);
        
        pkg = getIntent().getStringExtra("pkg");
        title = getIntent().getStringExtra("title");
        message = getIntent().getStringExtra("message");
        // The icon travels as a Parcelable extra and is cast back to Bitmap; when it is absent the
        // image view receives null and shows nothing.
        icon = (Bitmap) getIntent().getParcelableExtra("icon");
        
        UiUtilities.setText(this,R.id.alertTitle,title);
        UiUtilities.setText(this,R.id.message,message);
        
        ImageView ivIcon = findViewById(R.id.icon);
        ivIcon.setImageBitmap(icon);

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
	}

	@Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.btn_ok:
        	handleButtonClick();
            finish();
            break;
        case R.id.btn_cancel:
            finish();
            break;
        }
    }
    
    private void handleButtonClick(){
        //在妙妆界面开始
        try{
            // Skips the call when either the app state or its Launcher is null; any exception from
            // the workspace is only printed, so finish() in onClick still runs.
            if(LauncherAppState.getInstance() != null && LauncherAppState.getInstance().getLaunche() != null){
                Launcher launcher = LauncherAppState.getInstance().getLaunche();
                launcher.getWorkspace().startMiaozhuang(pkg);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
