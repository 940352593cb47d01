/*
 * Stand-in for AChartEngine's chart view (see stubs/README.md). It does not plot: it keeps the
 * chart's type, data and renderer, and shows the renderer's background colour and chart title.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.renderer.DefaultRenderer;

import java.io.Serializable;

public class GraphicalView extends View {
	private final String type;
	private final Serializable data;
	private final DefaultRenderer renderer;

	public GraphicalView(Context context, String type, Serializable data, DefaultRenderer renderer) {
		super(context);
		this.type = type;
		this.data = data;
		this.renderer = renderer;
	}

	public String getType() {
		return type;
	}

	public Serializable getData() {
		return data;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer.isApplyBackgroundColor())
			canvas.drawColor(renderer.getBackgroundColor());
		Paint paint = new Paint();
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getChartTitleTextSize());
		canvas.drawText(renderer.getChartTitle() == null ? "" : renderer.getChartTitle(), 10, 10 + renderer.getChartTitleTextSize(), paint);
	}
}
