/*
 * Shows a list of levels in one row layout, drawing each from the level's unlock flag, best score
 * and pattern preview. The Play button hands the chosen level back to the activity that started
 * this one. It stores the level and pack ids on the activity's own intent, sets that intent as an
 * OK result and finishes.
 */
package org.brivinia.android.games.tk.ringz.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import org.brivinia.android.games.tk.ringz.R;

public class LevelsAdapter extends BaseAdapter {

	public LayoutInflater mInflater;
	public Vector<Level> items;

	private Activity ctx;

	public LevelsAdapter(Activity context) {
		mInflater = LayoutInflater.from(context);
		items = new Vector<Level>();
		ctx = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Level getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return items.elementAt(position).getId();
	}

	/**
	 * Empties and refills the existing Vector, copying the element references from levels.
	 */
	public void setLevels(Vector<Level> levels) {
		items.removeAllElements();
		items.addAll(levels);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Level l = items.elementAt(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.levels_list_item, null);
			holder = new ViewHolder();
			holder.locked = (ImageView) convertView.findViewById(R.id.levels_list_item_locked);
			holder.levelLabel = (TextView) convertView.findViewById(R.id.levels_list_item_level_label);
			holder.pattern = (ImageView) convertView.findViewById(R.id.levels_list_item_pattern);
			holder.play = (Button) convertView.findViewById(R.id.levels_list_item_play);
			holder.divider = (ImageView) convertView.findViewById(R.id.levels_list_item_label_divider);
			holder.bestLabel = (TextView) convertView.findViewById(R.id.levels_list_item_best_label);
			holder.bestValue = (TextView) convertView.findViewById(R.id.levels_list_item_best_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every visibility and enabled state is set in both branches, so a recycled row never
		// keeps the previous level's look.
		if (l.isUnlocked()) {
			holder.locked.setImageResource(R.drawable.level_unlocked);
			holder.bestLabel.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
			holder.bestValue.setVisibility(View.VISIBLE);
			// The preview shows in both states whenever the level has one.
			if (l.getPatternPreview() != null) {
				holder.pattern.setVisibility(View.VISIBLE);
				holder.pattern.setImageDrawable(l.getPatternPreview());
			} else {
				holder.pattern.setVisibility(View.INVISIBLE);
			}
			// A best score of zero or less counts as none yet; otherwise it is shown through
			// move_count with {0} replaced.
			if (l.getBestScore() > 0) {
				holder.bestValue.setText(ctx.getString(R.string.move_count).replace("{0}", "" + l.getBestScore()));
			} else {
				holder.bestValue.setText(ctx.getString(R.string.no_highscore_yet));
			}
			holder.play.setEnabled(true);
		} else {
			holder.locked.setImageResource(R.drawable.level_locked);
			holder.bestLabel.setVisibility(View.INVISIBLE);
			holder.divider.setVisibility(View.INVISIBLE);
			holder.bestValue.setVisibility(View.INVISIBLE);
			if (l.getPatternPreview() != null) {
				holder.pattern.setVisibility(View.VISIBLE);
				holder.pattern.setImageDrawable(l.getPatternPreview());
			} else {
				holder.pattern.setVisibility(View.INVISIBLE);
			}
			// The listener below is still attached, but a disabled button takes no taps.
			holder.play.setEnabled(false);
		}

		holder.play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reuses the activity's launching intent as the result, so any extras it already
				// carried go back along with levelid and levelpackid.
				ctx.getIntent().putExtra("levelid", l.getId());
				ctx.getIntent().putExtra("levelpackid", l.getLevelPackId());
				ctx.setResult(Activity.RESULT_OK, ctx.getIntent());
				ctx.finish();
			}
		});
		// {0} in level_count is the level id, not the row position.
		holder.levelLabel.setText(ctx.getString(R.string.level_count).replace("{0}", "" + l.getId()));

		return convertView;
	}

	static class ViewHolder {
		ImageView locked;
		TextView levelLabel;
		ImageView pattern;
		Button play;
		ImageView divider;
		TextView bestLabel;
		TextView bestValue;
	}
}
