/*
 * Holds the values of one row in the level pack list. The three-argument constructor makes a pack
 * row, and the two-argument one makes a header row with id -1 and difficulty 0. Description, level
 * count, content URI and the two averages start empty or zero and are set afterwards through
 * setters.
 */
package org.brivinia.android.games.tk.ringz.model;

/**
 * One row of the level pack list: either a pack from the levelpack table, or a header row that
 * only carries a label and whether its shadow shows.
 */
public class LevelPack {

	private int id;
	private String name;
	private int difficulty;
	private String description;
	/**
	 * Number of levels in the pack; the list row shows it as text such as "3 levels".
	 */
	private int levels;
	private String contentUri;
	/**
	 * Both averages stay 0 until Storage.FillLevelPackAveragePerformance fills them, and they are
	 * still 0 when the pack has no levels left.
	 */
	private float avgBest;
	private float avgMoves;
	private boolean header = false;
	private boolean headerShadow = false;

	public LevelPack(int id, String name, int difficulty) {
		this.id = id;
		this.name = name;
		this.difficulty = difficulty;
	}

	/**
	 * The header constructor passes placeholder id and difficulty values, so code must check
	 * isHeader() before it treats the row as a pack.
	 */
	public LevelPack(String name, boolean headerShadow) {
		this(-1, name, 0);
		this.header = true;
		this.headerShadow = headerShadow;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLevels() {
		return levels;
	}

	public void setLevels(int levels) {
		this.levels = levels;
	}

	public String getContentUri() {
		return contentUri;
	}

	public void setContentUri(String contentUri) {
		this.contentUri = contentUri;
	}

	public float getAvgBest() {
		return avgBest;
	}

	public void setAvgBest(float avgBest) {
		this.avgBest = avgBest;
	}

	public float getAvgMoves() {
		return avgMoves;
	}

	public void setAvgMoves(float avgMoves) {
		this.avgMoves = avgMoves;
	}

	public boolean isHeader() {
		return header;
	}

	public boolean isHeaderShadow() {
		return headerShadow;
	}
}
