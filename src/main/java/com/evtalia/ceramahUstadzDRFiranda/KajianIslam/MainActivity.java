/*
 * Builds a plain ListView in code, with no layout file, from the resolved titles and starts the
 * screen at the tapped position.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the player screens by title and opens the one tapped. The screens' Up
 * returns here (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * SCREENS and TITLES are parallel: row i shows TITLES[i] and opens SCREENS[i], so both arrays
	 * must keep the same length and order.
	 */
	private static final Class<?>[] SCREENS = {Audio628891.class, Audio628897.class,
		Audio628914.class, Audio628925.class, Audio628927.class};
	private static final int[] TITLES = {R.string.Audio628891_activity_title,
		R.string.Audio628897_activity_title, R.string.Audio628914_activity_title,
		R.string.Audio628925_activity_title, R.string.Audio628927_activity_title};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The titles are resolved here because ArrayAdapter shows strings, not resource ids.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position is the row index, which equals the array index because the adapter was built
		// from TITLES in order.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
