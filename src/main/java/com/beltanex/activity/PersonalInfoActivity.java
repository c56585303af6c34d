/*
 * Shows the signed-in user's profile and lets them replace their face image. onCreate wires the
 * views and starts a background HandlerThread. GetInfoHandler runs the blocking HTTP posts there
 * and forwards each reply to MainHandler on the UI thread, which fills the text views or toasts
 * the upload outcome. The message's arg1 picks the job: 1 fetches profile data and the local face
 * bitmap, and 2 uploads a new face. A face change runs as a chain of activity results: pick from
 * the gallery or take a photo, crop it to a square, then save it locally, show it and upload it as
 * base64.
 */
package com.beltanex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltanex.R;
import com.beltanex.app.BeltanexApp;
import com.beltanex.base.GetUserFace;
import com.beltanex.base.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//个人信息界面Activity
public class PersonalInfoActivity extends Activity{
	private static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; NONE is
	 * compared against resultCode instead, where 0 is the value of Activity.RESULT_CANCELED.
	 */
	private static final int NONE = 0;
	private static final int PHOTOGRAPH = 1;// 拍照
	private static final int PHOTOZOOM = 2;// 从相册选取
	private static final int PHOTORESULT = 3;// 结果
	/**
	 * The camera intent writes its full photo here, and the PHOTOGRAPH result reads it back from
	 * this same path to start cropping.
	 */
	private static final String TEMP_IMAGE_FILE = 
			Environment.getExternalStorageDirectory() + "/beltanex/facecache/temp.jpg";
	
	//UI控件
	private TextView usernameView = null;               //用户名显示框
	private TextView sexView = null;                    //性别显示框
	private TextView cityView = null;                   //地址显示框
	private TextView phoneView = null;                  //手机号显示框
	private TextView emailView = null;                  //邮箱显示框
	private TextView orderView = null;                  //订单显示框
	private ImageView userFaceView = null;              //用户头像显示框
	private View orderLink = null;                      //跑腿订单链接
	private Button editUserFaceButton = null;           //修改用户头像按钮
	private Button editButton = null;                   //修改个人信息按钮
	private Button refreshButton = null;                //刷新个人信息按钮
	private ProgressDialog mpDialog = null;
	
	//服务器返回的数据
	String username = null;                //用户名
	String sex = null;                     //性别
	String city = null;                    //所在城市
	String phone = null;                   //联系电话
	/**
	 * These fields keep the last successfully parsed profile values and are what editListener
	 * hands on; they stay null until a fetch succeeds.
	 */
	String orderNum = null;                //发布/接单的数量
	String email = null;                   //邮箱
	String nickname = null;
	
	//消息处理
	private ArrayList<NameValuePair> nameValuePairs = null;
	/**
	 * Request body for the upload post, rebuilt for each cropped photo before the arg1 = 2 message
	 * is sent.
	 */
	private ArrayList<NameValuePair> nameValuePairs2 = null;
	/**
	 * Written on the worker thread during a fetch and read by MainHandler only after that fetch's
	 * reply message arrives.
	 */
	private Bitmap bmp = null;
	private String result = null;
	
	private MainHandler mainHandler = null;
	private GetInfoHandler getInfoHandler = null;
	
