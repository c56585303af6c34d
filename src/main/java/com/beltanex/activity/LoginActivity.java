/*
 * Signs the user in, or skips straight to MainActivity when the application object already holds a
 * non-zero user id. A click on the login button checks both fields, shows a spinner and posts an
 * empty message to LoginHandler on a background HandlerThread. LoginHandler sends the form to the
 * server and stores the raw reply in the shared field result, then pings MainHandler on the main
 * thread. MainHandler parses the JSON reply, records the user id and name and opens MainActivity
 * on success, or shows the server's message. The fields nameValuePairs, result and username pass
 * data between threads, so they depend on this click, then worker, then main-thread order.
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
import android.widget.TextView;
import android.widget.Toast;

import com.beltanex.R;
import com.beltanex.app.BeltanexApp;
import com.beltanex.base.HttpRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	private EditText usernameInput = null; // 用户名
	private EditText passwordInput = null; // 密码
	private TextView RegisterLink = null; // 注册链接
	private Button loginButton = null; // 登陆按钮 
	private ProgressDialog mpDialog = null; // 进度条
	private ArrayList<NameValuePair> nameValuePairs = null;
	private String result = null;
	private String username = null;
	private String password = null;
	private MainHandler mainHandler = null;
	private LoginHandler loginHandler = null; 
	private BeltanexApp beltanexApp = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 判断是否已经登陆过，登陆后userid保存在paotuiApp中
        beltanexApp = (BeltanexApp) getApplicationContext();
        // A non-zero id was stored by an earlier login; this branch skips all handler setup, which
        // is why onDestroy checks loginHandler for null.
        if(beltanexApp.getUserId() != 0){
        	Intent intent = new Intent();
    		intent.setClass(LoginActivity.this, MainActivity.class);
    		startActivity(intent);
	        LoginActivity.this.finish();
        }
        else{
        	// 在这里加载界面布局文件
	        setContentView(R.layout.login);
	        
	        mainHandler = new MainHandler();
	        // Network calls run on this thread's looper instead of the UI thread; the thread lives
	        // until onDestroy quits it.
	        HandlerThread loginThread = new HandlerThread("login_thread");
	        loginThread.start();
	        loginHandler = new LoginHandler(loginThread.getLooper());
	        
	        usernameInput = (EditText) findViewById(R.id.username);
		    passwordInput = (EditText) findViewById(R.id.password);
		    RegisterLink = (TextView) findViewById(R.id.register_link);
		    loginButton = (Button) findViewById(R.id.login_button);
		    
		    // 注册监听器
		    RegisterLink.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, RegisterActivity.class);
					startActivity(intent);
				}
			});
		    loginButton.setOnClickListener(loginButtonListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginHandler != null) { // 已登录时没有创建工作线程
            // Quitting the looper ends the worker thread and drops any message still queued.
            loginHandler.getLooper().quit();
        }
    }
    
    /**
     * 所有的登陆的处理都在这里！
     */
     protected View.OnClickListener loginButtonListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			 // Copied into fields so the worker and MainHandler use the submitted values even if
			 // the form is edited meanwhile; username is stored on success.
			 username = usernameInput.getText().toString();
			 password = passwordInput.getText().toString();
			 if (TextUtils.isEmpty(username)){
				 Toast.makeText(LoginActivity.this, "请输入帐号", Toast.LENGTH_SHORT).show();
	        }
	        else if (TextUtils.isEmpty(password)){
	        	Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
	        }else {
			  // 验证用户名和密码正确性
			  nameValuePairs = new ArrayList<NameValuePair>();
			  nameValuePairs.add(new BasicNameValuePair("username", username));
			  nameValuePairs.add(new BasicNameValuePair("password", password));
			        
			  mpDialog = new ProgressDialog(LoginActivity.this); // 进度条，准备登录过渡
			  mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			  mpDialog.setTitle("提示");
			  mpDialog.setMessage("正在登录，请稍候");
			  mpDialog.setIndeterminate(false);
			  // Cancelling only hides the spinner; the request still runs and MainHandler still
			  // handles its reply.
			  mpDialog.setCancelable(true);
			  mpDialog.show();
			  // The message carries no data, so LoginHandler reads nameValuePairs from the field,
			  // which must be built before this send.
			  Message loginMsg = loginHandler.obtainMessage();
			  loginMsg.sendToTarget();
			}
		}
	};
     
    /**
     * Created with the default constructor in onCreate, so it runs on the main thread; it reads
     * result, which LoginHandler sets before sending.
     */
    class MainHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			mpDialog.dismiss(); // 收到结果，取消进度条
			// A null or empty reply is treated as a network failure.
			if (TextUtils.isEmpty(result)){
				Toast.makeText(LoginActivity.this, "网速不给力啊，请再试", Toast.LENGTH_SHORT).show();
			}
			else{
				// The -1 defaults send a reply that fails to parse to the error branch; but for
				// {"ret":0,"msg":"ok"} with no user_id, ret becomes 0 before getInt throws, so
				// MainActivity opens with no id stored.
				int ret = -1;
				int userId = -1;
				String message = null;
				try{
					JSONObject feedback_data = new JSONObject(result);
					ret = feedback_data.getInt("ret");
					userId = feedback_data.getInt("user_id");
					message = feedback_data.getString("msg");
				}
				catch(JSONException e){
					System.out.println(e.getMessage());
					e.printStackTrace();
				}
				if (ret == 0) {
			    	BeltanexApp beltanexApp = (BeltanexApp) getApplicationContext();
			    	// Only an id actually parsed is stored; onCreate checks it on later launches.
			    	if(userId != -1){
			    		beltanexApp.setUserId(userId);
			    		beltanexApp.setUserName(username);
			    	}
			    	
			    	Intent intent = new Intent();
			    	intent.setClass(LoginActivity.this, MainActivity.class);
			    	startActivity(intent);
			    	LoginActivity.this.finish();
			    } else {
			    	Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
			    }
			}
		}
	};

	class LoginHandler extends Handler {
		public LoginHandler(){
			super();
		}
		public LoginHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg){
			// 获取验证结果
		    result = HttpRequest.sendPost("http://beltanex-server.example/beltanex/cgi/handler.php?action=login",
		        	nameValuePairs);
			Message mainHandlerMsg = mainHandler.obtainMessage();
			mainHandlerMsg.sendToTarget();
		}
	}; 
}
