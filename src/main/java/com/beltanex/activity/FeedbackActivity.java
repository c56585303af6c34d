/*
 * Collects feedback text and posts it, together with the current user id, to the server without
 * blocking the UI. The send button builds the form pairs, shows a spinner dialog and messages
 * SendHandler, whose looper runs on a dedicated HandlerThread. After the POST, SendHandler
 * messages MainHandler, which runs on the UI thread, to close the dialog and report the outcome.
 * The two threads share the request pairs and the response through the fields nameValuePairs and
 * result.
 */
package com.beltanex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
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

public class FeedbackActivity extends Activity {

	private ProgressDialog mpDialog = null;
	/**
	 * Written by the send click on the UI thread and read by SendHandler on the worker thread;
	 * each click replaces it with a new list.
	 */
	private ArrayList<NameValuePair> nameValuePairs = null;
	private String result = null;
	private MainHandler mainHandler = null;
	private SendHandler sendHandler	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		// Created on the UI thread, so its messages are handled on the main looper, where the
		// dialog and toasts are touched.
		mainHandler = new MainHandler();
		HandlerThread sendThread = new HandlerThread("send_thread");
		sendThread.start();
		sendHandler = new SendHandler(sendThread.getLooper());

		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});

		Button sendButton = (Button) findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BeltanexApp beltanexApp = (BeltanexApp) getApplicationContext();
				String user_id = String.valueOf(beltanexApp.getUserId());
				EditText feedback_input = (EditText) findViewById(R.id.feedback_input);
				String feedback = feedback_input.getText().toString();
				// Empty input stops here with a toast, so no dialog is shown and nothing is sent.
				if (TextUtils.isEmpty(feedback)) {
					Toast.makeText(FeedbackActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
				} else {
					nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
					nameValuePairs.add(new BasicNameValuePair("feedback", feedback));

					mpDialog = new ProgressDialog(FeedbackActivity.this);
					mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mpDialog.setTitle("提示");
					mpDialog.setMessage("正在发送...");
					mpDialog.setIndeterminate(false);
					mpDialog.setCancelable(true);
					mpDialog.show();

					Message sendHandlerMsg = sendHandler.obtainMessage();
					sendHandlerMsg.sendToTarget();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the worker's loop so the HandlerThread can finish once the screen is gone.
		sendHandler.getLooper().quit();
	}

	class SendHandler extends Handler {

		public SendHandler() { }

		public SendHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			String url = "http://beltanex-server.example/beltanex/cgi/handler.php?action=feedback";
			// Runs on the worker thread, and result is assigned before MainHandler is messaged, so
			// MainHandler reads the new response.
			result = HttpRequest.sendPost(url, nameValuePairs);
			Message mainHandlerMsg = mainHandler.obtainMessage();
			mainHandlerMsg.sendToTarget();
		}
	}

	class MainHandler extends Handler {

		public void handleMessage(Message msg) {
			mpDialog.dismiss();
			// Only the exact response "ok" closes the screen; any other reply leaves the input in
			// place for another try.
			if (result.equals("ok")) {
				Toast.makeText(FeedbackActivity.this, "发送成功，感谢您的反馈！", Toast.LENGTH_SHORT).show();
				FeedbackActivity.this.finish();
			} else {
				Toast.makeText(FeedbackActivity.this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
