/*
 * Collects a job's content and price, adds the app's stored user id and coordinates, and posts
 * them as form fields on a background looper thread. The price can also be set by a slider running
 * from 0 to 100. The click listener fills nameValuePairs, shows a spinner and posts an empty
 * message to AddJobHandler. That handler sends the request on the worker thread, stores the reply
 * in result and posts to MainHandler, which dismisses the spinner and either opens MainActivity on
 * the reply "ok" or shows a toast. The worker looper is started in onCreate and quit in onDestroy.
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
import android.widget.SeekBar;
import android.widget.Toast;

import com.beltanex.R;
import com.beltanex.app.BeltanexApp;
import com.beltanex.base.HttpRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddJobActivity extends Activity {

	private SeekBar seekBar = null;
	
	private EditText jobContentView = null;

	private EditText jobPriceView = null;

	private Button publish_button = null;
	
	private Button right_button = null;

	private ProgressDialog mpDialog = null;

	/**
	 * Rebuilt on each valid click and read by AddJobHandler on the worker thread, so the request
	 * uses whatever list the field holds when the worker runs.
	 */
	private ArrayList<NameValuePair> nameValuePairs = null;

	/**
	 * Written by AddJobHandler on the worker thread before it posts to MainHandler, which reads it
	 * on the main thread.
	 */
	private String result = null;

	private MainHandler mainHandler = null;

	private AddJobHandler addJobHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_job);

		// Built with the no-arg constructor during onCreate, so it binds to the main thread's
		// looper and its handleMessage can touch views.
		mainHandler = new MainHandler();
		// A dedicated looper thread runs requests one at a time, in the order they are posted.
		HandlerThread handlerThread = new HandlerThread("add_job_thread");
		handlerThread.start();
		addJobHandler = new AddJobHandler(handlerThread.getLooper());

		jobContentView = (EditText) findViewById(R.id.job_content);
		jobPriceView = (EditText) findViewById(R.id.job_price);
		seekBar = (SeekBar) findViewById(R.id.job_price_range);
		// With a range of 0 to 100, moving the slider to 37 writes "37" into the price field and
		// overwrites anything typed there.
		seekBar.setMax(100);
		
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		
		publish_button = (Button) findViewById(R.id.publish_button);
		
		right_button = (Button) findViewById(R.id.right_button);

		publish_button.setOnClickListener(buttonListener);
		
		right_button.setOnClickListener(buttonListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		addJobHandler.getLooper().quit();
	}
	
	protected SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			jobPriceView.setText(String.valueOf(progress));
		}
	};

	protected View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String JobContent = jobContentView.getText().toString();
			String JobPrice = jobPriceView.getText().toString();
			
			// Either empty field shows a toast and returns before any request is built or the
			// spinner is shown; the price is sent as typed text and is never parsed.
			if (TextUtils.isEmpty(JobContent)) {
				Toast.makeText(AddJobActivity.this, "请输入订单内容",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(JobPrice)) {
				Toast.makeText(AddJobActivity.this, "请输入订单价格",
						Toast.LENGTH_SHORT).show();
				return;
			}

			BeltanexApp beltanexApp = (BeltanexApp) getApplicationContext();

			String latitude = String.valueOf(beltanexApp.getLatitude());
			String longitude = String.valueOf(beltanexApp.getLongitude());
			String userId = String.valueOf(beltanexApp.getUserId());

			nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id", userId));
			nameValuePairs.add(new BasicNameValuePair("job_content",
					JobContent));
			nameValuePairs.add(new BasicNameValuePair("job_price", JobPrice));
			nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
			nameValuePairs.add(new BasicNameValuePair("longitude", longitude));

			mpDialog = new ProgressDialog(AddJobActivity.this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setTitle("提示");
			mpDialog.setMessage("正在发布，请稍候");
			mpDialog.setIndeterminate(false);
			mpDialog.setCancelable(true);
			mpDialog.show();

			// The message carries no data and only wakes the worker; the form data travels through
			// the nameValuePairs field.
			Message addJobMsg = addJobHandler.obtainMessage();
			addJobMsg.sendToTarget();
		}
	};

	class AddJobHandler extends Handler {

		public AddJobHandler() {
			super();
		}

		public AddJobHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			result = HttpRequest.sendPost(
					"http://beltanex-server.example/beltanex/cgi/handler.php?action=addJob",
					nameValuePairs);
			Message mainHandlerMsg = mainHandler.obtainMessage();
			mainHandlerMsg.sendToTarget();
		}
	}

	class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			System.out.println(Thread.currentThread().getName());
			mpDialog.dismiss();
			// Only the exact reply "ok" counts as success; any other reply keeps the user on this
			// screen with a toast.
			if (result.equals("ok")) {
				Intent intent = new Intent();
				intent.setClass(AddJobActivity.this, MainActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(AddJobActivity.this, "请求失败，请重试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
