/*
 * Covers the personal tab and the screens it leads to. The tests check the info loaded from the
 * server, editing it, choosing and uploading a face and its download cache, finishing and closing
 * one's own jobs, and sending feedback. openInfo prepares a user with two jobs and leaves main and
 * userId set for the test that called it. Each test then reads results back both from the screens
 * and from the server.
 */
package com.beltanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beltanex.R;
import com.beltanex.TestApp;
import com.beltanex.base.GetUserFace;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// personal info, face, edit info, my jobs, feedback
@RunWith(RobolectricTestRunner.class)
public class PersonalScreensTest {

    /**
     * Kept so a test can pause and resume the main screen after openInfo returns.
     */
    private ActivityController<MainActivity> main;
    private int userId;

    /** A new user with two jobs logs in and opens the info tab, which loads from the server. */
    private PersonalInfoActivity openInfo(final String name) throws Exception {
        // The phone and the two jobs are what the info test expects back, the jobs as an order
        // count of two.
        userId = TestApp.register(name, "13700000000");
        for (String content : new String[] {"洗衣服", "买水果"}) {
            TestApp.post("addJob", "user_id", String.valueOf(userId), "job_content", content,
                    "job_price", "12", "latitude", "30.0", "longitude", "120.0");
        }
        main = TestApp.login(name, "secret1");
        main.get().getTabHost().setCurrentTab(2);
        final PersonalInfoActivity info =
                (PersonalInfoActivity) main.get().getLocalActivityManager().getCurrentActivity();
        // The info screen loads asynchronously; a matching name means its data has arrived.
        TestApp.waitFor(() -> name.equals(text(info, R.id.user_name)));
        return info;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A picture of the size the crop hands back, in one colour. */
    private static Bitmap photo(int color) {
        // 110 by 110 pixels in ARGB_8888, filled with one colour so any pixel can be checked.
        Bitmap bitmap = Bitmap.createBitmap(110, 110, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static String png(int color) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not matter; the Base64 text is what the
        // uploadFaceImage action takes as img_data.
        photo(color).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void theInfoScreenShowsTheUserFromTheServer() throws Exception {
        PersonalInfoActivity info = openInfo(TestApp.newName("info"));
        assertEquals("男", text(info, R.id.user_sex));
        assertEquals("13700000000", text(info, R.id.phone_text));
        assertEquals("2份", text(info, R.id.order_text));
    }

    @Test
    public void editedInfoIsSentAndShownWhenTheInfoScreenComesBack() throws Exception {
        final PersonalInfoActivity info = openInfo(TestApp.newName("edit"));
        // Baseline taken before the edit screen starts its worker thread.
        long workers = TestApp.workerThreads();
        info.findViewById(R.id.edit_button).performClick();
        ActivityController<EditInfoActivity> editing = TestApp.startNext(info, EditInfoActivity.class);
        final EditInfoActivity edit = editing.get();
        assertEquals("13700000000", text(edit, R.id.phone));
        TestApp.type(edit, R.id.city, "杭州");
        TestApp.type(edit, R.id.phone, "13711112222");
        edit.findViewById(R.id.confirm_button).performClick();
        TestApp.waitFor(edit::isFinishing);
        // Destroying the finished edit screen, as the system would, must end its worker thread
        // before the test goes back to the info screen.
        editing.destroy();
        TestApp.waitFor(() -> TestApp.workerThreads() <= workers);

        // Pausing and resuming the main screen plays out a return to the info tab; the new city
        // and phone appear after its reload.
        main.pause().resume();
        TestApp.waitFor(() -> "杭州".equals(text(info, R.id.user_city)));
        assertEquals("13711112222", text(info, R.id.phone_text));
    }

    @Test
    public void aPickedAndCroppedFaceShowsIsUploadedAndIsServedAndCached() throws Exception {
        PersonalInfoActivity info = openInfo(TestApp.newName("face"));
        info.findViewById(R.id.edit_user_face_button).performClick();
        // Item 0 of the dialog picks an existing image with ACTION_PICK, and the returned content
        // Uri then leads the screen to start a crop.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap photo = photo(Color.RED);
        // The cropped bitmap arrives as the "data" extra and is shown as is, the same instance,
        // before the upload's toast comes back.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(photo, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.user_face))
                .getDrawable()).getBitmap());
        TestApp.waitFor(() -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()));

        // GetUserFace fetches the face the server now serves for this user: the 110-pixel red
        // picture uploaded above.
        Bitmap served = new GetUserFace().getBmp(String.valueOf(userId), info.getResources());
        assertEquals(110, served.getWidth());
        assertEquals(Color.RED, served.getPixel(50, 50));

        // with storage mounted and no network, the default face; then the first call caches the
        // download and the second reads the cache
        String other = String.valueOf(TestApp.register(TestApp.newName("cache"), "13700000001"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestApp.network(false);
        try {
            // This user has no upload yet, and the proxy is cut, so nothing can be downloaded
            // here.
            assertNotNull(new GetUserFace().getBmp(other, info.getResources()));
        } finally {
            TestApp.network(true);
        }
        TestApp.post("uploadFaceImage", "user_id", other, "img_data", png(Color.RED));
        assertEquals(Color.RED, new GetUserFace().getBmp(other, info.getResources()).getPixel(50, 50));
        TestApp.post("uploadFaceImage", "user_id", other, "img_data", png(Color.BLUE));
        // The check accepts near-red pixels but rejects the blue upload, which proves this read
        // did not come from the server.
        int cached = new GetUserFace().getBmp(other, info.getResources()).getPixel(50, 50);
        assertTrue(Color.red(cached) > 200 && Color.blue(cached) < 50);
    }

    @Test
    public void myJobsAreFinishedAndClosedAfterConfirming() throws Exception {
        PersonalInfoActivity info = openInfo(TestApp.newName("mine"));
        info.findViewById(R.id.order_link).performClick();
        final ManageJobsActivity manage = TestApp.startNext(info, ManageJobsActivity.class).get();
        // The adapter appears once the jobs have loaded.
        TestApp.waitFor(() -> manage.getListAdapter() != null);
        final ListAdapter jobs = manage.getListAdapter();
        assertEquals(2, jobs.getCount());

        String[] buttons = {"finish_button", "close_button"};
        for (int position = 0; position < 2; position++) {
            // Rows are rebuilt from the adapter with no view to reuse, and their buttons are found
            // by tag: row 0 is finished, row 1 closed.
            View row = jobs.getView(position, null, manage.getListView());
            row.findViewWithTag(buttons[position]).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // Confirming the dialog sends the change; the row's map takes flag "1" for finished or
            // "2" for closed, as a string, once the reply arrives.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final Map<?, ?> job = (Map<?, ?>) jobs.getItem(position);
            final String flag = String.valueOf(position + 1);
            TestApp.waitFor(() -> flag.equals(job.get("flag")));
        }
        // A finished row shows its finish text and hides the finish button; a closed row shows its
        // close text.
        View finished = jobs.getView(0, null, manage.getListView());
        assertEquals(View.VISIBLE, finished.findViewWithTag("finish_text").getVisibility());
        assertEquals(View.GONE, finished.findViewWithTag("finish_button").getVisibility());
        View closed = jobs.getView(1, null, manage.getListView());
        assertEquals(View.VISIBLE, closed.findViewWithTag("close_text").getVisibility());

        // The server keeps the flags as numbers, in the same order as the list.
        JSONArray onServer = new JSONArray(TestApp.post("getJobs", "user_id", String.valueOf(userId)));
        assertEquals(1, onServer.getJSONObject(0).getInt("flag"));
        assertEquals(2, onServer.getJSONObject(1).getInt("flag"));
    }

    @Test
    public void feedbackIsSentAndKeptByTheServer() throws Exception {
        String name = TestApp.newName("fb");
        TestApp.register(name, "13700000002");
        final MainActivity tabs = TestApp.login(name, "secret1").get();
        tabs.getTabHost().setCurrentTab(3);
        final FeedbackActivity feedback = (FeedbackActivity) tabs.getLocalActivityManager().getCurrentActivity();
        // An empty send is refused at once, so the toast is checked without waiting.
        feedback.findViewById(R.id.send_button).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        TestApp.type(feedback, R.id.feedback_input, "希望增加夜间任务 " + name);
        feedback.findViewById(R.id.send_button).performClick();
        TestApp.waitFor(feedback::isFinishing);
        assertEquals("发送成功，感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        // The server's output goes to the file StubServerListener writes, and the unique name ties
        // the logged text to this run.
        String log = new String(Files.readAllBytes(Paths.get("target/stub-server.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("希望增加夜间任务 " + name));
    }
}
