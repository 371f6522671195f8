/*
 * Single shared access point to the game's SQLite database, built on the first getInstance call,
 * which runs DataBaseHelper's createDataBase and then openDataBase. Readers build Level and
 * LevelPack objects from the levelpack, levels, disk, balls and lastlevel tables, decoding stored
 * image blobs into Drawables; writers insert packs, levels, balls and disk image sets and update
 * scores, unlock flags and the last-played record. Most methods catch and print their own
 * exceptions, so failures show up as null, empty results, false or skipped writes rather than
 * thrown errors. fillLevel loads a Level's rings, moves and background images and records it as
 * the last level played.
 */
package org.brivinia.android.games.tk.ringz.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class Storage {

	/**
	 * Once built it is kept for the life of the process; only the Context passed on the first
	 * getInstance call is stored.
	 */
	private static Storage _instance;
	/**
	 * Stays null if openDataBase throws; later queries then throw NullPointerException, which
	 * methods with a catch block turn into their empty result.
	 */
	private SQLiteDatabase db;
	private DataBaseHelper myDbHelper;
	private Context ctx;
	private boolean hasPayedInstalled = false;
	private Random r = new Random(System.currentTimeMillis());
	
	private Storage(Context context){
		for (int i = 0; i < 20; i++){
			r.nextInt();
		}
		r.nextInt();
		ctx = context;
		myDbHelper = new DataBaseHelper(ctx);
		
        // An IOException from createDataBase is only printed, and opening is still attempted
        // afterwards.
        try {
	 
        	myDbHelper.createDataBase();
	 
	 	} catch (IOException ioe) {
	 		ioe.printStackTrace();
	 	}
	 
        try {
 
	        	db = myDbHelper.openDataBase();
	 	
	        }catch(Exception sqle){
	        
	        	sqle.printStackTrace();
	        
	        }
	    
	        this.checkPayedPacksInstalled();
	}
	
	private void checkPayedPacksInstalled(){
		hasPayedInstalled = true;
	}
	
	public static Storage getInstance(Context context){ 
		// Every later call returns the same object and ignores its context argument.
		if (_instance == null){
			_instance = new Storage(context);
		}
		return _instance;
	}
	
	public void unlockNextLevel(Level l){
		try{
			// The best score is replaced when none is recorded yet (zero or below) or the new move
			// count is lower; e.g. best 12 with moveCount 9 stores 9, while best 7 with moveCount
			// 9 keeps 7.
			if (l.getBestScore()<=0 || l.getBestScore()>l.getMoveCount()){
				db.execSQL("update levels set bestscore='"+l.getMoveCount()+"' where level_id='"+l.getId()+"' AND levelpack_id='"+l.getLevelPackId()+"'");
			}
			// Unlocks the level whose id is one above this one in the same pack; for a pack's last
			// level no row matches and nothing changes.
			db.execSQL("update levels set unlocked='1' where level_id='"+(l.getId()+1)+"' AND levelpack_id='"+l.getLevelPackId()+"'");
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public Level getLastLevelPlayed(){
		Cursor c = null;
		Level toReturn = null;
		try{
			// Only the first row of lastlevel is used, and an empty table returns null.
			c = db.rawQuery("select levelpack_id, level_id, levelpack_name from lastlevel", null);
			if (c.moveToFirst()){
				// The level is built unlocked with only id and pack fields set; rings and moves
				// are left for fillLevel.
				toReturn = new Level(c.getInt(1), true);
				toReturn.setLevelPackId(c.getInt(0));
				toReturn.setLevelPackName(c.getString(2));
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (c != null){
				try{
					c.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return toReturn;
	}
	
	public Vector<Level> getLevels(int levelPack){
		// The pack is read first for its name; if it is missing lp is null, the first lp.getName
		// call throws, and the catch leaves an empty vector.
		LevelPack lp = this.getLevelPack(levelPack);
		Vector<Level> toReturn = new Vector<Level>();
		Cursor c = null;
		try{
			c = db.rawQuery("select level_id, unlocked, bestscore, pattern_preview  from levels where levelpack_id="+levelPack+" order by level_id asc", null);
			if (c.moveToFirst()){
				do{
					// unlocked is stored as an integer, and any positive value counts as unlocked.
					Level l = new Level(c.getInt(0), c.getInt(1)>0);
					l.setBestScore(c.getInt(2));
					l.setLevelPackId(levelPack);
					l.setLevelPackName(lp.getName());
					Drawable pattern = null;
					// A null or undecodable preview blob throws inside this block and leaves the
					// preview null instead of dropping the level.
					try{
						ByteArrayInputStream bis = new ByteArrayInputStream(c.getBlob(3));
						pattern = Drawable.createFromStream(bis, "patternIcon");
						bis.close();
					}catch (Exception e){
						
					}
					l.setPatternPreview(pattern);
					toReturn.add(l);
				}while(c.moveToNext());
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (c!=null){
				try{
					c.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return toReturn;
	}
	
	public void FillLevelPackAveragePerformance(LevelPack lp){
		Cursor c = null;
		int moves = 0;
		int best = 0;
		int count = 0;
		try{
			// Sums each level's best score and move count across the pack to produce per-pack
			// averages.
			c = db.rawQuery("select bestscore, moves from levels where levelpack_id="+lp.getId(), null);
			if (c.moveToFirst()){
				do{
					best += c.getInt(0);
					// moves is a comma-separated list, so the count is its number of pieces; e.g.
					// "3,1,4" gives 3. A null moves value throws and ends the loop, keeping the
					// sums from earlier rows.
					moves += c.getString(1).split(",").length;
					count++;
				}while (c.moveToNext());
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (c!=null){
				try{
					c.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		// Integer division truncates; e.g. best scores 5, 6 and 8 give 19 / 3 = 6. With no rows
		// the pack's averages are left untouched.
		if (count > 0){
			lp.setAvgBest(best / count);
			lp.setAvgMoves(moves / count);
		}
	}
	
	/**
	 * These three return open cursors the caller must close, and their exceptions reach the
	 * caller; the condition is appended verbatim after where.
	 */
	public Cursor getLevelPack(String where){
		return db.rawQuery("select levelpack_id, name, icon, difficulty from levelpack where "+where, null);
	}
	
	public Cursor getBall(String where){
		where = where != null ? "where "+where : "";
		return db.rawQuery("select ball_id from balls "+where, null);
	}
	
	public Cursor getDisk(String where){
		return db.rawQuery("select disk_id from disk where "+where, null);
	}
	
	public LevelPack getLevelPack(int levelPackId){
		LevelPack toReturn = null;
		Cursor c = null;
		try{
			// Returns null when no row matches or the query fails; difficulty (column 4) goes to
			// the constructor with id and name.
			c = db.rawQuery("select levelpack_id, name, description, levels, difficulty, content_uri from levelpack where levelpack_id="+levelPackId, null);
			if (c.moveToFirst()){
				toReturn = new LevelPack(c.getInt(0), c.getString(1), c.getInt(4));
				toReturn.setDescription(c.getString(2));
				toReturn.setLevels(c.getInt(3));
				toReturn.setContentUri(c.getString(5));
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (c!=null){
				try{
					c.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return toReturn;
	}
	
	public Vector<LevelPack> getLevelPacks(boolean downloadedOnes){
		Vector<LevelPack> toReturn = new Vector<LevelPack>();
		Cursor c = null;
		try{
			c = db.rawQuery("select levelpack_id, name, description, levels, difficulty, content_uri from levelpack order by levelpack_id asc", null);
			if (c.moveToFirst()){
				do{
					LevelPack lp = new LevelPack(c.getInt(0), c.getString(1), c.getInt(4));
					lp.setDescription(c.getString(2));
					lp.setLevels(c.getInt(3));
					lp.setContentUri(c.getString(5));
					// Downloaded mode keeps packs whose content URI is longer than five
					// characters; built-in mode keeps packs whose URI is null or shorter than
					// three. A URI of three to five characters appears in neither list.
					if (downloadedOnes){
						if (!verifyStillInstalled(lp) || lp.getContentUri()==null || lp.getContentUri().length()<=5){
							if (lp.getContentUri() != null && lp.getContentUri().length()>5){
								deleteLevelPack(lp);
							}
							// Inside a do-while, continue jumps to the moveToNext condition, so
							// the loop still advances.
							continue;
						}else{
							toReturn.add(lp);
						}	
					}else{	
						if (lp.getContentUri() == null || lp.getContentUri().length()<3){
							toReturn.add(lp);
						}
					}					
				}while(c.moveToNext());
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (c!=null){
				try{
					c.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return toReturn;
	}
	
	private boolean verifyStillInstalled(LevelPack lp) {
		return true;
	}

	private void deleteLevelPack(LevelPack lp){
	}
	
	public void deleteLevelPack(int levelpackId){
		try{
			// Level rows go before the pack row, with the id bound as an argument; both deletes
			// share one try, so a failure in the first skips the second.
			db.execSQL("delete from levels where levelpack_id=?", new Object[]{levelpackId});
			db.execSQL("delete from levelpack where levelpack_id=?", new Object[]{levelpackId});
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean fillLevel(Level level, int diskId){
		// The pack must exist; otherwise nothing is written and false is returned.
		LevelPack lp = getLevelPack(level.getLevelPackId());
		boolean success = false;
		if (lp == null){
			success = false;
		}else{
			// Records this level as last played before loading it, so the record changes even if
			// the level row is missing; this call sits outside the try, so an SQL error here
			// reaches the caller.
			db.execSQL("update lastlevel set levelpack_id='"+level.getLevelPackId()+"', level_id='"+level.getId()+"', levelpack_name=?", new Object[]{String.valueOf(lp.getName())});
			Cursor c = null;
			try{
				c = db.rawQuery("select outer_ring, middle_ring, inner_ring, moves, unlocked, disk_id, default_ball, bestscore, pattern_preview from levels where level_id="+level.getId()+" AND levelpack_id='"+level.getLevelPackId()+"'",null);
				if (c.moveToFirst()){
					level.parseRing(c.getString(0), Level.OUTER_RING, ctx);
					// Each later ring and the moves are parsed only while level.isLoaded() is
					// still true after the step before.
					if (level.isLoaded()){
						level.parseRing(c.getString(1), Level.MIDDLE_RING, ctx);
					}
					if (level.isLoaded()){
						level.parseRing(c.getString(2), Level.INNER_RING, ctx);
					}
					if (level.isLoaded()){
						level.parseMoves(c.getString(3));
					}
					level.setUnlocked(c.getInt(4)>0);
					level.setDiskImageId(c.getInt(5));
					level.setDefaultBallId(c.getInt(6));
					level.setBestScore(c.getInt(7));
					level.setLevelPackName(lp.getName());
					Drawable pattern = null;
					try{
						ByteArrayInputStream bis = new ByteArrayInputStream(c.getBlob(8));
						pattern = Drawable.createFromStream(bis, "patternIcon");
						bis.close();
					}catch (Exception e){
						
					}
					level.setPatternPreview(pattern);
					// Background images are decoded only when the stored disk id differs from
					// diskId, so passing the level's own disk id skips the six decodes.
					if (level.getDiskImageId() != diskId){
						this.fillLevelBackgroundImages(level);
					}
					success = true;
				}
			}catch (Exception e){
				e.printStackTrace();
			}finally{
				if (c != null){
					try{
						c.close();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		return success;		
	}
	
	public void fillLevelBackgroundImages(Level level){
		Cursor c = null;
		try{
			// background_image is not selected here. A null blob throws at its
			// ByteArrayInputStream, leaving the later images unset while earlier ones stay
			// applied.
			c = db.rawQuery("select background_color, image_inner_ring, image_middle_ring, image_outer_ring, image_outer_ring_locked, image_slider, image_ring_background from disk where disk_id="+level.getDiskImageId(), null);
			if (c.moveToFirst()){
				level.setBackgroundColor(c.getInt(0));
				ByteArrayInputStream bis = new ByteArrayInputStream(c.getBlob(1));
				level.setInnerRingBg(Drawable.createFromStream(bis, "innerBG"));
				bis.close();
				
				bis = new ByteArrayInputStream(c.getBlob(2));
				level.setMiddleRingBg(Drawable.createFromStream(bis, "middleBG"));
				bis.close();
				
				bis = new ByteArrayInputStream(c.getBlob(3));
				level.setOuterRingBg(Drawable.createFromStream(bis, "outerBG"));
				bis.close();
				
				bis = new ByteArrayInputStream(c.getBlob(4));
				level.setOuterRingLockedBg(Drawable.createFromStream(bis, "outerLockedBG"));
				bis.close();
				
				bis = new ByteArrayInputStream(c.getBlob(5));
				level.setSliderBg(Drawable.createFromStream(bis, "sliderBG"));
				bis.close();
				
				bis = new ByteArrayInputStream(c.getBlob(6));
				level.setRingAreaBg(Drawable.createFromStream(bis, "areaBG"));
				bis.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (c!=null){
				try{
					c.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	public byte[] getBallWithId(int ballId){
		Cursor c = null;
		byte[] b = null;
		try{
			// Returns the raw image bytes, or null when no ball has this id or the query fails.
			c = db.rawQuery("select image from balls where ball_id="+ballId, null);
			if (c.moveToFirst()){
				b = c.getBlob(0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (c != null){
				try{
					c.close();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return b;
	}
	
	public boolean insertLevelPack(int levelpackId, int dificulty, String name, String description, int levels, String contentUri){
		// Requires a positive id and a non-null name. contentUri is concatenated into the SQL, so
		// a null is stored as the four-character text null, which getLevelPacks places in neither
		// list.
		if (levelpackId > 0 && name != null){
			try{
				// String.valueOf turns a null description into the text null before binding.
				db.execSQL("insert into levelpack (levelpack_id, difficulty, name,content_uri, description, levels) values ('"+levelpackId+"','"+dificulty+"',?,'"+contentUri+"',?,'"+levels+"')", new Object[]{name, String.valueOf(description)});
				// A newly inserted pack becomes the last-played record, starting at level 1.
				db.execSQL("update lastlevel set levelpack_id='"+levelpackId+"', level_id='1', levelpack_name=?", new Object[]{name});
				this.hasPayedInstalled = true;
				return true;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public boolean insertBall(int ballId, byte[] image){
		if (ballId >= 0 && image != null){
			try{
				// The id is written inline and the image bound as a blob; any SQL error, such as a
				// rejected row, returns false.
				db.execSQL("insert into balls (ball_id, image) values ('"+ballId+"',?)", new Object[]{image});
				return true;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public boolean insertLevel(String statement, byte[] preview){
		try{
			// With a preview the statement's single placeholder receives it; without one the SQL
			// is run as is.
			if (preview != null){
				db.execSQL(statement, new Object[]{preview});
			}else{
				db.execSQL(statement);
			}
			return true;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean insertDisk(int diskId, byte[] img_ring_bg, byte[] bg_img, int bgColor, byte[] inner_ring_bg, byte[] middle_ring_bg, byte[] outer_ring_bg, byte[] locked_outer_ring_bg, byte[] slider){
		// The id must be positive and all seven blobs present; the colour is an int written
		// inline, and the blobs are bound in the column order listed.
		if (diskId > 0 && img_ring_bg != null && bg_img != null && inner_ring_bg != null && middle_ring_bg != null && outer_ring_bg != null && locked_outer_ring_bg != null && slider != null){
			try{
				db.execSQL("insert into disk (disk_id, image_ring_background, background_image, background_color, image_inner_ring, image_middle_ring, image_outer_ring, image_outer_ring_locked, image_slider) values ('"+diskId+"',?,?,'"+bgColor+"',?,?,?,?,?)", new Object[]{img_ring_bg, bg_img, inner_ring_bg, middle_ring_bg, outer_ring_bg, locked_outer_ring_bg, slider});
				return true;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * The constructor already sets the flag, so this returns true for any built instance.
	 */
	public boolean isHasPayedInstalled() {
		return hasPayedInstalled;
	}
	
}
