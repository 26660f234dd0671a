/*
 * Displays the avatar loaded by YHItools and a score text above two buttons, with this activity as
 * their shared click listener.
 */
package com.selvirel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.YHExciseResultModel;
import com.selvirel.util.itools.YHItools;
import com.selvirel.view.widget.CircleImageView;

import java.util.ArrayList;

/**
 * Result screen. Continue closes it; the score button sets result code 11 with resultModels under
 * RESULTARRAYKEY and closes it, which hands the result back.
 */
public class YHExciseResultActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Not assigned in this class. Whatever it holds when the score button is pressed, possibly
	 * null, is what the caller receives.
	 */
	public ArrayList<YHExciseResultModel> resultModels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yhexcise_result);
		  
		CircleImageView imgView = findViewById(R.id.imgView_user_icon);
		TextView scoreValue = findViewById(R.id.tv_scoreValue);
		final Button btnContinue = findViewById(R.id.btn_continue);
		final Button btnLookScore = findViewById(R.id.btn_look_score);
		
		YHItools yhItools = new YHItools();
		yhItools.loadAvatar(this, imgView);
		// The score text is a fixed literal, not derived from resultModels.
		scoreValue.setText("80");
		btnContinue.setOnClickListener(this);
		btnLookScore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		 
		switch (v.getId()) {
		case R.id.btn_continue:
			
			closeResult();
			break;
		case R.id.btn_look_score:
			
			showScoreResult();
			break;

		default:
			break;
		}
		
		
	}
	
	
	//关闭结果界面
	private void closeResult(){
		finish();
	}
	
	//将成绩结果返回给调用方
	private void showScoreResult(){
		// As a setResult intent, its target class is not started. Only the extras reach the
		// caller's onActivityResult, which must test for result code 11 rather than RESULT_OK.
		Intent intent = new Intent(YHExciseResultActivity.this, LessonInfoActivity.class);
		intent.putExtra("RESULTARRAYKEY", resultModels);  
		setResult(11, intent);  
		finish();
	}

}
