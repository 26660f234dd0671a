/*
 * Shows the device IP, its organization, and the bound institution with its expiry date, all read
 * from shared preferences through YHItools, and lets the user bind. When the USERBindState
 * preference is true, the bind button starts grayed and disabled. Otherwise a click sends a bind
 * request, and on success BindInstitutionReceiver updates the bound name, disables the button and
 * calls queryInstitution with the red dot view. The static bindSuccess flag turns the navigation
 * click into RESULT_OK.
 */
package com.selvirel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.itools.YHItools;

import org.json.JSONException;
import org.json.JSONObject;

public class InstitutionInfoActivity extends BaseActivity implements OnClickListener{
	
	private TextView pageTitleText;
	
	//绑定显示view
	private Button bindButton;
	
	private TextView ipText;
	private TextView schoolText;
	private TextView bindInstitutionText;
	private TextView validityText;
	
	/**
	 * Visible while USERBindState is false, hidden once bound.
	 */
	private View redIcon;//小红点
	
	/**
	 * Static, so it outlives the instance. Once a bind succeeds in this process, every later
	 * instance also returns RESULT_OK from the navigation click.
	 */
	private static boolean bindSuccess = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_institution_info);
		
		((ImageView)findViewById(R.id.navigation_iv)).setImageResource(R.drawable.menu_icon);
		findViewById(R.id.navigation_layout).setOnClickListener(this);
		
		redIcon = findViewById(R.id.title_red_icon);
		//显示小红点,如果已经绑定则隐藏
		redIcon.setVisibility(YHItools.getSharedBoolean(this, "USERBindState")?View.INVISIBLE:View.VISIBLE);
		
		pageTitleText = (TextView) findViewById(R.id.page_name_tv);
		pageTitleText.setText(R.string.institution_set);
		
		bindButton = (Button) findViewById(R.id.bind_institution_view);
		if(YHItools.getSharedBoolean(this, "USERBindState")) {
			bindButton.setBackgroundColor(Color.GRAY);
			bindButton.setText("已绑定");
			bindButton.setEnabled(false);
		}
		bindButton.setOnClickListener(this);
		
		findViewById(R.id.again_bind_view).setOnClickListener(this);
		
		ipText = (TextView) findViewById(R.id.real_my_ip);
		schoolText = (TextView) findViewById(R.id.real_my_school);
		bindInstitutionText = (TextView) findViewById(R.id.real_bind_institution);
		validityText = (TextView) findViewById(R.id.real_validity_date);
		fillInfo();
	}

	private void bindInstitution() {
		String url = "http://calis.selvirel.com/?z=app&m=cp&ac=org&op=bindorg";
		ServiceLauncher.getInstitutionInfo(this, url, new BindInstitutionReceiver(this, new Handler()));
	}
	
	private static class BindInstitutionReceiver extends WeakRefResultReceiver<InstitutionInfoActivity> {

		public BindInstitutionReceiver(InstitutionInfoActivity context,
				Handler handler) {
			super(context, handler);
		}

		@Override
		protected void handleResult(InstitutionInfoActivity context,
				int resultCode, Bundle resultData) {
			// Non-200 codes return silently with no toast.
			if(resultCode != 200) return ;
			String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
			try {
				JSONObject json = new JSONObject(result);
				boolean success = json.getBoolean("success");
				if(success) {
					AppUtils.showShortToastRes(context, R.string.bind_success);
					// The bound name shown here comes from the myIpOrgName preference, not from
					// myBindOrgName, which fillInfo uses.
					context.bindInstitutionText.setText(YHItools.getSharedString(context, "myIpOrgName"));
					context.bindButton.setBackgroundColor(Color.GRAY);
					context.bindButton.setText("已绑定");
					context.bindButton.setEnabled(false);
					new YHItools().queryInstitution(context,context.redIcon);
                    InstitutionInfoActivity.bindSuccess = true;
				} else {
					AppUtils.showShortToastRes(context, R.string.bind_fail);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Shows stored preference values as they are, with no request made here.
	 */
	private void fillInfo() {
		ipText.setText(YHItools.getSharedString(this, "myip"));
		schoolText.setText(YHItools.getSharedString(this, "myIpOrgName"));
		bindInstitutionText.setText(YHItools.getSharedString(this, "myBindOrgName"));
		validityText.setText(YHItools.getSharedString(this, "myBindOrgExpDate"));
	}
	
	/**
	 * Uses startActivity, so the RESULT_OK set in onClick does not reach this caller through
	 * onActivityResult.
	 */
	public static void start(Activity context) {
		Intent startActi = new Intent(context,InstitutionInfoActivity.class);
		context.startActivity(startActi);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.navigation_layout:
                if(InstitutionInfoActivity.bindSuccess) {
                    setResult(RESULT_OK,null);
                }
				this.finish();
				break;
			case R.id.bind_institution_view:
				bindInstitution();
				break;
		}
	}

}
