/*
 * Dialog preference that edits an integer through a seek bar whose progress is an offset from a
 * minimum. toOffset maps a value onto the bar and toValue maps it back, with the bounds read from
 * XML attributes or defaulting to 65 and 90. The stored int is read when the dialog view is built
 * and written only when the dialog closes with OK.
 */
package com.vallavio.shake;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	static final String ATTR_NS_SEEKBAR = null;
	static final String ATTR_MIN = "seekbarpref_min";
	static final int DEFAULT_MIN = 65;
	static final String ATTR_MAX = "seekbarpref_max";
	static final int DEFAULT_MAX = 90;
	protected static final int DEFAULT = 75;

	private SeekBar mBar;
	private TextView mText;

	private int mMax = DEFAULT_MAX;
	private int mMin = DEFAULT_MIN;
	private Context mCtx;

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mCtx = context;

		// A missing attribute set or attribute falls back to the default; a non-numeric value
		// throws NumberFormatException.
		String attr = attrs != null ? attrs.getAttributeValue(ATTR_NS_SEEKBAR, ATTR_MIN) : null;
		mMin = (attr != null ? Integer.parseInt(attr) : DEFAULT_MIN);

		attr = attrs != null ? attrs.getAttributeValue(ATTR_NS_SEEKBAR, ATTR_MAX) : null;
		mMax = (attr != null ? Integer.parseInt(attr) : DEFAULT_MAX);

		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	public SeekBarPreference(Context context) {
		this(context, null);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// mText is created in onCreateDialogView before this listener is attached, so it exists
		// whenever progress changes.
		mText.setText(toValue(progress) + "");
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onCreateDialogView()
	 */
	@Override
	protected View onCreateDialogView() {
		LinearLayout wrap = new LinearLayout(mCtx);
		wrap.setPadding(5, 5, 5, 5);
		wrap.setOrientation(LinearLayout.VERTICAL);

		int cur_val = getValue();

		mText = new TextView(mCtx);
		mText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		mText.setTextSize(20f);
		mText.setPadding(0, 3, 3, 5);
		mText.setTypeface(Typeface.DEFAULT_BOLD);
		mText.setText(cur_val + "");

		mBar = new SeekBar(mCtx);
		// With the defaults the bar spans 0 to 25, and a stored 75 sets progress 10.
		mBar.setMax(toOffset(mMax));
		mBar.setProgress(toOffset(cur_val));
		mBar.setOnSeekBarChangeListener(this);

		wrap.addView(mBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		wrap.addView(mText);

		return wrap;
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Cancel leaves the stored value unchanged; OK saves minimum plus progress, e.g. 65 +
			// 10 = 75.
			setValue(toValue(mBar.getProgress()));
		}
	}

	protected int toValue(int ofs) {
		return mMin + ofs;
	}

	protected int toOffset(int val) {
		int ofs = val - mMin;

		// Clamps into 0 to mMax - mMin, e.g. 100 with the defaults gives 35, which is cut to 25.
		ofs = (ofs < 0 ? 0 : (ofs >= mMax - mMin ? mMax - mMin : ofs));

		return ofs;
	}

	protected int getValue() {
		// A missing key reads as 75, which is then clamped into mMin to mMax.
		int ret = getSharedPreferences().getInt(getKey(), DEFAULT);

		ret = (ret < mMin ? mMin : (ret >= mMax ? mMax : ret));

		return ret;
	}

	protected void setValue(int val) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), val);
		// commit writes synchronously before returning.
		editor.commit();
	}

}
