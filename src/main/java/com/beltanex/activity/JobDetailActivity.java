/*
 * Shows one job handed over in the starting Intent's extras and offers four actions on it.
 * onCreate copies the text extras into the layout's TextViews and the face bitmap into the
 * ImageView. It then wires buttons that pass the publisher's phone or the job's coordinates to
 * other apps through implicit Intents, plus a back button that finishes the screen. Nothing is
 * fetched here: everything comes from the extras set by the list screen that starts it.
 */
package com.beltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltanex.R;

// 任务详情界面Activity
public class JobDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_detail);

		final Intent intent = getIntent();
		((TextView) findViewById(R.id.job_content)).setText(intent.getStringExtra("jobContent"));
		((TextView) findViewById(R.id.job_price)).setText(intent.getStringExtra("jobPrice"));
		((TextView) findViewById(R.id.job_distance)).setText(intent.getStringExtra("jobDistance"));
		((TextView) findViewById(R.id.publish_time)).setText(intent.getStringExtra("publishTime"));
		((TextView) findViewById(R.id.user_name)).setText(intent.getStringExtra("userName"));
		// Without a face extra the ImageView keeps whatever the layout gives it.
		Bitmap userFace = intent.getParcelableExtra("userFace");
		if (userFace != null) {
			((ImageView) findViewById(R.id.user_face)).setImageBitmap(userFace);
		}

		final String userPhone = intent.getStringExtra("userPhone");
		// 打电话
		findViewById(R.id.call_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only fills the dialer with the number, e.g. "tel:13900000004"; the
				// user still places the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + userPhone)));
			}
		});
		// 发短信
		findViewById(R.id.sms_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + userPhone)));
			}
		});
		// 在地图上查看任务地点
		findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The coordinates are read from the Intent on each click and joined as
				// "geo:latitude,longitude" for a map app.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
						+ intent.getStringExtra("jobLatitude") + "," + intent.getStringExtra("jobLongitude"))));
			}
		});
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
