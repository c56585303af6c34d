/*
 * Builds the main screen as four tabs, each running its own activity inside the TabHost; the order
 * of the addTab calls fixes the tab indexes 0 to 3 that callers switch between.
 */
package com.beltanex.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.beltanex.R;

// 主界面：四个标签页
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "list_jobs", R.string.list_jobs_title, ListJobsActivity.class);
		addTab(tabHost, "add_job", R.string.add_job_title, AddJobActivity.class);
		addTab(tabHost, "personal_info", R.string.personal_info_title, PersonalInfoActivity.class);
		addTab(tabHost, "feedback", R.string.feedback_title, FeedbackActivity.class);
	}

	/**
	 * The tag names the tab, the indicator is the string resource's text, and the Intent is the
	 * activity the host runs as that tab's content.
	 */
	private void addTab(TabHost tabHost, String tag, int titleId, Class<?> activityClass) {
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(titleId))
				.setContent(new Intent(this, activityClass)));
	}
}
