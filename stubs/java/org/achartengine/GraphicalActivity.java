/*
 * Stand-in for AChartEngine's chart activity (see stubs/README.md): shows the chart that a
 * ChartFactory intent carries.
 */
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;

import org.achartengine.renderer.DefaultRenderer;

public class GraphicalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(ChartFactory.TITLE));
		setContentView(new GraphicalView(this, getIntent().getStringExtra(ChartFactory.TYPE), getIntent().getSerializableExtra(ChartFactory.DATA),
				(DefaultRenderer) getIntent().getSerializableExtra(ChartFactory.RENDERER)));
	}
}
