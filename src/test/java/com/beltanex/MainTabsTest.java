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

// job 3: the main screen's tabs
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void eachTabStartsItsActivity() throws Exception {
        String name = TestApp.newName("tabs");
        TestApp.register(name, "13800000003");
        MainActivity main = TestApp.login(name, "secret1").get();
        Class<?>[] tabs = {ListJobsActivity.class, AddJobActivity.class,
            PersonalInfoActivity.class, FeedbackActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            main.getTabHost().setCurrentTab(i);
            assertEquals(tabs[i], main.getLocalActivityManager().getCurrentActivity().getClass());
        }
    }
}
