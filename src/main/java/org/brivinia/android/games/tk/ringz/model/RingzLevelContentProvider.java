/*
 * Exposes the game's level database to other components through Android's content provider
 * interface, handing each request to the Storage singleton. Inserts are routed by the string
 * stored under the "type" key of the ContentValues: level packs, raw level insert statements with
 * an optional preview blob, ball images, disk image sets and level pack deletions all arrive
 * through insert. Queries pick a Storage lookup by comparing the whole URI against the three fixed
 * URIs built from CONTENT_URI, and they pass the selection string along as a SQL condition. Insert
 * signals success by returning CONTENT_URI, and returns null on failure or an unknown type.
 */
package org.brivinia.android.games.tk.ringz.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class RingzLevelContentProvider extends ContentProvider {
	
	/**
	 * Key whose value picks the insert branch; it must hold one of the TYPE_ strings below or
	 * insert returns null.
	 */
	private static final String TYPE = "type";
	/**
	 * Keys insert reads from the ContentValues, each fetched as string, integer or byte array to
	 * match the branch that uses it.
	 */
	public static final String LEVEL_PACK_ID = "levelpack_id";
	public static final String LEVEL_PACK_NAME = "name";
	public static final String LEVEL_PACK_DESCRIPTION = "description";
	public static final String LEVEL_PACK_ICON = "icon";
	public static final String LEVEL_PACK_LEVELS = "levels";
	public static final String LEVEL_PACK_DIFICULTY = "dificulty";
	public static final String LEVEL_PATTERN_PREVIEW = "level_pattern";
	public static final String LEVEL_PACK_CONTENT_URI = "content_uri";
	public static final String DISK_ICON_RING_BG = "ring_bg";
	public static final String DISK_ICON_BG_IMG = "bg_img";
	public static final String DISK_ICON_BG_COLOR = "bg_color";
	public static final String DISK_ICON_INNER_RING_BG = "inner_ring";
	public static final String DISK_ICON_MIDDLE_RING_BG = "middle_ring";
	public static final String DISK_ICON_OUTER_RING_BG = "outer_ring";
	public static final String DISK_ICON_OUTER_RING_LOCKED_BG = "outer_ring_locked";
	public static final String DISK_ICON_SLIDER = "slider";
    public static final String DISK_ID = "ball_id";
	public static final String LEVEL_INSERT_STATEMENT = "level_insert";
	public static final String BALL_ID = "ball_id";
	public static final String BALL_ICON = "ball_icon";
	
	/**
	 * Accepted values under the type key; any other value falls through every branch and insert
	 * returns null.
	 */
	public static final String TYPE_LEVEL_PACK = "levelpack";
	public static final String TYPE_LEVEL = "level";
	public static final String TYPE_BALL = "ball";
	public static final String TYPE_DISK = "disk";
	public static final String TYPE_LEVEL_PACK_DELETE = "levelpack_delete";
	
	/**
	 * query compares against these with Uri.equals, so a URI with extra path segments or a query
	 * string matches none of them and query returns null.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://org.brivinia.android.games.ringz.levels");
	public static final Uri LEVEL_PACKS_URI = Uri.withAppendedPath(CONTENT_URI, "levelpacks");
	public static final Uri BALLS_URI = Uri.withAppendedPath(CONTENT_URI, "balls");
	public static final Uri DISK_URI = Uri.withAppendedPath(CONTENT_URI, "disks");
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "data/rings.level";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A missing type returns null at once; each branch test reads the same stored value again.
		if (values.getAsString(RingzLevelContentProvider.TYPE) != null){
			if (values.getAsString(RingzLevelContentProvider.TYPE).equals(RingzLevelContentProvider.TYPE_LEVEL_PACK)){
				// getAsInteger returns an Integer, and unboxing it into int throws
				// NullPointerException when the key is absent, so levelpack_id, dificulty and
				// levels must all be supplied.
				int levelPackId = values.getAsInteger(RingzLevelContentProvider.LEVEL_PACK_ID);
				int dificulty = values.getAsInteger(RingzLevelContentProvider.LEVEL_PACK_DIFICULTY);
				String name = values.getAsString(RingzLevelContentProvider.LEVEL_PACK_NAME);
				String contentUri = values.getAsString(RingzLevelContentProvider.LEVEL_PACK_CONTENT_URI);
				String description = values.getAsString(RingzLevelContentProvider.LEVEL_PACK_DESCRIPTION);
				int levels = values.getAsInteger(RingzLevelContentProvider.LEVEL_PACK_LEVELS);
				
				// Storage rejects ids of zero or below and a null name, which leaves success false
				// and makes insert fall through to null.
				boolean success = Storage.getInstance(this.getContext()).insertLevelPack(levelPackId, dificulty, name, description, levels, contentUri);
				if (success){
					return RingzLevelContentProvider.CONTENT_URI;
				}
			}else if (values.getAsString(RingzLevelContentProvider.TYPE).equals(RingzLevelContentProvider.TYPE_LEVEL)){
				// The statement is full SQL run exactly as given; when a preview is present
				// Storage binds it as the statement's only argument, so a statement with one ?
				// needs the preview and one without must not get it.
				String statement = values.getAsString(RingzLevelContentProvider.LEVEL_INSERT_STATEMENT);
				byte[] preview = values.getAsByteArray(RingzLevelContentProvider.LEVEL_PATTERN_PREVIEW);
				if (statement != null){
					boolean success = Storage.getInstance(this.getContext()).insertLevel(statement, preview);
					if (success) return RingzLevelContentProvider.CONTENT_URI;
				}
			}else if (values.getAsString(RingzLevelContentProvider.TYPE).equals(RingzLevelContentProvider.TYPE_BALL)){
				int id = values.getAsInteger(RingzLevelContentProvider.BALL_ID);
				byte[] ball = values.getAsByteArray(RingzLevelContentProvider.BALL_ICON);
				// Ball id zero is accepted here, while disk ids below must be positive.
				if (id>=0 && ball != null){
					boolean success = Storage.getInstance(this.getContext()).insertBall(id, ball);
					if (success) return RingzLevelContentProvider.CONTENT_URI;
				}
			}else if (values.getAsString(RingzLevelContentProvider.TYPE).equals(RingzLevelContentProvider.TYPE_DISK)){
				int id = values.getAsInteger(RingzLevelContentProvider.DISK_ID);
				byte[] ringBg = values.getAsByteArray(RingzLevelContentProvider.DISK_ICON_RING_BG);
				byte[] bgImg = values.getAsByteArray(RingzLevelContentProvider.DISK_ICON_BG_IMG);
				byte[] innerRingBg = values.getAsByteArray(RingzLevelContentProvider.DISK_ICON_INNER_RING_BG);
				byte[] middleRingBg = values.getAsByteArray(RingzLevelContentProvider.DISK_ICON_MIDDLE_RING_BG);
				byte[] outerRingBg = values.getAsByteArray(RingzLevelContentProvider.DISK_ICON_OUTER_RING_BG);
				byte[] outerLockedRingBg = values.getAsByteArray(RingzLevelContentProvider.DISK_ICON_OUTER_RING_LOCKED_BG);
				byte[] slider = values.getAsByteArray(RingzLevelContentProvider.DISK_ICON_SLIDER);
				// The colour is unboxed like the ids, so a missing bg_color throws before the id
				// check runs.
				int color = values.getAsInteger(RingzLevelContentProvider.DISK_ICON_BG_COLOR);
				
				// Storage also requires every one of the seven image blobs to be non-null;
				// otherwise nothing is written and null is returned.
				if (id>0 && Storage.getInstance(this.getContext()).insertDisk(id, ringBg, bgImg, color, innerRingBg, middleRingBg, outerRingBg, outerLockedRingBg, slider)){
					return RingzLevelContentProvider.CONTENT_URI;
				}
			}else if (values.getAsString(RingzLevelContentProvider.TYPE).equals(RingzLevelContentProvider.TYPE_LEVEL_PACK_DELETE)){
				// Returns CONTENT_URI whatever happens in Storage, because deleteLevelPack returns
				// nothing and catches its own errors.
				int levelPackId = values.getAsInteger(RingzLevelContentProvider.LEVEL_PACK_ID);
				Storage.getInstance(this.getContext()).deleteLevelPack(levelPackId);
				return RingzLevelContentProvider.CONTENT_URI;
			}						 
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Level pack and disk lookups need a selection because Storage appends it straight after a
		// where clause; the ball lookup accepts null and then lists every ball.
		if (uri.equals(LEVEL_PACKS_URI) && selection != null){
			return Storage.getInstance(getContext()).getLevelPack(selection);
		}else if (uri.equals(BALLS_URI)){
			return Storage.getInstance(getContext()).getBall(selection);
		}else if (uri.equals(DISK_URI) && selection != null){
			return Storage.getInstance(getContext()).getDisk(selection);
		}else{
			return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}	

}
