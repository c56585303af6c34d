/*
 * Shows the profile values passed in the launching Intent in editable fields and sends the edited
 * values as form fields on a background looper thread. Confirm copies the boxes' text into the
 * string fields and builds nameValuePairs with the app's user id. It then shows a spinner and
 * posts an empty message to UpdateInfoHandler, which performs the POST on the worker, stores the
 * reply in result and posts to MainHandler on the main thread. On "ok" that handler sets the app's
 * update-info flag and finishes; otherwise it shows a toast and stays open.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beltanex.R;
import com.beltanex.app.BeltanexApp;
import com.beltanex.base.HttpRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditInfoActivity extends Activity {
	
	/**
	 * These fields hold the initial values from the Intent extras and, after a confirm, the edited
	 * text; an absent extra leaves a field null.
	 */
	private String sex = null;

	private String city = null;

	private String phone = null;

	private String email = null;

	private String nickname = null;

	private EditText nicknameView = null;

	private EditText sexView = null;

	private EditText cityView = null;

	private EditText phoneView = null;

	private EditText emailView = null;

	private Button backButton = null;

	private Button confirmButton = null;

	private ProgressDialog mpDialog = null;

	private ArrayList<NameValuePair> nameValuePairs = null;

	private String result = null;

	private MainHandler mainHandler = null;

	private UpdateInfoHandler updateInfoHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.edit_info);

		mainHandler = new MainHandler();
		// Requests run one at a time on this thread, in the order confirm is pressed; onDestroy
		// quits its looper.
		HandlerThread handlerThread = new HandlerThread("update_info_thread");
		handlerThread.start();
		updateInfoHandler = new UpdateInfoHandler(handlerThread.getLooper());

		Intent intent = getIntent();
		nickname = intent.getStringExtra("nickname");
		sex = intent.getStringExtra("sex");
		city = intent.getStringExtra("city");
		phone = intent.getStringExtra("phone");
		email = intent.getStringExtra("email");

		nicknameView = (EditText) findViewById(R.id.nickname);
		sexView = (EditText) findViewById(R.id.sex);
		cityView = (EditText) findViewById(R.id.city);
		phoneView = (EditText) findViewById(R.id.phone);
		emailView = (EditText) findViewById(R.id.email);
		backButton = (Button) findViewById(R.id.back_button);
		confirmButton = (Button) findViewById(R.id.confirm_button);

		nicknameView.setText(nickname);
		sexView.setText(sex);
		cityView.setText(city);
		phoneView.setText(phone);
		emailView.setText(email);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back closes the screen without sending anything or setting the update-info flag.
				finish();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BeltanexApp beltanexApp = (BeltanexApp) getApplicationContext();
				String userId = String.valueOf(beltanexApp.getUserId());

				// No box is checked for emptiness, so an empty box is sent as an empty string.
				nickname = nicknameView.getText().toString();
				sex = sexView.getText().toString();
				city = cityView.getText().toString();
				phone = phoneView.getText().toString();
				email = emailView.getText().toString();

				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", userId));
				nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
				nameValuePairs.add(new BasicNameValuePair("sex", sex));
				nameValuePairs.add(new BasicNameValuePair("city", city));
				nameValuePairs.add(new BasicNameValuePair("phone", phone));
				nameValuePairs.add(new BasicNameValuePair("email", email));

				mpDialog = new ProgressDialog(EditInfoActivity.this);
				mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mpDialog.setTitle("提示");
				mpDialog.setMessage("正在修改资料...");
				mpDialog.setIndeterminate(false);
				// Because the dialog is cancelable it can be dismissed while the request runs; the
				// reply is still handled when it arrives.
				mpDialog.setCancelable(true);
				mpDialog.show();

				// The message carries nothing; the worker reads nameValuePairs when it runs.
				Message updateInfoMsg = updateInfoHandler.obtainMessage();
				updateInfoMsg.sendToTarget();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		updateInfoHandler.getLooper().quit();
	}

	class UpdateInfoHandler extends Handler {

		public UpdateInfoHandler() {
			super();
		}

		public UpdateInfoHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the worker thread; result is set before the main-thread message is posted,
			// so MainHandler reads this reply.
			result = HttpRequest
					.sendPost(
							"http://beltanex-server.example/beltanex/cgi/handler.php?action=updateInfo",
							nameValuePairs);
			Message mainHandlerMsg = mainHandler.obtainMessage();
			mainHandlerMsg.sendToTarget();
		}
	}

	class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			mpDialog.dismiss();
			// Success is only the exact reply "ok", and the update-info flag is set on the
			// application object before this screen closes.
			if (result.equals("ok")) {
				((BeltanexApp)getApplicationContext()).setUpdateInfo(true);
				finish();
			} else {
				Toast.makeText(EditInfoActivity.this, "请求失败，请重试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
