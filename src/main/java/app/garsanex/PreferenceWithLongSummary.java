/*
 * Turns the bound summary TextView into multi-line text of up to 100 lines each time the row is
 * bound.
 */
package app.garsanex;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Preference whose summary is not cut to one or two lines.
 */
public class PreferenceWithLongSummary extends Preference {

	public PreferenceWithLongSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		// Layouts without an android.R.id.summary view keep the base class binding.
		if (summary != null) {
			summary.setSingleLine(false);
			summary.setMaxLines(100);
		}
	}
}
