/*
 * Builds its list at creation from the activities declared in its own package. An activity becomes
 * a row when its simple class name starts with Radio and a string named "<name>_activity_title"
 * exists. A tap starts that activity by its full class name. screens and titles are filled in the
 * same order, so a row's position indexes both.
 */
package com.fenvanix.texasusa;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The parent screen named by R.array.activity_000_classes: lists the radio screens in the
 * manifest by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {
	private final List<String> screens = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		List<String> titles = new ArrayList<String>();
		try {
			ActivityInfo[] activities = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities) {
				// Takes the simple class name; for example, "a.b.RadioOne" gives "RadioOne".
				String name = info.name.substring(info.name.lastIndexOf('.') + 1);
				// getIdentifier returns 0 when no such string exists, and that leaves the activity
				// out of the list.
				int title = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
				if (name.startsWith("Radio") && title != 0) {
					screens.add(info.name);
					titles.add(getString(title));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On failure, the list stays empty.
			e.printStackTrace();
		}
		ListView list = (ListView) findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The activity is started by class name within this package, so only the
				// activities collected above can be opened.
				startActivity(new Intent().setClassName(MainActivity.this, screens.get(position)));
			}
		});
	}
}
