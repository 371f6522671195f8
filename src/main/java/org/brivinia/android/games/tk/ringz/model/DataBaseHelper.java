package org.brivinia.android.games.tk.ringz.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates the levels database from the SQL script shipped in assets, once, and opens it.
 */
public class DataBaseHelper {

	private static final String DB_NAME = "ringz.db";
	private static final String DB_SCRIPT = "ringz.sql";

	private Context ctx;

	public DataBaseHelper(Context context) {
		this.ctx = context;
	}

	/**
	 * Runs the script when the database does not exist yet. Statements end with a semicolon at
	 * the end of a line.
	 */
	public void createDataBase() throws IOException {
		File file = ctx.getDatabasePath(DB_NAME);
		if (file.exists()) {
			return;
		}
		String script = readScript();
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String statement : script.split(";\\s*\n")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
		db.close();
	}

	public SQLiteDatabase openDataBase() {
		return SQLiteDatabase.openDatabase(ctx.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private String readScript() throws IOException {
		InputStream in = ctx.getAssets().open(DB_SCRIPT);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
