/*
 * Collects and checks the registration fields, then posts them to the server from a background
 * thread. The button listener validates input on the UI thread, stores the form pairs in
 * nameValuePairs and sends an empty message to RegisterHandler, whose looper runs on a
 * HandlerThread. That handler stores the server reply in the shared result field and signals
 * MainHandler on the UI thread. MainHandler reads result, closes the spinner, and either opens
 * LoginActivity or shows the reply. The worker thread lives until onDestroy quits its looper.
 */
package com.beltanex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.beltanex.R;
import com.beltanex.base.HttpRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//注册界面Activity
public class RegisterActivity extends Activity{
	private EditText usernameInput = null;     //注册帐号文本框
	private EditText passwordInput = null;     //密码输入
	private EditText passwordInput2 = null;    //密码确认
	private EditText phoneInput = null;        //手机号码
	private RadioButton maleRadio = null;      //男性别
	private RadioButton femaleRadio = null;    //女性别
	private Button registerButton = null;      //注册按钮
	private ProgressDialog mpDialog = null;    //进度圈
	
	/**
	 * Form pairs for the register post, rebuilt on each valid submit and read later by
	 * RegisterHandler.
	 */
	private ArrayList<NameValuePair> nameValuePairs = null;//消息队列
	/**
	 * Written by RegisterHandler on the worker thread and read by MainHandler after its signal
	 * message arrives.
	 */
	private String result = null;              //服务器返回结果
	
	private MainHandler mainHandler = null;
	private RegisterHandler registerHandler = null;
	
	//注册按钮
	protected View.OnClickListener registerButtonListener = new View.OnClickListener(){
		public void onClick(View v) {
			String username = usernameInput.getText().toString();                //注册帐号
			String password = passwordInput.getText().toString();                //输入的密码
			String password2 = passwordInput2.getText().toString();              //确认密码
			String phone = phoneInput.getText().toString();                      //手机号码
			String sex;                                                          //性别
			// The label text of the checked radio is sent as sex; when male is not checked the
			// female label is used, even if neither is checked.
			if(maleRadio.isChecked() == true){
				sex = maleRadio.getText().toString();
			}
			else{
				sex = femaleRadio.getText().toString();
			}
			
			// Checks run in this order and only the first failing rule is shown: empty fields,
			// then username length, password length, password match and phone format.
			if(TextUtils.isEmpty(username)){
				Toast.makeText(RegisterActivity.this, "请输入帐号", Toast.LENGTH_SHORT).show();
			}
			else if(TextUtils.isEmpty(password)||TextUtils.isEmpty(password2)){
				Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
			}
			else if(TextUtils.isEmpty(phone)){
				Toast.makeText(RegisterActivity.this, "请输入手机号码，方便其他用户联系您", Toast.LENGTH_SHORT).show();
			}
			else if(username.length() < 3 || username.length() > 20){
				Toast.makeText(RegisterActivity.this, "帐号的长度应该在3-20位之间", Toast.LENGTH_SHORT).show();
			}
			else if(password.length() < 6){
				Toast.makeText(RegisterActivity.this, "密码最短为6位", Toast.LENGTH_SHORT).show();
			}
			else if(!password.equals(password2)){
				Toast.makeText(RegisterActivity.this, "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
			}
			else if (!phone.matches("\\d+") || phone.length() != 11){
				Toast.makeText(RegisterActivity.this, "手机号码的格式不正确", Toast.LENGTH_SHORT).show();
			}
			else{
				//进行http请求，注册
				nameValuePairs = new ArrayList<NameValuePair>();
	    		nameValuePairs.add(new BasicNameValuePair("username",username));
	    		nameValuePairs.add(new BasicNameValuePair("password",password));
	    		nameValuePairs.add(new BasicNameValuePair("phone",phone));
	    		nameValuePairs.add(new BasicNameValuePair("sex",sex));
		    	
		    	// A new dialog is built for each submission, which is why MainHandler dismisses
		    	// rather than hides it.
		    	mpDialog = new ProgressDialog(RegisterActivity.this);
		    	mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	mpDialog.setTitle("提示");
		    	mpDialog.setMessage("正在注册您的信息，请稍候");
		    	mpDialog.setIndeterminate(false);
		    	mpDialog.setCancelable(true);
		    	mpDialog.show();
		    	
		    	// The message carries no fields; RegisterHandler reads its input from
		    	// nameValuePairs.
		    	Message registerMsg = registerHandler.obtainMessage();
				registerMsg.sendToTarget();
			}
		}
		
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		// Built on the UI thread, so MainHandler binds to the main looper and may show toasts and
		// start activities.
		mainHandler = new MainHandler();
		HandlerThread handlerThread = new HandlerThread("register_thread");
		handlerThread.start();
		registerHandler = new RegisterHandler(handlerThread.getLooper());
		
		//获取控件实例
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		passwordInput2 = (EditText) findViewById(R.id.password2);
		phoneInput = (EditText) findViewById(R.id.phone);
		maleRadio = (RadioButton) findViewById(R.id.male);
		femaleRadio = (RadioButton) findViewById(R.id.female);
		registerButton = (Button) findViewById(R.id.register_button);
		Button backButton = (Button) findViewById(R.id.back_button);
		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();//finish此Activity，返回上一界面
			}
			
		});
		
		registerButton.setOnClickListener(registerButtonListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the worker thread and drops any queued register message.
		registerHandler.getLooper().quit();
	}
	
	//注册工作线程和服务器交互的Handler
	class RegisterHandler extends Handler{

		public RegisterHandler(){
			super();
		}
		public RegisterHandler(Looper looper){
			super(looper);
		}
		public void handleMessage(Message msg){
			// A blocking post run on the worker thread; it reads nameValuePairs as set by the
			// latest valid submit.
			result = HttpRequest.sendPost("http://beltanex.example/beltanex/cgi/handler.php?action=register", nameValuePairs);
			
			Message mainHandlerMsg = mainHandler.obtainMessage();
			// An empty message is enough because MainHandler reads the reply from the shared
			// result field.
			mainHandlerMsg.sendToTarget();
		}
		
	}
	
	//处理服务器返回数据的Handler
	class MainHandler extends Handler{
		public void handleMessage(Message msg) {
			
			mpDialog.dismiss();
			
			// A null or empty reply counts as a network failure.
			if(TextUtils.isEmpty(result)){
				Toast.makeText(RegisterActivity.this, "网速不给力啊，请再试", Toast.LENGTH_SHORT).show();
			}
			else{
				// An exact "ok" means success: the login screen opens and this one finishes, so
				// back navigation doesn't return to the form.
				if(result.equals("ok")){//注册成功
					Intent intent = new Intent();
					intent.setClass(RegisterActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					Toast.makeText(RegisterActivity.this, "注册成功，马上登录吧！", Toast.LENGTH_SHORT).show();
				}
				else{//注册失败，显示服务器返回的信息
					// Any other reply text is shown to the user as the reason for the failure.
					Toast.makeText(RegisterActivity.this, result, Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	}
 	
}
