/*
 * Lists the current user's jobs and lets them mark each open job as finished or closed. Two
 * HandlerThreads do the network work: GetListHandler fetches and parses the job list into list,
 * and ManageJobHandler posts a status change. Both report to UpdateListHandler on the main thread,
 * where arg1 picks the action: 1 builds the adapter, 2 refreshes it, and 3 applies a status
 * result. MyAdapter reads each row's flag from list and shows either two action buttons or a
 * status text. It stores the job id, row position and target flag as view tags, which
 * manageJobListener reads back after a confirmation dialog. The progress bar is shown before each
 * request and hidden by UpdateListHandler.
 */
package com.beltanex.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.beltanex.R;
import com.beltanex.app.BeltanexApp;
import com.beltanex.base.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageJobsActivity extends ListActivity {
	
	private static final String CGI_PATH="http://beltanex-server.example/beltanex/cgi/handler.php?action=getJobs";
	private static final String CGI_PATH2="http://beltanex-server.example/beltanex/cgi/handler.php?action=manageJob";
	/**
	 * Built by getJobs on the worker thread and read on the main thread by MyAdapter and
	 * UpdateListHandler; only GetListHandler assigns it.
	 */
	private ArrayList<HashMap<String, Object>> list = null;
	private SimpleAdapter listAdapter = null;
	private ProgressBar progressBar1 = null;
	private Button backButton = null;
	private UpdateListHandler updateListHandler = null;
	private GetListHandler getListHandler = null;
	private ManageJobHandler manageJobHandler = null;
	/**
	 * Read once from the application and sent as user_id with the list request.
	 */
	private int userId = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.manage_jobs);
		
			BeltanexApp beltanexApp = (BeltanexApp) getApplicationContext();
			userId = beltanexApp.getUserId();

			backButton = (Button) findViewById(R.id.back_button);
			progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
			
			// Built on the main thread, so its handleMessage runs where views may be touched.
			updateListHandler = new UpdateListHandler();
			HandlerThread getJobThread = new HandlerThread("get_job_thread");
			getJobThread.start();
			getListHandler = new GetListHandler(getJobThread.getLooper());
			HandlerThread manageJobThread = new HandlerThread("manage_job_thread");
			manageJobThread.start();
			manageJobHandler = new ManageJobHandler(manageJobThread.getLooper());
			
			// 注册监听器
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ManageJobsActivity.this.finish();
				}
			});
			
			// arg1 1 makes UpdateListHandler build a fresh adapter once the list arrives.
			getAndShowJobs(1); // 获取最新数据
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting both loopers ends the worker threads and drops queued requests.
		getListHandler.getLooper().quit();
		manageJobHandler.getLooper().quit();
	}
	
	/**
	 * arg1 passes through GetListHandler unchanged and picks the UI action in UpdateListHandler.
	 */
	protected void getAndShowJobs(int arg1){
		progressBar1.setVisibility(View.VISIBLE);
		Message getListMsg = getListHandler.obtainMessage();
		getListMsg.arg1 = arg1;
		getListMsg.sendToTarget();
	}
  
    /**
     * Runs on the worker thread. One catch covers an unreachable server, a reply that is not a
     * JSON array and a missing key, so the returned list holds only the rows parsed before the
     * failure, possibly none.
     */
    protected ArrayList<HashMap<String, Object>> getJobs() {  
          ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
          
          ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
          nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
          String result = HttpRequest.sendPost(CGI_PATH, nameValuePairs);
          
          try {  
          	JSONArray jArray = new JSONArray(result);  
              for(int i = 0; i < jArray.length(); i++) {  
                  JSONObject json_data = jArray.getJSONObject(i);  
                  HashMap<String, Object> map = new HashMap<String, Object>();  
                  
                  // job_id and flag are not bound to views, but MyAdapter parses both as ints, so
                  // they must be numeric strings.
                  map.put("job_id", json_data.getString("id"));
                  map.put("task_title", json_data.getString("content"));
                  map.put("price_text", json_data.getString("price"));
                  map.put("time_text", computeTimeInterval(json_data.getString("publish_time")));
                  map.put("flag", json_data.getString("flag"));
                  // Icons are stored as drawable resource ids, which SimpleAdapter binds to the
                  // image views.
                  map.put("price_icon", R.drawable.price);  
                  map.put("time_icon", R.drawable.time);  
                  
                  list.add(map);
              }  
              
          } catch (Exception e) {  
              System.out.println("Error parsing data " + e.toString());
          } 
          return list;  
    }
    
    /**
     * Formats now with the same pattern and parses it back, so both dates have second precision.
     * The largest unit of at least one wins, and a month counts as 30 days: 10 days gives weekC 1
     * and "1星期前", 45 minutes gives "45分钟前", under a minute gives "刚刚发布".
     */
    protected String computeTimeInterval(String time){
    	SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
    	String systemTime = sdf.format(new Date()).toString();  
    	Date begin = null;   
    	Date end = null; 
    	try {   
    	    begin = sdf.parse(time);   
    	    end = sdf.parse(systemTime);   
    	} catch (ParseException e) {   
    	    e.printStackTrace();   
    	}   
    	//两个时间之间的差值,单位为毫秒  
    	long between = end.getTime()-begin.getTime();   
    	  
    	//计算两个时间差，单位为月  
    	long month = 1000L*60*60*24*30;  
    	long monthC = between/month;  
    	    
    	//计算两个时间差，单位为周  
    	long week = 1000L*60*60*24*7;  
    	long weekC = between/week;  
      
    	//计算两个时间差，单位为天  
    	long day = 1000L*60*60*24;  
    	long dayC = between/day;  
      
    	//计算两个时间差，单位为小时  
    	long hour = 1000L*60*60;  
    	long hourC = between/hour;   
      
    	//计算两个时间差，单位为分钟  
    	long minute = 1000L*60;   
    	long minC = between/minute;  
    	
    	String timeInterval;
    	// A publish time in the future makes every count zero or negative, for example -3 hours
    	// gives hourC -3 and minC -180, so it falls through to "刚刚发布".
    	if(monthC >= 1)
    		timeInterval = monthC + "个月前";
    	else if(weekC >= 1)
    		timeInterval = weekC + "星期前";
    	else if(dayC >= 1)
    		timeInterval = dayC + "天前";
    	else if(hourC >= 1)
    		timeInterval = hourC + "小时前";
    	else if(minC >= 1)
    		timeInterval = minC + "分钟前";
    	else
    		timeInterval = "刚刚发布";
    	
    	return timeInterval;
    }
    
	class GetListHandler extends Handler{
		public GetListHandler(){
			super();
		}
		public GetListHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The list reference is replaced here on the worker thread before UpdateListHandler is
			// told to use it.
			list = getJobs();
			Message updateListMsg = updateListHandler.obtainMessage();
			updateListMsg.arg1 = msg.arg1;
			updateListMsg.sendToTarget();
		}
	}
    
	class ManageJobHandler extends Handler{
		public ManageJobHandler(){
			super();
		}
		public ManageJobHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			int jobId = bundle.getInt("jobId");
			// This flag is the target state chosen by the clicked button, not the row's current
			// one.
			int flag = bundle.getInt("flag");
			int position = bundle.getInt("position");
			
            ArrayList<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
            nameValuePairs2.add(new BasicNameValuePair("job_id", String.valueOf(jobId)));
            nameValuePairs2.add(new BasicNameValuePair("flag", String.valueOf(flag)));
            String manageJobResult = HttpRequest.sendPost(CGI_PATH2, nameValuePairs2);

            Message updateListMsg = updateListHandler.obtainMessage();
            // arg1 3 routes the reply to the status branch; position goes along so the main thread
            // knows which row to change.
            updateListMsg.arg1 = 3;
            Bundle bundle2 = new Bundle();
            bundle2.putInt("position", position);
            bundle2.putInt("flag", flag);
            bundle2.putString("result", manageJobResult);
            updateListMsg.setData(bundle2);
            updateListMsg.sendToTarget();
		}
	}
	
	class UpdateListHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			if(msg.arg1 == 1){
		        listAdapter = new MyAdapter(ManageJobsActivity.this, list, 
		        		R.layout.manage_jobs_item,
		                new String[] {"task_title", "price_icon", "price_text", "time_icon", "time_text"}, 
		                new int[] { R.id.task_title, R.id.price_icon, R.id.price_text, R.id.time_icon, R.id.time_text});
		        setListAdapter(listAdapter);
			}
			else if(msg.arg1 == 2){
				listAdapter.notifyDataSetChanged();  
			}
			else if(msg.arg1 == 3){
				Bundle bundle = msg.getData();
				int flag = bundle.getInt("flag");
				int position = bundle.getInt("position");
				String manageJobResult = bundle.getString("result");
				// Only the exact reply "ok" counts as success. The row's flag is then updated
				// locally as a string, matching getJobs, so MyAdapter redraws it as finished or
				// closed without fetching the list again.
				if("ok".equals(manageJobResult)){
					HashMap<String, Object> map = list.get(position);
					map.put("flag", String.valueOf(flag));
					listAdapter.notifyDataSetChanged();
				}
				else{
					Toast.makeText(ManageJobsActivity.this, "操作失败，请重试", Toast.LENGTH_SHORT).show(); 
				}
			}
			// Runs for every arg1, so the bar is hidden after a list load and after a status
			// change, whether it succeeded or failed.
			progressBar1.setVisibility(View.GONE);
		}
	}	
	
	protected View.OnClickListener manageJobListener = new View.OnClickListener(){
		@Override
		public void onClick(final View v) {
			// The tags read here are set by MyAdapter.getView, and title_tag supplies the dialog
			// title.
			final Button actionButton = (Button) v;
			AlertDialog.Builder builder= new AlertDialog.Builder(ManageJobsActivity.this);
			builder.setTitle(actionButton.getTag(R.string.title_tag).toString());
			builder.setIcon(android.R.drawable.ic_dialog_info);  
		    builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					progressBar1.setVisibility(View.VISIBLE);
					// The tags hold boxed Integers set in getView; toString followed by parseInt
					// recovers them.
					int jobId = Integer.parseInt(actionButton.getTag(R.string.job_tag).toString());
					int position = Integer.parseInt(actionButton.getTag(R.string.position_tag).toString());
					int flag = Integer.parseInt(actionButton.getTag(R.string.flag_tag).toString());
					
					// 调用接口：完成标志置为1，关闭标志置为2
		            Message manageJobMsg = manageJobHandler.obtainMessage();
		            Bundle bundle = new Bundle();
		            bundle.putInt("jobId", jobId);
		            bundle.putInt("position", position);
		            bundle.putInt("flag", flag);
		            manageJobMsg.setData(bundle);
		            manageJobMsg.sendToTarget();					
				}
		    });  
		    builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}  				  
		    });  
			builder.create().show();  
		}
	};
    
    /**
     * getView reads the list field directly by position, so the position stored in each button's
     * tag indexes list, and list must match the adapter's data.
     */
    public class MyAdapter extends SimpleAdapter {
    	
    	public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
    		super(context, data, resource, from, to);
  			}
  			
  			@Override
  			public View getView(int position, View convertView, ViewGroup parent) {
  			final int pos = position;
  			HashMap<String, Object> map = list.get(pos);
  			int jobId = Integer.parseInt((String)(map.get("job_id")));
  			int flag = Integer.parseInt((String)(map.get("flag")));
  			// super.getView binds text and icons. The buttons and status texts are found by view
  			// tags in the layout, not by ids.
  			View localView=super.getView(position, convertView, parent);
  			final Button finishButton = (Button) localView.findViewWithTag("finish_button");
  			final Button closeButton = (Button) localView.findViewWithTag("close_button");
  			TextView finish_text = (TextView) localView.findViewWithTag("finish_text");
  			TextView close_text = (TextView) localView.findViewWithTag("close_text");
  
  			// Visibility is set in each case because convertView may be a recycled row that was in
  			// another state.
  			switch(flag){
  				// An open job gets both buttons. For example, row 4 holding job 17 tags finish
  				// with (17, 4, 1) and close with (17, 4, 2).
  				case 0:
  					finishButton.setTag(R.string.job_tag, jobId);
  					finishButton.setTag(R.string.position_tag, pos);
  					finishButton.setTag(R.string.flag_tag, 1);
  					finishButton.setTag(R.string.title_tag, "此任务已完成交易？");
 	  				finishButton.setOnClickListener(manageJobListener);
 	  				closeButton.setTag(R.string.job_tag, jobId);
 	  				closeButton.setTag(R.string.position_tag, pos);
 	  				closeButton.setTag(R.string.flag_tag, 2);
	  				closeButton.setTag(R.string.title_tag, "确认关闭此任务？");
 	  				closeButton.setOnClickListener(manageJobListener);
 	  				
 	  				finishButton.setVisibility(View.VISIBLE);
 	  				closeButton.setVisibility(View.VISIBLE);
 	  				close_text.setVisibility(View.GONE);
 	  				finish_text.setVisibility(View.GONE);
  					break;
  				case 1:
  					finishButton.setVisibility(View.GONE);
  					closeButton.setVisibility(View.GONE);
  					close_text.setVisibility(View.GONE);
  					finish_text.setVisibility(View.VISIBLE);
  					break;
  				case 2:
  					finishButton.setVisibility(View.GONE);
  					closeButton.setVisibility(View.GONE);
  					finish_text.setVisibility(View.GONE);
  					close_text.setVisibility(View.VISIBLE);
  					break;
  			}
  			return localView;
    		}
    	}
}
