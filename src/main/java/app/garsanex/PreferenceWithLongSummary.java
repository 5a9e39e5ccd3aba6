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

	public PreferenceWithLongSummary(Context context) {
		super(context);
	}

	public PreferenceWithLongSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreferenceWithLongSummary(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		if (summary != null) {
			summary.setSingleLine(false);
			summary.setMaxLines(100);
		}
	}
}
