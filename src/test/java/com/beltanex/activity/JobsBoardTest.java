/*
 * Exercises the job board through the real screens. The tests publish from the add tab with a
 * simulated location, load the list with distances and times, refresh and re-sort it, and open a
 * job's detail. A last test checks the list's distance and time formatting on its own. Jobs are
 * posted straight to the server with TestApp.post so each test controls their price and position.
 */
package com.beltanex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltanex.R;
import com.beltanex.TestApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// browse, sort, detail, publish, location
@RunWith(RobolectricTestRunner.class)
public class JobsBoardTest {

    /**
     * Spinner labels in the order of positions 0, 1 and 2: time, distance, price.
     */
    private static final String[] SORTS = {"按时间", "按距离", "按价钱"};

    /**
     * Tab 0 is shown after login, so the current activity is the list.
     */
    private ListJobsActivity openList(String viewer) throws Exception {
        TestApp.register(viewer, "13900000000");
        MainActivity main = TestApp.login(viewer, "secret1").get();
        return (ListJobsActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    /** Position in the shown list of the job with this content, or -1. */
    private static int indexOf(ListJobsActivity list, String content) {
        ListAdapter adapter = list.getListAdapter();
        // The adapter is null until the first load, which then counts as not found.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (content.equals(((Map<?, ?>) adapter.getItem(i)).get("task_title"))) {
                return i;
            }
        }
        return -1;
    }

    private static Map<?, ?> shown(ListJobsActivity list, String content) {
        return (Map<?, ?>) list.getListAdapter().getItem(indexOf(list, content));
    }

    @Test
    public void aUserPublishesAJobFromWhereTheyAre() throws Exception {
        String name = TestApp.newName("pub");
        TestApp.register(name, "13900000001");
        // The fix reaches the application's listener, and the published job takes its coordinates
        // from there.
        TestApp.moveTo(31.5, 121.25);
        MainActivity main = TestApp.login(name, "secret1").get();
        main.getTabHost().setCurrentTab(1);
        final AddJobActivity add = (AddJobActivity) main.getLocalActivityManager().getCurrentActivity();

        add.findViewById(R.id.publish_button).performClick();
        assertEquals("请输入订单内容", ShadowToast.getTextOfLatestToast());

        String content = "取快递 " + name;
        TestApp.type(add, R.id.job_content, content);
        ((SeekBar) add.findViewById(R.id.job_price_range)).setProgress(25);
        assertEquals("25", ((TextView) add.findViewById(R.id.job_price)).getText().toString());
        add.findViewById(R.id.publish_button).performClick();
        TestApp.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        TestApp.startNext(add, MainActivity.class);

        // Fetched without user_id; the job is picked out by its content, which carries the unique
        // name.
        JSONArray jobs = new JSONArray(TestApp.post("getJobs"));
        JSONObject job = null;
        for (int i = 0; i < jobs.length(); i++) {
            if (content.equals(jobs.getJSONObject(i).getString("content"))) {
                job = jobs.getJSONObject(i);
            }
        }
        assertEquals("25", job.getString("price"));
        assertEquals(name, job.getString("username"));
        assertEquals(31.5, job.getDouble("latitude"), 1e-9);
        assertEquals(121.25, job.getDouble("longitude"), 1e-9);
    }