	private BeltanexApp beltanexApp = null;
	private int userId = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);
		
		usernameView = (TextView) findViewById(R.id.user_name);
		sexView = (TextView) findViewById(R.id.user_sex);
		cityView = (TextView) findViewById(R.id.user_city);
		phoneView = (TextView) findViewById(R.id.phone_text);
		emailView = (TextView) findViewById(R.id.email_text);
		orderView = (TextView) findViewById(R.id.order_text);
		orderLink = findViewById(R.id.order_link);
		userFaceView = (ImageView) findViewById(R.id.user_face);
		editUserFaceButton = (Button) findViewById(R.id.edit_user_face_button);
		editButton = (Button) findViewById(R.id.edit_button);
		refreshButton = (Button) findViewById(R.id.refresh_button);
		
		
		
		// MainHandler is built here on the UI thread, so its default constructor binds it to the
		// main looper and its handleMessage may touch views.
		mainHandler = new MainHandler();
		HandlerThread handlerThread = new HandlerThread("login_thread");
		handlerThread.start();
		// GetInfoHandler runs on the worker looper, keeping network calls off the UI thread;
		// messages are handled one at a time in the order they were sent.
		getInfoHandler = new GetInfoHandler(handlerThread.getLooper());
		
		editUserFaceButton.setOnClickListener(editUserFaceListener);
		editButton.setOnClickListener(editListener);
		refreshButton.setOnClickListener(refreshListener);
		orderLink.setOnClickListener(orderListener);
		
		
		
		beltanexApp = (BeltanexApp) getApplicationContext();
		// The user id is read once, so a later change in the application object is not seen by
		// this activity.
		userId = beltanexApp.getUserId();
		
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_id",String.valueOf(userId)));
		
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setTitle("提示");
		mpDialog.setMessage("正在获取个人信息...");
		mpDialog.setIndeterminate(false);
		// Cancelable, so the user can dismiss the spinner while the request still runs; the reply
		// is still handled when it arrives.
		mpDialog.setCancelable(true);		
		mpDialog.show();
		

		// First fetch: arg1 = 1 tells GetInfoHandler to load the profile data and the face bitmap.
		Message getInfoMsg = getInfoHandler.obtainMessage();
		getInfoMsg.arg1 = 1;
		getInfoMsg.sendToTarget();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//刷新
		if(beltanexApp.isUpdateInfo() == true){
			mpDialog.setMessage("正在获取个人信息...");
			mpDialog.show();
			
			Message getInfoMsg = getInfoHandler.obtainMessage();
			getInfoMsg.arg1 = 1;
			getInfoMsg.sendToTarget();
			
			beltanexApp.setUpdateInfo(false);
		}
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the worker thread and drops any messages still queued; without
		// it the thread would outlive the activity.
		getInfoHandler.getLooper().quit();
	}
	
	//修改用户头像：从相册选取或拍照，然后裁剪
	protected View.OnClickListener editUserFaceListener = new View.OnClickListener(){
		public void onClick(View v){
			final String [] pickType = {"从相册获取","拍照"};
			new AlertDialog.Builder(PersonalInfoActivity.this)
			.setTitle("选择上传方式")
			.setItems(pickType, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped index in pickType: 0 opens the gallery picker and 1
					// opens the camera.
					if(which == 0){
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								IMAGE_UNSPECIFIED);
						startActivityForResult(intent, PHOTOZOOM);

					}
					else if(which == 1){
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT makes the camera write the full-size image to
						// TEMP_IMAGE_FILE, so the result intent may carry no data.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(TEMP_IMAGE_FILE)));
						startActivityForResult(intent, PHOTOGRAPH);
					}
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled step (result code 0) stops the chain.
		if (resultCode == NONE)   
	        return; 
	   
	    //拍照
	    if (requestCode == PHOTOGRAPH) { 
	        //拍照结果保存在临时文件中
	        File picture = new File(TEMP_IMAGE_FILE); 
	        // Handled before the null check below because a camera writing to EXTRA_OUTPUT may
	        // return a null intent; the photo is read from the temp file instead.
	        startPhotoZoom(Uri.fromFile(picture));   
	    } 
	   
	    if (data == null) 
	        return; 
	   
	    //读取相册缩放图片 
	    if (requestCode == PHOTOZOOM) { 
	        // The gallery result's URI is handed straight to the crop step.
	        startPhotoZoom(data.getData());
	    } 
	    
	   
	    //处理结果 
	    if (requestCode == PHOTORESULT) { 
	        Bundle extras = data.getExtras(); 
	        if (extras != null) { 
	            // The crop intent sets return-data, so the cropped bitmap comes back in the "data"
	            // extra rather than as a file.
	            Bitmap photo = extras.getParcelable("data"); 
	            ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
	            photo.compress(Bitmap.CompressFormat.JPEG, 80, stream); 
	   
	             userFaceView.setImageBitmap(photo);
	             
	            //保存到本地
	             GetUserFace getUserFace = new GetUserFace();
	         	try {
					// A failed local save is only logged; the view update and upload still go
					// ahead.
					getUserFace.saveFile(photo,userId + ".jpg");
				} catch (IOException e) {
					e.printStackTrace();
				} 
	            
	            //上传到服务器
	            mpDialog.setMessage("正在上传图片...");
	            mpDialog.show();
	            
	            ByteArrayOutputStream bStream = new ByteArrayOutputStream();  
	    		// The upload encodes the bitmap as lossless PNG at quality 100, separately from
	    		// the JPEG encoding above, then base64 turns the bytes into text for the form
	    		// field.
	    		photo.compress(Bitmap.CompressFormat.PNG, 100, bStream);
	    		//上传的图像数据（base64编码）
	    		String img_base64_data = Base64.encodeToString(bStream.toByteArray(), Base64.DEFAULT); 
	    		
	            nameValuePairs2 = new ArrayList<NameValuePair>();
	    		nameValuePairs2.add(new BasicNameValuePair("user_id",String.valueOf(userId)));
	    		nameValuePairs2.add(new BasicNameValuePair("img_data",img_base64_data));

	            Message uploadFaceMsg = getInfoHandler.obtainMessage();
	            // arg1 = 2 selects the upload branch in GetInfoHandler, which posts
	            // nameValuePairs2.
	            uploadFaceMsg.arg1 = 2;
	            uploadFaceMsg.sendToTarget();
	        } 
	    }
	    super.onActivityResult(requestCode, resultCode, data); 
	}
	
	//裁剪图像
	public void startPhotoZoom(Uri uri) { 
	    // Starts a crop activity through an implicit intent; its result comes back under
	    // PHOTORESULT.
	    Intent intent = new Intent("com.android.camera.action.CROP"); 
	    intent.setDataAndType(uri, "image/*");
	    //下面这个crop=true是设置在开启的Intent中设置显示的view可以剪裁
	    intent.putExtra("crop", "true");
	   
	    // aspectX aspectY 是宽高的比例 
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1); 
	   
	    // outputX,outputY 是剪裁图片的宽高 
	    intent.putExtra("outputX", 110); 
	    intent.putExtra("outputY", 110);
	    intent.putExtra("return-data", true); 
	   
	    startActivityForResult(intent, PHOTORESULT); 
	} 
	
	//获取网络图片为流
	public InputStream getImageStream(String path) throws Exception{  
	   // Opens a GET with a 5 second connect timeout and returns the response body only for HTTP
	   // 200; any other status returns null, and the caller owns closing the returned stream.
	   URL url = new URL(path);  
	     
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
        conn.setConnectTimeout(5000);  
        conn.setRequestMethod("GET");  
        if(conn.getResponseCode() == 200){  
            return conn.getInputStream();  
        }  
        return null;  
        
	}  
	  
	class GetInfoHandler extends Handler{
		
		public GetInfoHandler(){
			super();
		}
		
		public GetInfoHandler(Looper looper){
			super(looper);
		}
		
		public void handleMessage(Message msg) {

			// arg1 = 1 posts the getInfo request and also loads the face bitmap into bmp; arg1 = 2
			// posts the upload.
			if(msg.arg1 == 1){
				result = HttpRequest.sendPost("http://beltanex.example/beltanex/cgi/handler.php?action=getInfo", nameValuePairs);
				
				GetUserFace getUserFace = new GetUserFace();
				bmp = getUserFace.getBmp(String.valueOf(userId), getResources());
			}
			else if(msg.arg1 == 2){
				result = HttpRequest.sendPost("http://beltanex.example/beltanex/cgi/handler.php?action=uploadFaceImage", nameValuePairs2);
			}

			Message mainHandlerMsg = mainHandler.obtainMessage();
			// Copying arg1 lets MainHandler tell which request this reply answers, and putting
			// result in obj hands over its value at send time.
			mainHandlerMsg.arg1 = msg.arg1;
			mainHandlerMsg.obj = result;
			mainHandlerMsg.sendToTarget();
		}
	}
	
	class MainHandler extends Handler{
		public void handleMessage(Message msg) {
			String result = (String) msg.obj; // 本次请求的结果，不受之后的请求影响
			// hide rather than dismiss keeps the one dialog for reuse by later show calls.
			mpDialog.hide();
			if(msg.arg1 == 1){
				// An empty or null reply is treated as a network failure and leaves the shown
				// fields unchanged.
				if(TextUtils.isEmpty(result)){
					Toast.makeText(PersonalInfoActivity.this, "网速不给力啊，请刷新再试", Toast.LENGTH_SHORT).show();
				}
				else{
					JSONObject feedback_data = null;
		            try {
						// getString throws when a key is missing, so the fields assigned before
						// that key take new values and the later ones keep their old values. For
						// example, with no "email" key, username to phone update while email,
						// nickname and orderNum stay as they were; the views are set either way.
						feedback_data = new JSONObject(result);
						username = feedback_data.getString("username");
						sex = feedback_data.getString("sex");
						city = feedback_data.getString("city");
						phone = feedback_data.getString("phone");
						email = feedback_data.getString("email");
						nickname = feedback_data.getString("nickname");
						orderNum = feedback_data.getString("order_num");
						
						
					} catch (JSONException e) {
						System.out.println(e.getMessage());
						e.printStackTrace();
					}
		            
		            usernameView.setText(username);
		            sexView.setText(sex);
		            cityView.setText(city);
		            phoneView.setText(phone);
		            emailView.setText(email);
		            orderView.setText(orderNum + "份");
					
					userFaceView.setImageBitmap(bmp);
				}
			}
			else if(msg.arg1 == 2){
				String tips;
				// Only the exact reply "ok" counts as success; null or any other text reports a
				// failure.
				if("ok".equals(result)){//成功
					tips = "上传头像成功";
				}
				else{//失败
					tips = "上传失败，请重试";
				}
				Toast.makeText(PersonalInfoActivity.this, tips, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//某些TextView的单击事件监听器
	protected View.OnClickListener editListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent();
			intent.setClass(PersonalInfoActivity.this, EditInfoActivity.class);
			// Passes the fields from the last fetch, so the values are null if no fetch has
			// succeeded yet.
			intent.putExtra("nickname", nickname);
			intent.putExtra("sex", sex);
			intent.putExtra("city", city);
			intent.putExtra("phone", phone);
			intent.putExtra("email", email);
			startActivity(intent);
		}
	};
	
	protected View.OnClickListener refreshListener = new View.OnClickListener(){
		public void onClick(View v){
			mpDialog.setMessage("正在获取个人信息...");
			mpDialog.show();
			
			// The same arg1 = 1 fetch as in onCreate; repeated taps queue repeated fetches on the
			// worker thread.
			Message getInfoMsg = getInfoHandler.obtainMessage();
			getInfoMsg.arg1 = 1;
			getInfoMsg.sendToTarget();
		}
	};
	
	protected View.OnClickListener orderListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent();
			intent.setClass(PersonalInfoActivity.this, ManageJobsActivity.class);
			startActivity(intent);
		}
	};

	
}
