/*
 * Logs in and switches through the four tabs, checking that each index hosts the expected
 * activity, then checks that destroying the main screen stops the tabs' worker threads.
 */
package com.beltanex;

import static org.junit.Assert.assertEquals;

import com.beltanex.activity.AddJobActivity;
import com.beltanex.activity.FeedbackActivity;
import com.beltanex.activity.ListJobsActivity;
import com.beltanex.activity.MainActivity;
import com.beltanex.activity.PersonalInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// the main screen's tabs
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void eachTabStartsItsActivity() throws Exception {
        String name = TestApp.newName("tabs");
        TestApp.register(name, "13800000003");
        // Baseline of live worker threads taken before login, so threads that were already running
        // don't count.
        long workers = TestApp.workerThreads();
        ActivityController<MainActivity> screen = TestApp.login(name, "secret1");
        MainActivity main = screen.get();
        Class<?>[] tabs = {ListJobsActivity.class, AddJobActivity.class,
            PersonalInfoActivity.class, FeedbackActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            main.getTabHost().setCurrentTab(i);
            assertEquals(tabs[i], main.getLocalActivityManager().getCurrentActivity().getClass());
        }
        // closing the main screen ends the worker threads of its tabs
        screen.destroy();
        // Compared with <= rather than ==, since threads alive at the baseline may also end
        // meanwhile.
        TestApp.waitFor(() -> TestApp.workerThreads() <= workers);
    }
}
