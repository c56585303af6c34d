/*
 * Fetches the job list from the server, shows it with distance and age computed on the device,
 * lets the user re-sort it, and opens a detail screen for a tapped job. getAndShowJobs sends a
 * message to GetListHandler on the get_job thread, which parses the jobs into list and then
 * messages UpdateListHandler on the UI thread to build the adapter. It then messages
 * GetFaceHandler on the get_face thread, which loads each poster's picture into the same maps and
 * asks for a redraw after each one. The list object is shared by all three threads and by
 * sortList.
 */
package com.beltanex.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.beltanex.R;
import com.beltanex.app.BeltanexApp;
import com.beltanex.base.GetUserFace;
import com.beltanex.base.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListJobsActivity extends ListActivity {

	private static final String CGI_PATH = "http://beltanex-server.example/beltanex/cgi/handler.php?action=getJobs";
	private BeltanexApp beltanexApp				= null;
	/**
	 * One map per job, keyed by the adapter's column names plus raw sort keys. The face thread
	 * adds user_face entries to these maps, and sortList reorders the list in place, so the
	 * adapter always shows this same object.
	 */
	private ArrayList<HashMap<String, Object>> list		= null;
	private SimpleAdapter listAdapter			= null;
	private Spinner spinner 				= null;
	private ProgressBar progressBar 		= null;
	private Button refreshButton			= null;
	private UpdateListHandler updateListHandler 		= null;
	private GetListHandler getListHandler 			= null;
	private GetFaceHandler getFaceHandler			= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_jobs);
		beltanexApp = (BeltanexApp) this.getApplicationContext();
		refreshButton = (Button) this.findViewById(R.id.refresh_button);
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

		// Created on the UI thread, so adapter and progress bar changes run on the main looper.
		updateListHandler = new UpdateListHandler();

		HandlerThread getListThread = new HandlerThread("get_job_thread");
		getListThread.start();
		getListHandler = new GetListHandler(getListThread.getLooper());

		HandlerThread getFaceThread = new HandlerThread("get_face_thread");
		getFaceThread.start();
		getFaceHandler = new GetFaceHandler(getFaceThread.getLooper());

		// Must run before the first fetch, because GetListHandler uses the spinner field that this
		// call assigns.
		setSortDisplay();

		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getAndShowJobs(1);
			}
		});
		getAndShowJobs(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getListHandler.getLooper().quit();
		getFaceHandler.getLooper().quit();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// user_face is present only after GetFaceHandler has stored it, so a job tapped before its
		// picture loads passes a null bitmap.
		String jobPrice = (String)list.get(position).get("price_text");
		String userName = (String)list.get(position).get("username");
		String userId = (String)list.get(position).get("user_id");
		String publishTime = (String)list.get(position).get("time_text");
		String jobContent = (String)list.get(position).get("task_title");
		String userPhone = (String)list.get(position).get("user_phone");
		String jobDistance = (String)list.get(position).get("distance_text");
		String jobLatitude = (String)list.get(position).get("latitude");
		String jobLongitude = (String)list.get(position).get("longitude");
		Bitmap userFace = (Bitmap)list.get(position).get("user_face");

		Intent intent = new Intent();
		intent.setClass(ListJobsActivity.this, JobDetailActivity.class);
		intent.putExtra("jobPrice", jobPrice);
		intent.putExtra("userName", userName);
		intent.putExtra("userId", userId);
		intent.putExtra("publishTime", publishTime);
		intent.putExtra("jobContent", jobContent);
		intent.putExtra("userPhone", userPhone);
		intent.putExtra("jobDistance", jobDistance);
		intent.putExtra("jobLatitude", jobLatitude);
		intent.putExtra("jobLongitude", jobLongitude);
		intent.putExtra("userFace", userFace);
		startActivity(intent);
	}

	/**
	 * A flag of 1 makes UpdateListHandler build a fresh adapter over the new list; 2 only redraws
	 * the existing one.
	 */
	protected void getAndShowJobs(int flag) {
		progressBar.setVisibility(View.VISIBLE);
		Message getListMsg = getListHandler.obtainMessage();
		getListMsg.arg1 = flag;
		getListMsg.sendToTarget();
	}

	class GetListHandler extends Handler {

		public GetListHandler() { }

		public GetListHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			list = getJobs();
			// Installed again on every fetch. Spinner positions 0, 1 and 2 match the time,
			// distance and price entries from setSortDisplay.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					switch (position) {
						case 0:
							sortList("sort_time");
							break;
						case 1:
							sortList("sort_distance");
							break;
						case 2:
							sortList("sort_price");
							break;
					}
				}

				public void onNothingSelected(AdapterView<?> adapterView) { }
			});

			// The adapter-building message is queued on the main looper before the face thread is
			// started. Every later redraw with arg1 2 is therefore handled after the adapter
			// exists.
			Message updateListMsg = updateListHandler.obtainMessage();
			updateListMsg.arg1 = msg.arg1;
			updateListMsg.sendToTarget();
			Message getFaceMsg = getFaceHandler.obtainMessage();
			getFaceMsg.sendToTarget();
		}
	}

	class GetFaceHandler extends Handler {

		public GetFaceHandler() { }

		public GetFaceHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			GetUserFace getUserFace = new GetUserFace();
			// Each loaded picture triggers its own redraw, so faces appear one by one as they
			// arrive.
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, Object> job = list.get(i);
				Bitmap tBmp = getUserFace.getBmp((String)job.get("user_id"), ListJobsActivity.this.getResources());
				job.put("user_face", tBmp);
				Message updateListMsg = updateListHandler.obtainMessage();
				updateListMsg.arg1 = 2;
				updateListMsg.sendToTarget();
			}
		}
	}

	class UpdateListHandler extends Handler {
		public void handleMessage(Message msg) {
			// 1 replaces the adapter with one over the current list; 2 only tells the existing
			// adapter that its maps changed. Either way the progress bar is hidden.
			if (msg.arg1 == 1) {
				listAdapter = new SimpleAdapter(
					ListJobsActivity.this, list, R.layout.list_jobs_item,
					new String[]{"task_title", "user_face", "price_icon", "price_text", "time_icon", "time_text", "distance_icon", "distance_text", "username"},
					new int[]{R.id.task_title, R.id.user_face, R.id.price_icon, R.id.price_text, R.id.time_icon, R.id.time_text, R.id.distance_icon, R.id.distance_text, R.id.username}
				);
				listAdapter.setViewBinder(new MyViewBinder());
				setListAdapter(listAdapter);
			} else if (msg.arg1 == 2) {
				listAdapter.notifyDataSetChanged();
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	public class MyViewBinder implements SimpleAdapter.ViewBinder {

		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean isSetImage = false;
			// Returning false lets SimpleAdapter bind the value itself, for example text for
			// strings and the drawable resource ids for the icon ImageViews.
			if (view instanceof ImageView && data instanceof Bitmap) {
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap(bm);
				isSetImage = true;
			}
			return isSetImage;
		}
	}

	/**
	 * Blocking network call made from the get_job thread. An empty response yields an empty list.
	 * A parse failure yields the jobs added before the failing entry.
	 */
	protected ArrayList<HashMap<String, Object>> getJobs() {
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		String result = HttpRequest.sendPost(CGI_PATH, null);
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(this, "网速不给力啊，请刷新再试", Toast.LENGTH_SHORT).show();
		} else {
			double latitude = beltanexApp.getLatitude();
			double longitude = beltanexApp.getLongitude();

			try {
				JSONArray jArray = new JSONArray(result);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("task_title", json_data.getString("content"));
					map.put("price_text", json_data.getString("price"));
					map.put("time_text", computeTimeInterval(json_data.getString("publish_time")));
					map.put("latitude", json_data.getString("latitude"));
					map.put("longitude", json_data.getString("longitude"));
					// The same distance is computed twice: with a unit for display, and as plain
					// meter digits that sortList can parse as a long.
					String strDistance = distanceByLnglat(longitude, latitude, Double.parseDouble(json_data.getString("longitude")), Double.parseDouble(json_data.getString("latitude")), true);
					String rawDistance = distanceByLnglat(longitude, latitude, Double.parseDouble(json_data.getString("longitude")), Double.parseDouble(json_data.getString("latitude")), false);
					map.put("distance_text", strDistance);
					map.put("username", json_data.getString("username"));
					map.put("user_phone", json_data.getString("phone"));
					map.put("user_id", json_data.getString("user_id"));
					map.put("price_icon", R.drawable.price);
					map.put("time_icon", R.drawable.time);
					map.put("distance_icon", R.drawable.distance);
					map.put("sort_distance", rawDistance);
					// The sort keys are separate from the display text, so sorting uses the raw
					// time string, meters and price rather than the formatted values.
					map.put("sort_time", json_data.getString("publish_time"));
					map.put("sort_price", json_data.getString("price"));
					arrayList.add(map);
				}
			} catch (Exception e) {
				System.out.println("Error parsing data " + e.toString());
			}
		}

		return arrayList;
	}

	protected void setSortDisplay() {
		spinner = (Spinner) findViewById(R.id.list_sort);
		String[] display_type = {"按时间", "按距离", "按价钱"};
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, display_type);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
	}

	protected void sortList(final String type) {
		// An empty list skips sorting, but the adapter is still notified.
		if (!list.isEmpty()) {
			Collections.sort(list, new java.util.Comparator<HashMap<String, Object>>() {
				public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
					int result = 0;
					// The distance key sorts ascending by meters, for example 300 before 1200.
					if (type == "sort_distance") {
						long a = Long.parseLong((String)object1.get(type));
						long b = Long.parseLong((String)object2.get(type));
						if (a > b) {
							result = 1;
						} else if (a < b) {
							result = -1;
						} else {
							result = 0;
						}
					} else if (type == "sort_time") {
						// The arguments are reversed, so times sort newest first. With the
						// yyyy-MM-dd HH:mm:ss layout, string order matches time order.
						result = ((String)object2.get(type)).compareTo((String)object1.get(type));
					} else if (type == "sort_price") {
						// Price is parsed as an int and sorts ascending, so a non-integer price
						// string throws here.
						int a = Integer.parseInt((String)object1.get(type));
						int b = Integer.parseInt((String)object2.get(type));
						if (a > b) {
							result = 1;
						} else if (a < b) {
							result = -1;
						} else {
							result = 0;
						}
					}
					return result;
				}
			});
		}
		listAdapter.notifyDataSetChanged();
	}

	// Great-circle distance in meters between two points, optionally formatted with a unit.
	protected String distanceByLnglat(double _Longitude1, double _Latitude1, double _Longitude2, double _Latitude2, boolean isAddUnit) {
		// Haversine formula on a sphere whose radius is in meters. The angle s in radians times
		// the radius gives meters, rounded to a whole number.
		double EARTH_RADIUS = 6378137;
		double radLat1 = (_Latitude1 * Math.PI / 180.0);
		double radLat2 = (_Latitude2 * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = _Longitude1 * Math.PI / 180.0 - _Longitude2 * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		long meters = Math.round(s);

		String distance = "";
		// With a unit, 1500 m becomes Math.round(1.5) = 2, giving "2km". Exactly 1000 m is not
		// above 1000, so it stays "1000m".
		if (isAddUnit) {
			if (meters > 1000) {
				distance = Math.round(meters/1000.0) + "km";
			} else {
				distance = meters + "m";
			}
		} else {
			distance = String.valueOf(meters);
		}
		return distance;
	}

	protected String computeTimeInterval(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		// Formatting now and parsing it back drops the milliseconds, so both times are compared at
		// whole-second precision.
		String str = sdf.format(curDate).toString();
		Date curTime = null;
		Date oldTime = null;
		try {
			oldTime = sdf.parse(time);
			curTime = sdf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long between = curTime.getTime() - oldTime.getTime();
		long MINUTE = 60000;
		long HOUR = MINUTE * 60;
		long DAY = HOUR * 24;
		// A month is counted as a fixed 30 days.
		long MONTH = DAY * 30;

		long month = between/MONTH;
		long week = between/(DAY*7);
		long day = between/DAY;
		long hour = between/HOUR;
		long minute = between/MINUTE;
		// The largest unit that is at least one wins. For example, 10 days gives month 0 and week
		// 1, so the week text is returned; 35 days gives month 1; 45 minutes falls through to the
		// minute branch; under 60000 ms gives the just-published text.
		if (month >= 1) {
			return month + "个月前";
		} else if (week >= 1) {
			return week + "星期前";
		} else if (day >= 1) {
			return day + "天前";
		} else if (hour >= 1) {
			return hour + "小时前";
		} else if (minute >= 1) {
			return minute + "分钟前";
		} else {
			return "刚刚发布";
		}
	}
}
