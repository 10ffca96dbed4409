/*
 * Runs a SQL script against a SQLite database in one transaction. Each overload wraps its raw
 * resource, asset, stream or string source in a Scanner and passes it to the Scanner overload,
 * which splits the text on semicolons and executes each piece in order.
 */
package com.am.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class ScriptRunner {

	public static void run(SQLiteDatabase db, Context context,
			int scriptResId) throws IOException {

		InputStream is = context.getResources().openRawResource(scriptResId);
		run(db, is);
	}

	public static void run(SQLiteDatabase db, Context context,
			String scriptAssetsPath) throws IOException {
		
		InputStream is = context.getAssets().open(scriptAssetsPath);
		run(db, is);
	}

	public static void run(SQLiteDatabase db, InputStream is) {

		Scanner scanner = new Scanner(is);
		run(db, scanner);
	}

	public static void run(SQLiteDatabase db, String script) {

		Scanner scanner = new Scanner(script);
		run(db, scanner);
	}

	public static void run(SQLiteDatabase db, Scanner scanner) {

		// If any execSQL throws, setTransactionSuccessful is skipped, so endTransaction rolls back
		// every statement already run.
		db.beginTransaction();

		try {

			scanner.useDelimiter(";");
			while (scanner.hasNext()) {

				String statement = scanner.next();
				db.execSQL(statement);
			}

			db.setTransactionSuccessful();

		} finally {

			if (scanner != null) {
				scanner.close();
			}

			db.endTransaction();
		}
	}
}