    @Test
    public void theListShowsEachJobsDistanceRefreshesAndSorts() throws Exception {
        String near = TestApp.newName("near");
        String far = TestApp.newName("far");
        int nearId = TestApp.register(near, "13900000002");
        int farId = TestApp.register(far, "13900000003");
        // The near job is 0.0045 degrees of latitude from the viewer at 30.0, 120.0, about 501 m.
        // The far job is 0.05 degrees away, about 5566 m, shown as 6km. Near costs 30, far 10.
        TestApp.post("addJob", "user_id", String.valueOf(nearId), "job_content", near + "的任务",
                "job_price", "30", "latitude", "30.0045", "longitude", "120.0");
        TestApp.post("addJob", "user_id", String.valueOf(farId), "job_content", far + "的任务",
                "job_price", "10", "latitude", "30.05", "longitude", "120.0");
        TestApp.moveTo(30.0, 120.0);
        final ListJobsActivity list = openList(TestApp.newName("viewer"));
        // Waiting for the far job ensures a load has reached the list before its rows are read.
        TestApp.waitFor(() -> indexOf(list, far + "的任务") >= 0);

        Map<?, ?> nearJob = shown(list, near + "的任务");
        assertEquals("30", nearJob.get("price_text"));
        assertEquals(near, nearJob.get("username"));
        assertEquals("刚刚发布", nearJob.get("time_text"));
        assertEquals("501m", nearJob.get("distance_text"));
        assertEquals("6km", shown(list, far + "的任务").get("distance_text"));

        // A job added after the first load shows up only after the refresh button fetches again.
        TestApp.post("addJob", "user_id", String.valueOf(farId), "job_content", far + "的新任务",
                "job_price", "20", "latitude", "30.0", "longitude", "120.0");
        list.findViewById(R.id.refresh_button).performClick();
        TestApp.waitFor(() -> indexOf(list, far + "的新任务") >= 0);

        Spinner sort = (Spinner) list.findViewById(R.id.list_sort);
        assertEquals(SORTS[0], sort.getSelectedItem());
        // By distance the near job, 501 m, comes before the far one, 6 km; by price the far job,
        // 10, comes before the near one, 30, so both sorts are ascending.
        sort.setSelection(1);
        TestApp.waitFor(() -> indexOf(list, near + "的任务") < indexOf(list, far + "的任务"));
        assertEquals(SORTS[1], sort.getSelectedItem());
        sort.setSelection(2);
        TestApp.waitFor(() -> indexOf(list, far + "的任务") < indexOf(list, near + "的任务"));

        // with the network down a refresh shows the toast and an empty list
        TestApp.network(false);
        try {
            list.findViewById(R.id.refresh_button).performClick();
            TestApp.waitFor(() -> "网速不给力啊，请刷新再试".equals(ShadowToast.getTextOfLatestToast()));
            TestApp.waitFor(() -> list.getListAdapter().isEmpty());
        } finally {
            TestApp.network(true);
        }
    }

    @Test
    public void tappingAJobShowsItsDetailAndCallsThePublisher() throws Exception {
        String name = TestApp.newName("call");
        int userId = TestApp.register(name, "13900000004");
        TestApp.post("addJob", "user_id", String.valueOf(userId), "job_content", name + "买早餐",
                "job_price", "8", "latitude", "30.0", "longitude", "120.0");
        final ListJobsActivity list = openList(TestApp.newName("viewer"));
        TestApp.waitFor(() -> indexOf(list, name + "买早餐") >= 0);

        int position = indexOf(list, name + "买早餐");
        // The view is null and the id equals the position; the list's item click starts the detail
        // screen with the job in its extras.
        list.getListView().performItemClick(null, position, position);
        JobDetailActivity detail = TestApp.startNext(list, JobDetailActivity.class).get();
        assertEquals(name + "买早餐", ((TextView) detail.findViewById(R.id.job_content)).getText().toString());
        assertEquals("8", ((TextView) detail.findViewById(R.id.job_price)).getText().toString());
        assertEquals(name, ((TextView) detail.findViewById(R.id.user_name)).getText().toString());

        detail.findViewById(R.id.call_button).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is the one the publisher registered with, so it travels from registration
        // through the list into the detail extras.
        assertEquals("tel:13900000004", dial.getDataString());
        detail.findViewById(R.id.back_button).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void distancesAndTimesAreWrittenAsTheListShowsThem() {
        ListJobsActivity list = new ListJobsActivity();
        // The changing second and fourth arguments are the latitudes. The last argument asks for
        // text, giving metres below a kilometre and whole kilometres above, e.g. one degree of
        // latitude is 111319 m and shows as "111km".
        assertEquals("0m", list.distanceByLnglat(120.0, 30.0, 120.0, 30.0, true));
        assertEquals("501m", list.distanceByLnglat(120.0, 30.0, 120.0, 30.0045, true));
        assertEquals("111km", list.distanceByLnglat(120.0, 30.0, 120.0, 31.0, true));
        assertEquals("111319", list.distanceByLnglat(120.0, 30.0, 120.0, 31.0, false));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        long minute = 60000L;
        // Each gap sits past a unit boundary, e.g. 5 minutes plus 10 seconds, 3 hours plus 1
        // minute, 2 days plus 1 hour. The seconds lost by the format and the time before the call
        // therefore cannot drop a case to the lower count. 15 days shows as 2 weeks and 65 days as
        // 2 months.
        long[] ago = {0, 5 * minute + 10000, 3 * 60 * minute + minute, 2 * 1440 * minute + 60 * minute,
            15 * 1440 * minute, 65 * 1440 * minute};
        String[] shown = {"刚刚发布", "5分钟前", "3小时前", "2天前", "2星期前", "2个月前"};
        for (int i = 0; i < ago.length; i++) {
            assertEquals(shown[i], list.computeTimeInterval(sdf.format(new Date(now - ago[i]))));
        }
    }
}
