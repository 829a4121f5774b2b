/*
 * Runs a login and register screen: the email and password are checked locally, sent through
 * WCFApi with this activity as listener, and the reply is handled in onComplete. The
 * SharedPreferences file "UserInfo" holds USERNAME, PASSWORD, REMEMBER and AUTO_LOGIN, and these
 * decide at start whether the logged-in panel or a prefilled form shows. loginMode picks the
 * request type, and a login opened from a detail screen closes the activity once it succeeds.
 */
package com.torrinor.ztaobao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrinor.ztaobao.jsonParse.BizException;
import com.torrinor.ztaobao.jsonParse.HttpJsonAdapter;
import com.torrinor.ztaobao.model.results.resultJson;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.wcf.WCFApi;
import com.torrinor.ztaobao.wcf.WcfApiListener;
import com.torrinor.ztaobao.wcf.WcfError;
import com.torrinor.ztaobao.widget.LoadingDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CenterActivity extends ZBaseActivity implements View.OnClickListener, WcfApiListener {

	private RelativeLayout title_Re,center_RE;
	private LinearLayout centerLinear,mycenterLinear,Re_password;
	private TextView titleTV,loginTV, registerTV, checkTV,userNameTV;
	private ImageView login_line, register_line,check_img;
	private EditText emailET, passwordET;
	private Button ok_BT,finishBTN;
	private LoadingDialog mLoadingDialog;
	/**
	 * loginMode is true for login and false for register; rememberUnchecked is true while the
	 * remember box is clear, so false means the password gets saved after a successful login.
	 */
	private boolean loginMode = true,rememberUnchecked = true;
	private SharedPreferences sharedpreferences;
	private String email,password,serviceid="",result="",desc = "";
	private resultJson mresultJson;
	private int MOD = Context.MODE_PRIVATE;
	private Bundle mBundle;
	/**
	 * "T" when the activity was opened with UiUtil.loginFromDetail set, otherwise "F"; it shows
	 * the title bar and makes a successful login finish the activity.
	 */
	private String fromDetail = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center);
		Log.v("getIntent()==",getIntent()+"");
		
		// The static flag is cleared as soon as it is read, so only this one opening counts as
		// coming from a detail screen.
		if(UiUtil.loginFromDetail) {
			UiUtil.loginFromDetail = false;
			fromDetail = "T";
		} else {
			fromDetail = "F";
		}
		// findView must follow the flag check because it reads fromDetail, and Auto_Login needs
		// the preferences that findView opens.
		findView();
		Auto_Login();
	}
	
	private void findView() {
		titleTV = (TextView) findViewById(R.id.center_title);
		titleTV.setTypeface(ZTaobaoApplication.tf);
		title_Re = (RelativeLayout) findViewById(R.id.center_topbar);
		center_RE = (RelativeLayout) findViewById(R.id.centerRelative);
		if(fromDetail.equals("T")) {
			title_Re.setVisibility(View.VISIBLE);
		}else {
			title_Re.setVisibility(View.GONE);
		}
		mLoadingDialog = new LoadingDialog(this, R.style.dialog);
		loginTV = (TextView) findViewById(R.id.loginTV);
		loginTV.setTypeface(ZTaobaoApplication.tf);
		loginTV.setOnClickListener(this);
		registerTV = (TextView) findViewById(R.id.registerTV);
		registerTV.setTypeface(ZTaobaoApplication.tf);
		registerTV.setOnClickListener(this);
		emailET = (EditText) findViewById(R.id.email_ET);
		emailET.setTypeface(ZTaobaoApplication.tf);
		emailET.setOnClickListener(this);
		passwordET = (EditText) findViewById(R.id.password_ET);
		passwordET.setTypeface(ZTaobaoApplication.tf);
		passwordET.setOnClickListener(this);
		ok_BT = (Button) findViewById(R.id.ok_btn);
		ok_BT.setTypeface(ZTaobaoApplication.tf);
		ok_BT.setOnClickListener(this);
		check_img = (ImageView) findViewById(R.id.check_img);
		check_img.setOnClickListener(this);
		checkTV = (TextView) findViewById(R.id.checkTV);
		checkTV.setTypeface(ZTaobaoApplication.tf);
		Re_password =(LinearLayout) findViewById(R.id.Re_password);
		Re_password.setOnClickListener(this);
		sharedpreferences = this.getSharedPreferences("UserInfo", MOD);
		centerLinear = (LinearLayout) findViewById(R.id.center_Linear);
		mycenterLinear = (LinearLayout) findViewById(R.id.myCenter_Linear);
		
		login_line = (ImageView) findViewById(R.id.login_line);
		register_line = (ImageView) findViewById(R.id.register_line);
		
		userNameTV = (TextView) findViewById(R.id.username);
		finishBTN = (Button) findViewById(R.id.finish_btn);
		finishBTN.setOnClickListener(this);
	}
	
	private void Auto_Login() {
		// AUTO_LOGIN is set by a successful login and cleared by finish_btn; while it is set, the
		// form is skipped and the stored USERNAME is shown.
		if(sharedpreferences.getBoolean("AUTO_LOGIN", false)) {
			centerLinear.setVisibility(View.GONE);
			mycenterLinear.setVisibility(View.VISIBLE);
			userNameTV.setText(sharedpreferences.getString("USERNAME", ""));
		}else {
			SharedPreferences();
		}
	}
	
	private void SharedPreferences(){
		// Prefills the form only when REMEMBER is true, and also marks the box checked so a later
		// login keeps saving; otherwise both fields are emptied.
		if(sharedpreferences.getBoolean("REMEMBER", false)) {
			emailET.setText(sharedpreferences.getString("USERNAME", ""));
			passwordET.setText(sharedpreferences.getString("PASSWORD", ""));
			check_img.setBackgroundResource(R.drawable.check_pressed);
			rememberUnchecked = false;
		} else {
			emailET.setText(null);
			passwordET.setText(null);
		}
	}
	
	/**
	 * Puts the tabs back in login mode after a successful register, like the loginTV branch but
	 * without prefilling the form, and closes the loading dialog.
	 */
	private void InitData(){
		if(mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		loginTV.setTextColor(0xfff47676);
		login_line.setBackgroundColor(0xfff47676);
		registerTV.setTextColor(0xff868686);
		register_line.setBackgroundColor(0xffffffff);
		ok_BT.setText("登    录");
		check_img.setVisibility(View.VISIBLE);
		checkTV.setVisibility(View.VISIBLE);
		loginMode = true;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.loginTV:
			SharedPreferences();
			loginTV.setTextColor(0xfff47676);
			login_line.setBackgroundColor(0xfff47676);
			registerTV.setTextColor(0xff868686);
			register_line.setBackgroundColor(0xffffffff);
			ok_BT.setText("登    录");
			check_img.setVisibility(View.VISIBLE);
			checkTV.setVisibility(View.VISIBLE);
			loginMode = true;
			break;
		case R.id.registerTV:
			registerTV.setTextColor(0xfff47676);
			register_line.setBackgroundColor(0xfff47676);
			loginTV.setTextColor(0xff868686);
			login_line.setBackgroundColor(0xffffffff);
			ok_BT.setText("注    册");
			// Register mode hides the remember box and empties both fields, so remembered values
			// are never sent as a registration.
			check_img.setVisibility(View.GONE);
			checkTV.setVisibility(View.GONE);
			loginMode = false;
			emailET.setText("");
			passwordET.setText("");
			break;
		case R.id.check_img:
			// Checking the box only changes local state, and REMEMBER becomes true after the next
			// successful login. Unchecking writes REMEMBER false at once but leaves the stored
			// PASSWORD in place.
			if(rememberUnchecked) {
				check_img.setBackgroundResource(R.drawable.check_pressed);
				rememberUnchecked = false;
			} else {
				check_img.setBackgroundResource(R.drawable.check_normal);
				sharedpreferences.edit().putBoolean("REMEMBER", false).commit();
				rememberUnchecked = true;
			}
			break;
		case R.id.ok_btn:
			email = emailET.getText().toString();
			password = passwordET.getText().toString();
			// The dialog is shown first and closed on each local failure; once a request is sent
			// it stays open until onComplete or onException closes it.
			mLoadingDialog.show();
			if(email == null || email.equals("") || password == null || password.equals("")) {
				if(mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
				UiUtil.showToast(this, "邮箱、密码不能为空");
				return ;
			} else {
				// Only a well-formed address reaches the server; loginMode picks TestLogin or
				// TestRegister, and the reply comes back through onComplete because this is passed
				// as listener.
				if(isEmail(email)){
					if(loginMode)
					WCFApi.TestLogin(this, email, password);
					else
						WCFApi.TestRegister(this, email, password);
				} else {
					UiUtil.showToast(this, "邮箱格式不正确定");
					if(mLoadingDialog != null) {
						mLoadingDialog.dismiss();
					}
				}
			}
			
			break;
		case R.id.finish_btn:
			// Logging out clears only AUTO_LOGIN, so a remembered email and password still prefill
			// the form.
			sharedpreferences.edit().putBoolean("AUTO_LOGIN", false).commit();
			centerLinear.setVisibility(View.VISIBLE);
			mycenterLinear.setVisibility(View.GONE);
			SharedPreferences();
			break;
		default:break;
		}
	}
	
	public boolean isEmail(String str){
		String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(str);
		return matcher.matches();
	}

	@Override
	public void onComplete(final String json) {
		// Parsing and all view changes are posted with runOnUiThread, so views are touched on the
		// UI thread whichever thread calls onComplete.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mresultJson = HttpJsonAdapter.getInstance().get(json, resultJson.class);
				} catch (BizException e) {
					e.printStackTrace();
					Log.v("AddUserBasicInfo", e.getMessage());
					// A parse failure leaves mresultJson null so the block below is skipped, and
					// onException closes the dialog and shows the network error.
					mresultJson = null;
					onException(e);
				}
				if(mresultJson!=null){
				serviceid = mresultJson.getServiceid();
				result = mresultJson.getResult();
				desc = mresultJson.getDesc();
				Log.v("desc==",desc);
				// Result "0" counts as success, and serviceid tells a login reply from a register
				// reply; any other result closes the dialog and shows the server's desc.
				if(result.equals("0")){
					if(serviceid.equals("login")) {
						
						// The password is saved only while the box is checked, but USERNAME and
						// AUTO_LOGIN are written on every successful login so the next start skips
						// the form.
						if(!rememberUnchecked) {
							SharedPreferences.Editor editor = sharedpreferences.edit();
							editor.putString("PASSWORD", password);
							editor.putBoolean("REMEMBER", true);
							editor.commit();
						}
						sharedpreferences.edit().putString("USERNAME",email).commit();
						sharedpreferences.edit().putBoolean("AUTO_LOGIN", true).commit();
						if(mLoadingDialog != null) {
							mLoadingDialog.dismiss();
						}
						centerLinear.setVisibility(View.GONE);
						mycenterLinear.setVisibility(View.VISIBLE);
						userNameTV.setText(email);
						if(fromDetail.equals("T")) {
							finish();
						}
					}
					if(serviceid.equals("register")) {
						InitData();
						UiUtil.showToast(CenterActivity.this,"注册成功");
					}
				} else {
					if(mLoadingDialog != null) {
						mLoadingDialog.dismiss();
					}
					UiUtil.showToast(CenterActivity.this,desc);
				}
				}
			}
		});
	}

	@Override
	public void onError(WcfError error) {
		
	}

	/** A failed request, or a reply that can't be read, closes the dialog and says so. */
	@Override
	public void onException(Exception e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
				UiUtil.showToast(CenterActivity.this, "网络连接错误，请稍后再试");
			}
		});
	}
}
