/*
 * Keeps one shared, writable SQLite database of countries, factsheets, languages and indexing
 * terms, and maps its rows to the app's model objects or to JSONObject rows. The database is
 * opened through DatabaseHelper, and a Gson instance with label-collection and factsheet adapter
 * factories turns stored JSON back into models. An import goes through addFactsheetCollection,
 * which updates the country row, upserts language names, inserts each factsheet, links its
 * CommonName terms and then records which languages are enabled for that country. The browse and
 * search queries join through country_languages with enabled = 1 and check country.browsable. As a
 * result, only factsheets in enabled languages of browsable countries reach the term lists and
 * search results. createInstance must be called with a Context before the no-argument getInstance
 * returns anything but null.
 */
package org.quaravia.pfff.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.quaravia.pfff.gson.factories.FactsheetTypeAdapterFactory;
import org.quaravia.pfff.gson.factories.LabelCollectionTypeAdapterFactory;
import org.quaravia.pfff.model.Country;
import org.quaravia.pfff.model.CountryWithCount;
import org.quaravia.pfff.model.Factsheet;
import org.quaravia.pfff.model.FactsheetIndexingTerm;
import org.quaravia.pfff.model.FactsheetLanguage;
import org.quaravia.pfff.model.FactsheetTermValues;
import org.quaravia.pfff.model.Factsheets;
import org.quaravia.pfff.model.LabelCollection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper {
	/**
	 * The column order matters, because populateCountryFromCursor reads columns by position from 0
	 * (rowid) to 11 (labelJSON). Queries that append a count column read it as the last column, at
	 * index 12.
	 */
	private static final String SQL_SELECT_COUNTRY_FIELDS = "country._rowid_,country.name,country.enabled,country.browsable,country.country_code,country.factsheet_image_base_url,country.institution_image_base_url,country.last_updated,country.last_md5_hash,country.is_updating,country.json,country.labelJSON";

	// singleton instance
	private static DataHelper instance = null;

	// attributes
	private DatabaseHelper openHelper = null;
	/**
	 * Opened once in the constructor and used by every method; nothing in this class closes it.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Used to deserialize stored factsheet JSON, to serialize and read back LabelCollection, and
	 * to parse raw label arrays into lists of string maps.
	 */
	private Gson gson;

	/**
	 * The migration-alert option is set on the helper before getWritableDatabase, so it is already
	 * in force when the database is first opened.
	 */
	private DataHelper(Context context) {
		openHelper = new DatabaseHelper(context);
		openHelper.setAlertOnMissingMigrations(false);
		db = openHelper.getWritableDatabase();
		gson = new GsonBuilder().
				registerTypeAdapterFactory(new LabelCollectionTypeAdapterFactory()).
				registerTypeAdapterFactory(new FactsheetTypeAdapterFactory()).
				create();
	}

	/**
	 * Builds the instance only on the first call. Later calls ignore the Context and return the
	 * existing instance.
	 */
	public static DataHelper createInstance(Context c) {
		if (instance == null) {
			reinitialise(c);
		}
		return instance;
	}

	/**
	 * Replaces the static instance outright; any previous instance keeps its own database handle.
	 */
	private static void reinitialise(Context c) {
		instance = new DataHelper(c);
	}

	/**
	 * Returns null until createInstance or getInstance(Context) has run at least once.
	 */
	public static DataHelper getInstance() {
		return instance;
	}

	public static DataHelper getInstance(Context c) {
		return createInstance(c);
	}

	/**
	 * Delegates to the helper. This object and its db handle stay in place afterwards.
	 */
	public void wipeAll() {
		openHelper.wipeAll();
	}

	/**
	 * Only name and country_code are written. Every other country column is left to the table's
	 * defaults until an import fills it.
	 */
	private void addCountryEntry(Country countryData) {
		ContentValues cv = new ContentValues();
		cv.put("name", countryData.name);
		cv.put("country_code", countryData.iso2);

		db.insert("country", "", cv);
	}

	/**
	 * Existence is keyed on country_code alone. If a row with that code exists, nothing is
	 * inserted, even when the name differs.
	 */
	public void addCountryEntryIfNotExists(Country countryData) {
		String sql = "SELECT name FROM country"
				+ " WHERE country_code = ?";
		Cursor c = db.rawQuery(sql, new String[] { countryData.iso2 });

		if (c == null || c.getCount() == 0)
			this.addCountryEntry(countryData);

		if (c != null && !c.isClosed())
			c.close();
	}

	/**
	 * Returns without writing anything when the country code has no row yet, so
	 * addCountryEntryIfNotExists must run first. Existing factsheet rows are not removed here;
	 * clearFactsheetsForCountry does that.
	 */
	public void addFactsheetCollection(String isoCode,
			Factsheets factsheetCollection, long lastModifiedTime) {
		Country country = this.getCountryByCode(isoCode);
		if (country == null)
			return;

		this.updateCountryURLFields(isoCode,
				factsheetCollection.factsheetImageBaseURL,
				factsheetCollection.institutionImageBaseURL);
		this.updateFactsheetLanguages(factsheetCollection.languages);

		// A lastModifiedTime of 0 is treated as unknown, and the current time is stored on the
		// country instead. The factsheet rows below store lastModifiedTime unchanged, so they get
		// 0 in that case.
		this.updateCountryLastUpdated(isoCode, lastModifiedTime != 0 ? lastModifiedTime
				: System.currentTimeMillis());
		// A missing MD5 is stored as an empty string, not as null.
		this.updateCountryLastMD5Hash(isoCode, factsheetCollection.contentMD5 != null ? factsheetCollection.contentMD5
				: "");
		this.updateCountryJSON(isoCode, factsheetCollection.getRawJSON());
		
		// The label collection is serialized now and cached in labelJSON. deserializeCountryLabels
		// can then read it straight back instead of re-parsing the country JSON.
		LabelCollection labelCollection = factsheetCollection.getLabelCollection();
		String labelJSON = gson.toJson(labelCollection);
		this.updateCountryLabelJSON(isoCode, labelJSON);

		ContentValues cv;
		int language_id;
		long rowID;

		ArrayList<JSONObject> languages;
		languages = new ArrayList<JSONObject>();
		try {
			// Makes sure each distinct language id produces one JSON entry. For example,
			// factsheets with language ids 1, 1 and 2 yield two entries, for 1 and 2.
			HashSet<Integer> identifiedLanguages = new HashSet<Integer>();
			for (Factsheet factsheet : factsheetCollection.factsheets) {
				cv = new ContentValues();
				cv.put("country_id", country.id);
				cv.put("pan", factsheet.PAN);
				cv.put("title", factsheet.title);
				cv.put("published", factsheet.published);
				cv.put("last_updated",lastModifiedTime);
				cv.put("json", factsheet.getRawJSON());
				language_id = factsheet.languageId;
				cv.put("language_id", language_id);

				if (!identifiedLanguages.contains(language_id)) {
					identifiedLanguages.add(language_id);

					JSONObject language = new JSONObject();
					language.put("language_id", language_id);
					// Keeps the user's existing enabled flag for this country and language across
					// re-imports. A language seen for the first time defaults to enabled, because
					// getEnabledStateForLanguage returns true when no row exists.
					language.put("enabled", this.getEnabledStateForLanguage(this.getCountryIDByCode(isoCode), language_id) ? 1 : 0);
					languages.add(language);
				}
				
				// The new row id is what the term links point at, so terms can only be added after
				// the factsheet row is inserted.
				rowID = db.insert("factsheet", "", cv);
				this.addIndexingTermsForFactsheet(rowID, factsheet);
			}
		} catch (JSONException e) {
			// do nothing
		}

		// None of these entries has a _rowid_ key, so setLanguagesForCountry upserts each one by
		// country and language. If a JSONException stopped the loop early, the languages collected
		// before it are still saved.
		setLanguagesForCountry(languages, country.id);
	};

	/**
	 * Determines the enabled state for a language
	 * 
	 * @param countryId
	 * @param languageId
	 * @return true if enabled, false if not
	 */
	private boolean getEnabledStateForLanguage(int countryId, int languageId) {
		// Starts as true, so a country and language pair with no country_languages row counts as
		// enabled.
		boolean result = true;
		
		Cursor c = null;
		try {
			// The trailing "1" is the LIMIT, so only the first matching row is read.
			c = db.query("country_languages", new String[]{"enabled"}, "language_id = ? AND country_id = ?", new String[]{Integer.toString(languageId), Integer.toString(countryId)}, null, null, null, "1");
			
			if (c != null && c.moveToFirst()) {
				result = c.getInt(0) == 1;
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		return result;
	}

	/**
	 * Upserts by language_id. It tries an update first and inserts only when no row was affected,
	 * so a known language keeps its row and only its name is refreshed.
	 */
	private void updateFactsheetLanguages(List<FactsheetLanguage> languages) {
		for (FactsheetLanguage language : languages) {
			ContentValues cv = new ContentValues();

			cv.put("language_id", language.id);
			cv.put("name", language.name);
			
			String where = "language_id=?";
			String[] whereArgs = {cv.getAsString("language_id")};
			int result = db.update("languages",
					cv, where, whereArgs);
			
			if (result == 0) {
				db.insert("languages", null, cv);
			}
		}
	}

	/**
	 * Returns null when the id has no row in languages.
	 */
	public String getFactsheetLanguageById(int id) {
		String result = null;

		Cursor c = null;
		try {
			c = db.query("languages",
					new String[] { "name" }, "language_id = ?",
					new String[] { id + "" }, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				result = c.getString(0);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return result;
	}

	public ArrayList<Country> getCountries() {
		return this.getCountries(false);
	}

	/**
	 * The query has no ORDER BY, so the rows come back in whatever order SQLite produces.
	 */
	public ArrayList<Country> getCountries(boolean populateLabelCollection) {
		ArrayList<Country> all = new ArrayList<Country>();

		String sql = "SELECT "
				+ DataHelper.SQL_SELECT_COUNTRY_FIELDS
				+ " FROM country";
		Cursor c = db.rawQuery(sql, null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Country country = populateCountryFromCursor(c,
							populateLabelCollection);
					all.add(country);
				} while (c.moveToNext());
			}
			if (!c.isClosed())
				c.close();
		}

		return all;
	}

	public ArrayList<CountryWithCount> getCountriesAndCounts() {
		return this.getCountriesAndCounts(false);
	}

	/**
	 * LEFT JOIN with GROUP BY keeps countries that have no factsheets. COUNT ignores the NULL
	 * factsheet rowid, so such a country gets a count of 0. The count is read from the last
	 * column, after the twelve country columns.
	 */
	public ArrayList<CountryWithCount> getCountriesAndCounts(
			boolean populateLabelCollection) {
		ArrayList<CountryWithCount> all = new ArrayList<CountryWithCount>();

		String sql = "SELECT "
				+ DataHelper.SQL_SELECT_COUNTRY_FIELDS
				+ ", COUNT(factsheet._rowid_) AS factsheet_count"
				+ " FROM country"
				+ " LEFT JOIN factsheet ON country._rowid_ = factsheet.country_id"
				+ " GROUP BY country._rowid_" // so we get XXX | 0 for no
												// factsheets
				+ " ORDER BY country.name ASC";
		Cursor c = db.rawQuery(sql, null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Country country = populateCountryFromCursor(c,
							populateLabelCollection);
					all.add(new CountryWithCount(country, c.getInt(c
							.getColumnCount() - 1)));
				} while (c.moveToNext());
			}
			if (!c.isClosed())
				c.close();
		}

		return all;
	}

	public CountryWithCount getCountryByCodeWithFactsheetCount(String isoCode) {
		return this.getCountryByCodeWithFactsheetCount(isoCode, false);
	}

	/**
	 * Returns null when no country has this code. Otherwise the first row is used, with its
	 * factsheet count from the last column.
	 */
	public CountryWithCount getCountryByCodeWithFactsheetCount(String isoCode,
			boolean populateLabelCollection) {
		String sql = "SELECT "
				+ DataHelper.SQL_SELECT_COUNTRY_FIELDS
				+ ", COUNT(factsheet._rowid_) AS factsheet_count"
				+ " FROM country"
				+ " LEFT JOIN factsheet ON country._rowid_ = factsheet.country_id"
				+ " WHERE country.country_code = ? " + " GROUP BY country._rowid_ ";
		Cursor c = db.rawQuery(sql, new String[] { isoCode });

		CountryWithCount countryWithCount = null;
		if (c == null)
			return countryWithCount;
		if (c.moveToFirst()) {
			Country country = populateCountryFromCursor(c,
					populateLabelCollection);
			countryWithCount = new CountryWithCount(country, c.getInt(c.getColumnCount() - 1));
		}
		if (!c.isClosed())
			c.close();

		return countryWithCount;
	}

	public ArrayList<Country> getEnabledCountries() {
		return this.getEnabledCountries(false);
	}

	/**
	 * Enabled countries are matched against the stored value 1, which setCountryEnabledStatus
	 * writes for true.
	 */
	public ArrayList<Country> getEnabledCountries(boolean populateLabelCollection) {
		ArrayList<Country> enabled = new ArrayList<Country>();

		String sql = "SELECT "
				+ DataHelper.SQL_SELECT_COUNTRY_FIELDS
				+ " FROM country WHERE enabled = ?";
		Cursor c = db.rawQuery(sql, new String[] { Integer.toString(1) });

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Country country = populateCountryFromCursor(c, populateLabelCollection);
					enabled.add(country);
				} while (c.moveToNext());
			}
			if (!c.isClosed())
				c.close();
		}

		return enabled;
	}

	/**
	 * Only the number of matching rows is used. A null cursor yields 0.
	 */
	public int getUpdatingCountriesCount() {
		String sql = "SELECT "
				+ DataHelper.SQL_SELECT_COUNTRY_FIELDS
				+ " FROM country WHERE is_updating = ?";
		Cursor c = db.rawQuery(sql, new String[] { Integer.toString(1) });

		int countUpdating = 0;
		if (c != null) {
			countUpdating = c.getCount();
			c.close();
		}

		return countUpdating;
	}

	public ArrayList<Country> getBrowsableCountries() {
		return this.getBrowsableCountries(false);
	}

	public ArrayList<Country> getBrowsableCountries(
			boolean populateLabelCollection) {
		ArrayList<Country> browsable = new ArrayList<Country>();

		String sql = "SELECT "
				+ DataHelper.SQL_SELECT_COUNTRY_FIELDS
				+ " FROM country WHERE browsable = ?";
		Cursor c = db.rawQuery(sql, new String[] { Integer.toString(1) });

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Country country = populateCountryFromCursor(c, populateLabelCollection);
					browsable.add(country);
				} while (c.moveToNext());
			}
			if (!c.isClosed())
				c.close();
		}

		return browsable;
	}

	/**
	 * Android binds a Boolean as 1 or 0, which is the form the readers compare against 1.
	 */
	public void setCountryEnabledStatus(String isoCode, boolean isEnabled) {
		ContentValues cv = new ContentValues();
		cv.put("enabled", isEnabled);

		db.update("country", cv, "country_code = ?", new String[] { isoCode });
	}

	public void setCountryBrowsableStatus(String isoCode, boolean isBrowsable) {
		ContentValues cv = new ContentValues();
		cv.put("browsable", isBrowsable);

		db.update("country", cv, "country_code = ?", new String[] { isoCode });
	}

	public void setCountryUpdatingStatus(String isoCode, boolean isUpdating) {
		ContentValues cv = new ContentValues();
		cv.put("is_updating", isUpdating);

		db.update("country", cv, "country_code = ?", new String[] { isoCode });
	}

	/**
	 * A null where clause updates every country row.
	 */
	public void setAllCountriesUpdatingStatus(boolean isUpdating) {
		ContentValues cv = new ContentValues();
		cv.put("is_updating", isUpdating);

		db.update("country", cv, null, null);
	}

	/**
	 * Only countries stored with enabled = 1 are changed.
	 */
	public void setAllEnabledCountriesUpdatingStatus(boolean isUpdating) {
		ContentValues cv = new ContentValues();
		cv.put("is_updating", isUpdating);

		db.update("country", cv, "enabled = ?",
				new String[] { "1" });
	}

	/**
	 * Returns at once for an unknown code, which getCountryIDByCode reports as 0. The factsheets
	 * are loaded first so that their ids are known before any rows are deleted.
	 */
	public void clearFactsheetsForCountry(String countryCode, boolean clearLanguageData) {
		int countryID = getCountryIDByCode(countryCode);
		
		if(countryID == 0) {
			return;
		}
		
		Factsheets factsheets = this.getFactsheetsForCountry(countryCode);
		String[] whereArgs = new String[] { Integer.toString(countryID) };
		// The ids were read before this loop, so every factsheet's link rows are deleted even
		// after the delete by country_id has already removed all of the country's factsheet rows
		// on the first pass. Rows in indexing_term itself are kept, because other factsheets may
		// share them.
		for (Factsheet factsheet : factsheets.factsheets) {
			// delete the indexing links before the factsheets
			db.delete("factsheet_indexing", "factsheet_id = ?",
					new String[] { Integer.toString(factsheet.id) });
			db.delete("factsheet", "country_id = ?", whereArgs);
		}
		
		// remove the language data too
		if (clearLanguageData) {
			db.delete("country_languages", "country_id = ?", whereArgs);
		}

		// Both cached JSON columns are emptied. SQLite column names are case-insensitive, so
		// labelJson here is the same column as labelJSON.
		ContentValues cv = new ContentValues();
		cv.put("json", "");
		cv.put("labelJson", "");
		db.update("country", cv, "country_code = ?", new String[] { countryCode });
	}

	/**
	 * Zeroes last_updated only. The factsheets, JSON and MD5 hash stay as they are.
	 */
	public void resetCountryEntry(String isoCode) {
		ContentValues cv = new ContentValues();
		cv.put("last_updated", 0);
		db.update("country", cv, "country_code = ?",
				new String[] { isoCode });
	}

	public Country getCountryByCode(String isoCode) {
		return getCountryByCode(isoCode, false);
	}

	/**
	 * Returns null when no row matches. When there is a row, the first one is used.
	 */
	public Country getCountryByCode(String isoCode, boolean populateLabelCollection) {
		String sql = "SELECT "
				+ DataHelper.SQL_SELECT_COUNTRY_FIELDS
				+ " FROM country WHERE country_code = ?";
		Cursor c = db.rawQuery(sql, new String[] { isoCode });

		Country country = null;
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			country = populateCountryFromCursor(c, populateLabelCollection);
			if (!c.isClosed()) {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}

		return country;
	}

	public Country getCountryByID(int countryID) {
		return getCountryByID(countryID, false);
	}

	/**
	 * Same as getCountryByCode, but the lookup is by rowid.
	 */
	public Country getCountryByID(int countryID, boolean populateLabelCollection) {
		String sql = "SELECT "
				+ DataHelper.SQL_SELECT_COUNTRY_FIELDS
				+ " FROM country WHERE _rowid_ = ?";
		Cursor c = db.rawQuery(sql, new String[] { countryID + "" });

		Country country = null;
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			country = populateCountryFromCursor(c, populateLabelCollection);
			if (!c.isClosed()) {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}

		return country;
	}

	/**
	 * When a previous term is given, the work goes to the drill-down query. Otherwise a term is
	 * listed only if it is linked to a factsheet of a browsable country in a language enabled for
	 * that country. GROUP BY collapses a term linked to several factsheets into one row.
	 */
	public ArrayList<JSONObject> getBrowsableTerms(
			String factsheetIndexingTermCategory,
			JSONObject previousSearchObject) {

		if (previousSearchObject != null) {
			return this.getBrowsableTermsWithDrillDown(
					factsheetIndexingTermCategory, previousSearchObject);
		}

		String sql = "SELECT indexing_term._rowid_, term_category, term, language"
				+ " FROM indexing_term"
				+ " INNER JOIN factsheet_indexing ON indexing_term._rowid_ = factsheet_indexing.indexing_term_id"
				+ " INNER JOIN factsheet ON factsheet_indexing.factsheet_id = factsheet._rowid_ "
				+ " INNER JOIN country ON factsheet.country_id = country._rowid_ "
				+ " INNER JOIN country_languages ON country_languages.country_id = country._rowid_ AND country_languages.language_id = factsheet.language_id AND country_languages.enabled = 1"
				+
				// filter 1 - only browse those countries that we want to browse
				" WHERE country.browsable = ? " +
				// filter 2 - fetch only the term category
				"AND term_category = ? " +
				// group by the term ID so each term appears only once
				"GROUP BY indexing_term._rowid_ " + "ORDER BY term ASC";
		Cursor c = db.rawQuery(
				sql,
				new String[] { Integer.toString(1),
						factsheetIndexingTermCategory });

		return this.getTermsFromCursor(c);
	}

	/**
	 * The second pair of joins on factsheet_indexing and indexing_term walks back from the same
	 * factsheet to the previously chosen term. Only terms of the requested category that appear on
	 * a factsheet together with that term are returned.
	 */
	private ArrayList<JSONObject> getBrowsableTermsWithDrillDown(
			String factsheetIndexingTermCategory,
			JSONObject previousSearchObject) {

		String sql = "SELECT indexing_term._rowid_, indexing_term.term_category, indexing_term.term, indexing_term.language"
				+ " FROM indexing_term"
				+ " INNER JOIN factsheet_indexing ON indexing_term._rowid_ = factsheet_indexing.indexing_term_id"
				+ " INNER JOIN factsheet ON factsheet_indexing.factsheet_id = factsheet._rowid_ "
				+ " INNER JOIN factsheet_indexing parent_factsheet_indexing ON parent_factsheet_indexing.factsheet_id=factsheet._rowid_ "
				+ " INNER JOIN indexing_term parent_indexing_term ON parent_indexing_term._rowid_ = parent_factsheet_indexing.indexing_term_id "
				+ " INNER JOIN country ON factsheet.country_id = country._rowid_ "
				+ " INNER JOIN country_languages ON country_languages.country_id = country._rowid_ AND country_languages.language_id = factsheet.language_id AND country_languages.enabled = 1"
				+ " WHERE country.browsable = ? "
				+ "	AND indexing_term.term_category = ? "
				+ "	AND parent_indexing_term._rowid_ = ? "
				+ " GROUP BY indexing_term._rowid_ "
				+ " ORDER BY indexing_term.term ASC";

		Cursor c = db.rawQuery(
				sql,
				new String[] { Integer.toString(1),
						factsheetIndexingTermCategory,
						previousSearchObject.optString("_rowid_") });

		return this.getTermsFromCursor(c);
	}

	/**
	 * Returns null when no term has this id or when building the JSON fails. The id is an int, so
	 * concatenating it puts only digits into the SQL.
	 */
	public JSONObject getTermByID(int termID) {
		JSONObject result = null;

		String sql = "SELECT _rowid_, term_category, term, language"
				+ " FROM indexing_term WHERE _rowid_ = " + termID;
		Cursor c = db.rawQuery(sql, null);

		if (c != null && c.getCount() != 0) {
			c.moveToFirst();

			try {
				result = new JSONObject().put("_rowid_", c.getInt(0)) // ID
						.put("term_category", c.getString(1)) // category
						.put("term", c.getString(2)) // term
						.put("language", c.getString(3)); // language
			} catch (JSONException e) {
			}

			c.close();
		} else if (c != null) {
			c.close();
		}

		return result;
	}

	public void updateCountryLastUpdated(String isoCode, long lastModifiedDate) {
		ContentValues cv = new ContentValues();
		cv.put("last_updated", lastModifiedDate);
		db.update("country", cv, "country_code = ?", new String[] { isoCode });
	}

	public void updateCountryLastMD5Hash(String isoCode, String contentMD5) {
		ContentValues cv = new ContentValues();
		cv.put("last_md5_hash", contentMD5);
		db.update("country", cv, "country_code = ?", new String[] { isoCode });
	}

	public void updateCountryJSON(String isoCode, String jsonText) {
		ContentValues cv = new ContentValues();
		cv.put("json", jsonText);
		db.update("country", cv, "country_code = ?", new String[] { isoCode });
	}

	/**
	 * This column is read back at index 11 by populateCountryFromCursor to skip label parsing.
	 */
	public void updateCountryLabelJSON(String isoCode, String jsonText) {
		ContentValues cv = new ContentValues();

		cv.put("labelJSON", jsonText);
		db.update("country", cv, "country_code = ?", new String[] { isoCode });
	}

	/**
	 * Ordered by title. The country is looked up once and shared by every factsheet in the result.
	 * The image base URLs are copied from the country only when at least one factsheet was found;
	 * otherwise they keep the defaults of a new Factsheets.
	 */
	public Factsheets getFactsheetsForCountry(String isoCode) {
		Factsheets collection = new Factsheets();

		String sql = "SELECT factsheet._rowid_, factsheet.last_updated, factsheet.json "
				+ " FROM factsheet "
				+ " INNER JOIN country ON factsheet.country_id = country._rowid_ "
				+ " WHERE country.country_code = ? " + " ORDER BY factsheet.title ASC";
		Cursor c = db.rawQuery(sql, new String[] { isoCode });

		if (c != null) {
			Factsheet factsheet;
			if (c.moveToFirst()) {
				Country country = getCountryByCode(isoCode);
				do {
					// grab the JSON and send it for deserializing
					String json = c.getString(2);
					factsheet = this.deserializeFactsheet(json); // deserialize
																		// from
																		// JSON
																		// to
																		// Factsheet
																		// model
					factsheet.id = c.getInt(0); // set ID
					factsheet.country = country; // set country
					factsheet.lastUpdated = c.getString(1); // lastUpdated
					collection.factsheets.add(factsheet); // add model to
																// collection
				} while (c.moveToNext());

				collection.factsheetImageBaseURL = country.factsheetImageBaseURL;
				collection.institutionImageBaseURL = country.institutionImageBaseURL;
			}

			if (!c.isClosed()) {
				c.close();
			}
		}

		return collection;
	}

	/**
	 * Get the factsheets for two pairs of terms
	 * 
	 * @param cropCategory
	 * @param crop
	 * @param problemCategory
	 * @param problem
	 * @return {@code Factsheets} collection
	 */
	public Factsheets getFactsheetsForTerms(String cropCategory, String crop,
			String problemCategory, String problem) {
		// The SQL is built in two parts, joins in sql and conditions in where. Each optional
		// filter can then add its joins before the WHERE keyword is appended.
		Factsheets collection = new Factsheets();

		String sql = "SELECT factsheet._rowid_, factsheet.country_id, factsheet.last_updated, factsheet.json "
				+ " FROM factsheet"
				+ " INNER JOIN country ON factsheet.country_id = country._rowid_ "
				+ " INNER JOIN country_languages ON country_languages.country_id = factsheet.country_id AND country_languages.language_id = factsheet.language_id ";
		String where = "WHERE country.browsable = ? AND country_languages.enabled = 1 ";
		ArrayList<String> args = new ArrayList<String>();
		// This first argument fills the browsable placeholder. The filters below add their
		// arguments in the same order as their placeholders.
		args.add(Integer.toString(1));
		// Each filter has its own aliases (fi1 and it1, fi2 and it2), so when both are set a
		// factsheet must carry the crop term and the problem term. An empty or null crop or
		// problem drops that filter. With both empty, every factsheet of a browsable country in an
		// enabled language is returned.
		if (crop != null && crop.length() > 0) {
			sql += "INNER JOIN factsheet_indexing fi1 ON fi1.factsheet_id = factsheet._rowid_ "
					+ "INNER JOIN indexing_term it1 ON it1._rowid_ = fi1.indexing_term_id ";
			where += "AND it1.term_category = ? AND it1.term = ? ";
			args.add(cropCategory);
			args.add(crop);
		}
		if (problem != null && problem.length() > 0) {
			sql += "INNER JOIN factsheet_indexing fi2 ON fi2.factsheet_id = factsheet._rowid_ "
					+ "INNER JOIN indexing_term it2 ON it2._rowid_ = fi2.indexing_term_id ";
			where += "AND it2.term_category = ? AND it2.term = ? ";
			args.add(problemCategory);
			args.add(problem);
		}

		// GROUP BY removes the duplicate rows that appear when a factsheet matches a filter
		// through more than one link.
		sql += where + "GROUP BY factsheet._rowid_ " + "ORDER BY factsheet.title ASC";

		Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));

		if (c != null) {
			Factsheet factsheet;
			if (c.moveToFirst()) {

				do {
					// grab the JSON and send it for deserializing to factsheet model
					String json = c.getString(3);
					factsheet = this.deserializeFactsheet(json); // deserialize from JSON to Factsheet model
					
					factsheet.id = c.getInt(0); // set ID
					// Unlike getFactsheetsForCountry, this looks up the country separately for
					// each row, because the results can span several countries.
					factsheet.country = this.getCountryByID(c.getInt(1)); // set country
					factsheet.lastUpdated = c.getString(2); // lastUpdated

					collection.factsheets.add(factsheet); // add model to collection					
				} while (c.moveToNext());
			}

			if (!c.isClosed()) {
				c.close();
			}
		}

		return collection;
	}

	/**
	 * Returns null when no factsheet has this id. Unlike the list methods, it loads the country
	 * together with its label collection.
	 */
	public Factsheet getFactsheetByID(int factsheetID) {
		String sql = "SELECT factsheet._rowid_, factsheet.country_id, factsheet.last_updated, factsheet.json "
				+ " FROM factsheet "
				+ " WHERE factsheet._rowid_ = ? ";
		Cursor c = db.rawQuery(sql, new String[] { Integer
				.toString(factsheetID) });

		Factsheet factsheet = null;
		if (c == null) {
			return factsheet;
		}
		if (c.moveToFirst()) {
			String json = c.getString(3);
			factsheet = deserializeFactsheet(json);
			factsheet.id = c.getInt(0);
			factsheet.country = this.getCountryByID(c.getInt(1), true);
			factsheet.lastUpdated = c.getString(2);
		}
		if (!c.isClosed()) {
			c.close();
		}

		return factsheet;
	}

	/**
	 * Returns null only when the cursor is null; otherwise the list may be empty. Each entry
	 * carries its country_languages _rowid_, so passing the list back to setLanguagesForCountry
	 * updates those exact rows.
	 */
	private ArrayList<JSONObject> getLanguagesForCountry(int countryID) {
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();

		// filter by country
		String where = "country_id = ?";
		String tag = "DataHelper";

		// start the query
		String sql = "SELECT _rowid_, language_id, enabled "
				+ "FROM country_languages WHERE " + where;
		Cursor c = db
				.rawQuery(sql, new String[] { Integer.toString(countryID) });

		if (c == null) {
			return null;
		}

		int languageCount = c.getCount();

		// Picks singular or plural wording. For example, a count of 1 logs "There is 1 language
		// for countryID 5", and a count of 3 logs "There are 3 languages for countryID 5".
		Log.d(tag,
				String.format("There %s %d %s for countryID %d",
						languageCount == 1 ? "is" : "are", languageCount,
						languageCount == 1 ? "language" : "languages",
						countryID));

		if (c.moveToFirst()) {
			JSONObject language;
			do {
				try {
					language = new JSONObject();
					language.put("_rowid_", c.getInt(0));
					language.put("language_id", c.getInt(1));
					language.put("enabled", c.getInt(2));
					result.add(language);
				} catch (JSONException e) {
					Log.d("exception", String.format("Caught %s", e.toString()));
				}
			} while (c.moveToNext());
		}

		if (!c.isClosed()) {
			c.close();
		}

		Log.d(tag, result.toString());

		return result;
	}

	public ArrayList<JSONObject> getLanguagesForCountry(String countryCode) {
		return this.getLanguagesForCountry(this.getCountryIDByCode(countryCode));
	}

	/**
	 * An entry without an integer language_id or enabled is skipped. Without _rowid_, the entry is
	 * upserted by country and language. With _rowid_, only that row is updated and nothing is ever
	 * inserted, so a row id that matches no row changes nothing.
	 */
	private void setLanguagesForCountry(ArrayList<JSONObject> languages, int countryID) {
		for (JSONObject language : languages) {
			int languageID;
			try {
				languageID = language.getInt("language_id");
			} catch (JSONException e) {
				// skip this entry
				Log.d("DataHelper", e.toString());
				continue;
			}

			int enabled;
			try {
				enabled = language.getInt("enabled");
			} catch (JSONException e) {
				// skip this entry
				Log.d("DataHelper", e.toString());
				continue;
			}

			if (!language.has("_rowid_")) {
				ContentValues cv = new ContentValues();
				cv.put("country_id", countryID);
				cv.put("language_id", languageID);
				cv.put("enabled", enabled);

				int result = db.update("country_languages", cv, "country_id = ? AND language_id = ?", new String[] { Integer.toString(countryID), Integer.toString(languageID) });
				
				if (result == 0) {
					db.insert("country_languages", "", cv);
				}
			} else {
				int rowId;
				try {
					rowId = language.getInt("_rowid_");
				} catch (JSONException e) {
					continue;
				}

				ContentValues cv = new ContentValues();
				cv.put("country_id", countryID);
				cv.put("language_id", languageID);
				cv.put("enabled", enabled);
				db.update("country_languages", cv, "_rowid_ = ?", new String[] { Integer.toString(rowId) });
			}
		}
	}

	public void setLanguagesForCountry(ArrayList<JSONObject> languages, String countryCode) {
		this.setLanguagesForCountry(languages, this.getCountryIDByCode(countryCode));
	}

	/**
	 * Counts a factsheet only when a country_languages row exists for its language with enabled =
	 * 1. The inner join also leaves out factsheets whose language has no row. COUNT always returns
	 * one row, so the result is 0 when nothing matches.
	 */
	private int getFilteredFactsheetCountForCountry(int countryID) {
		int result = 0;
		String sql = "SELECT COUNT(factsheet._rowid_) AS factsheetCount "
				+ "FROM country "
				+ "INNER JOIN factsheet ON factsheet.country_id = country._rowid_ "
				+ "INNER JOIN country_languages ON country_languages.country_id = factsheet.country_id AND country_languages.language_id = factsheet.language_id "
				+ "WHERE country._rowid_ = ? AND country_languages.enabled = 1";

		Cursor c = db
				.rawQuery(sql, new String[] { Integer.toString(countryID) });

		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();
			}

			return result;
		}

		// there will only be one result
		if (c.moveToFirst()) {
			result = c.getInt(0);

			if (!c.isClosed()) {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}

		return result;
	}

	public int getFilteredFactsheetCountForCountry(String countryCode) {
		return this.getFilteredFactsheetCountForCountry(this
				.getCountryIDByCode(countryCode));
	}

	// private methods

	private void addIndexingTermsForFactsheet(long rowID, Factsheet factsheet) {
		long termID;

		for (FactsheetIndexingTerm term : factsheet.factsheetIndexingTermList) {
			String termCategory = term.termCategory;

			for (FactsheetTermValues values : term.termValuesList) {
				if (values.termType.equals("CommonName")) {
					termID = this.addIndexingTermIfNotExists(termCategory,
							values.value, values.language);
					this.linkTermToFactsheet(rowID, termID);
				}
			}
		}
	}

	/**
	 * db.replace issues INSERT OR REPLACE. A link that would break a uniqueness constraint on the
	 * table therefore replaces the existing row instead of failing.
	 */
	private void linkTermToFactsheet(long factsheetID, long termID) {
		ContentValues cv = new ContentValues();
		cv.put("factsheet_id", factsheetID);
		cv.put("indexing_term_id", termID);
		db.replace("factsheet_indexing", "", cv);
	}

	/**
	 * Looks the term up by the full triple of category, term and language. It returns the existing
	 * rowid, or the id of the newly inserted row, so the same term in two languages gets two rows.
	 */
	private long addIndexingTermIfNotExists(String category, String term,
			String language) {
		long termID;

		String sql = "SELECT _rowid_ FROM indexing_term "
				+ "WHERE term_category = ? AND term = ? AND language = ?";
		Cursor c = db.rawQuery(sql, new String[] { category, term, language });

		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();
			}

			// term needs to be added
			ContentValues cv = new ContentValues();
			cv.put("term_category", category);
			cv.put("term", term);
			cv.put("language", language);

			termID = db.insert("indexing_term", "", cv);
		} else {
			// term already exists -- get the RowID
			c.moveToFirst();

			termID = c.getLong(0);

			c.close();
		}

		return termID;
	}

	/**
	 * Returns 0 when the code has no row. clearFactsheetsForCountry checks for this 0 as the
	 * not-found signal.
	 */
	private int getCountryIDByCode(String countryCode) {
		int countryID = 0;

		// get the rowid
		String sql = "SELECT _rowid_ FROM country WHERE country_code = ?";
		Cursor c = db.rawQuery(sql, new String[] { countryCode });

		// check that we have a result
		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();
			}

			return countryID;
		}

		// exactly one row
		c.moveToFirst();

		countryID = c.getInt(0);

		c.close();

		return countryID;
	}

	/**
	 * Expects the columns in the order id, category, term, language. The cursor is closed on every
	 * path, so callers must not use it afterwards. A row whose JSON cannot be built is skipped.
	 */
	private ArrayList<JSONObject> getTermsFromCursor(Cursor c) {
		ArrayList<JSONObject> terms = new ArrayList<JSONObject>();

		if (c != null && c.getCount() != 0) {
			JSONObject item;
			if (c.moveToFirst()) {
				do {
					try {
						item = new JSONObject().put("_rowid_", c.getInt(0)) // ID
								.put("term_category", c.getString(1)) // category
								.put("term", c.getString(2)) // term
								.put("language", c.getString(3)); // language
						terms.add(item);
					} catch (JSONException e) {
					}
				} while (c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}

		return terms;
	}

	/**
	 * Both URLs are overwritten together, null included. getFactsheetsForCountry later copies them
	 * onto the collection.
	 */
	private void updateCountryURLFields(String isoCode,
			String factsheetImageBaseURL, String institutionImageBaseURL) {
		ContentValues cv = new ContentValues();
		cv.put("factsheet_image_base_url", factsheetImageBaseURL);
		cv.put("institution_image_base_url", institutionImageBaseURL);

		db.update("country", cv, "country_code = ?",
				new String[] { isoCode });
	}

	/**
	 * Populates the fields of a {@code Country} instance from a cursor
	 * 
	 * @param c
	 *            {@code Cursor} instance
	 * @param populateLabelCollection
	 *            should the {@code LabelCollection} field be populated from
	 *            the stored JSON?
	 * @return a new {@code Country} instance
	 */
	private Country populateCountryFromCursor(Cursor c,
			boolean populateLabelCollection) {
		// Reads the cursor's current row without moving it, by the positions fixed in
		// SQL_SELECT_COUNTRY_FIELDS. Any trailing extra column, such as a factsheet count, is
		// ignored.
		Country country = new Country();

		country.id = c.getInt(0);
		country.name = c.getString(1);
		// db returns 1 or 0
		country.isEnabled = c.getInt(2) == 1;
		country.isBrowsable = c.getInt(3) == 1;
		country.iso2 = c.getString(4);
		country.factsheetImageBaseURL = c.getString(5);
		country.institutionImageBaseURL = c.getString(6);
		country.lastUpdated = c.getLong(7);
		country.lastMD5Hash = c.getString(8);
		country.isUpdating = c.getInt(9) == 1;
		String json = c.getString(10);
		country.setRawJSON(json);
		
		if(populateLabelCollection) {
			// Passes the raw country JSON (column 10) and the cached labelJSON (column 11), so
			// labels can be taken from the cache or rebuilt from the source.
			country.labelCollection = this.deserializeCountryLabels(country.iso2, c.getString(10), c.getString(11));
		}
		
		return country;
	}

	/**
	 * The source string is stored on the model, so getRawJSON returns the exact stored text for
	 * later re-saving.
	 */
	private Factsheet deserializeFactsheet(String json) {
		Factsheet factsheet;
		factsheet = gson.fromJson(json, Factsheet.class);
		factsheet.setRawJSON(json);
		
		return factsheet;
	}
	
	/**
	 * Instantiates a label collection with content from the {@code json} or
	 * {@code labelJson} params
	 * 
	 * @param countryCode
	 *            the country code for which the {@code LabelCollection} belongs
	 * @param json
	 *            the JSON String of the factsheet data for the country code
	 * @param labelJson
	 *            the JSON String of the data for the {@code LabelCollection}
	 *            instance
	 * @return a new {@code LabelCollection} instance
	 */
	private LabelCollection deserializeCountryLabels(String countryCode,
			String json, String labelJson) {
		// A non-empty cached labelJson is used as it is. Otherwise the "Labels" array of the
		// country JSON is parsed into string maps, and the result is written back to labelJSON. A
		// read with label population can therefore write to the database. Any failure, such as
		// parsing the empty json left by clearFactsheetsForCountry, returns an empty collection.
		LabelCollection collection = new LabelCollection();

		if (labelJson.length() > 0) {
			// label collection has already been parsed and serialized
			collection = gson.fromJson(labelJson, LabelCollection.class);
		} else {
			// label collection needs to be decoded into its own serialized data
			try {
				JSONArray labelArray = new JSONObject(json).optJSONArray("Labels");

				if (labelArray != null) {
					Type type = new TypeToken<ArrayList<Map<String, String>>>(){}.getType();
					ArrayList<Map<String, String>> rawLabels = gson.fromJson(labelArray.toString(), type);
					
					collection.setRawLabels(rawLabels);
					// update the database with the label collection
					String updatedLabelJson = gson.toJson(collection);
					this.updateCountryLabelJSON(countryCode, updatedLabelJson);
				}
			} catch (Exception e) {
				// do nothing
			}
		}

		return collection;
	}
}
