/*
 * Feeds a list with level packs, where some entries act as section headers and the rest as
 * selectable packs. getItemViewType and getView both branch on LevelPack.isHeader. Each row layout
 * keeps its child views in a holder stored as the view's tag, so recycled rows skip the lookups.
 * Tapping a pack row's button opens LevelActivity for that pack.
 */
package org.brivinia.android.games.tk.ringz.model;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import org.brivinia.android.games.tk.ringz.LevelActivity;
import org.brivinia.android.games.tk.ringz.LevelPackActivity;
import org.brivinia.android.games.tk.ringz.R;

public class LevelPackAdapter extends BaseAdapter {

	public final static int TYPE_HEADER = 0;
	public final static int TYPE_ITEM = 1;

	public LayoutInflater mInflater;
	/**
	 * Backs every position lookup; getCount, getItem, getItemId and getView all index it, so its
	 * size defines the list.
	 */
	public Vector<LevelPack> items;

	private Activity ctx;

	public LevelPackAdapter(Activity context) {
		mInflater = LayoutInflater.from(context);
		items = new Vector<LevelPack>();
		ctx = context;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with the branch in getView, since the list hands back only a recycled view of
		// the same type and getView casts its tag to the matching holder.
		if (items.elementAt(position).isHeader()) {
			return TYPE_HEADER;
		}
		return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// The list reads this once, when the adapter is set, so both types are always counted.
		return 2;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public LevelPack getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the pack's own id, so ids follow the packs rather than their positions.
		return items.elementAt(position).getId();
	}

	/**
	 * Empties and refills the existing Vector instead of replacing it, copying the element
	 * references from packs; later changes to packs itself do not reach items.
	 */
	public void setPacks(Vector<LevelPack> packs) {
		items.removeAllElements();
		items.addAll(packs);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (items.elementAt(position).isHeader()) {
			final LevelPack lp = items.elementAt(position);
			ViewHolderHeader holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.level_pack_list_header, null);
				holder = new ViewHolderHeader();
				holder.shadow = (ImageView) convertView.findViewById(R.id.level_pack_list_header_shadow);
				holder.label = (TextView) convertView.findViewById(R.id.level_pack_list_header_label);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderHeader) convertView.getTag();
			}
			holder.label.setText(lp.getName());
			// Visibility is set both ways because a recycled header may still carry the previous
			// header's state.
			if (lp.isHeaderShadow()) {
				holder.shadow.setVisibility(View.VISIBLE);
			} else {
				holder.shadow.setVisibility(View.GONE);
			}

		} else {
			final LevelPack lp = items.elementAt(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.level_pack_list_item, null);
				holder = new ViewHolder();
				holder.difficulty = (ImageView) convertView.findViewById(R.id.level_pack_list_item_difficulty);
				holder.label = (TextView) convertView.findViewById(R.id.level_pack_list_item_label);
				holder.description = (TextView) convertView.findViewById(R.id.level_pack_list_item_description);
				holder.go = (Button) convertView.findViewById(R.id.level_pack_list_item_go);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.label.setText(lp.getName());
			holder.description.setText(lp.getDescription());
			// {0} in levels_amount is replaced with the pack's level count.
			holder.go.setText(ctx.getString(R.string.levels_amount).replace("{0}", "" + lp.getLevels()));
			// The listener is rebound on each bind so a recycled row launches the pack now shown.
			// LevelActivity gets the pack id as "levelpack", and its result returns to ctx with
			// LevelPackActivity's request code.
			holder.go.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent i = new Intent();
					i.putExtra("levelpack", lp.getId());
					i.setClass(ctx, LevelActivity.class);
					ctx.startActivityForResult(i, LevelPackActivity.RESULT_LEVEL_ACTIVITY);
				}
			});

			// Difficulty 1, 2 and 3 map to the easy, medium and hard images; for any other value
			// no image is set here.
			if (lp.getDifficulty() == 1) {
				holder.difficulty.setImageResource(R.drawable.level_easy);
			} else if (lp.getDifficulty() == 2) {
				holder.difficulty.setImageResource(R.drawable.level_medium);
			} else if (lp.getDifficulty() == 3) {
				holder.difficulty.setImageResource(R.drawable.level_hard);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView difficulty;
		TextView label;
		TextView description;
		Button go;
	}

	static class ViewHolderHeader {
		TextView label;
		ImageView shadow;
	}

	static class ViewHolderDownload {
		Button button;
	}
}
