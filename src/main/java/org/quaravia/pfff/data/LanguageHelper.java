/*
 * Maps numeric language IDs to display names. A name from DataHelper's stored factsheet languages
 * is preferred, and a fixed built-in table is the fallback. Unmapped IDs resolve to "Unknown
 * language".
 */
package org.quaravia.pfff.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LanguageHelper {
	/**
	 * Built once when the class loads and made read-only, so lookups need no locking.
	 */
	private final static Map<Integer, String> languageMap;
	static {
		// Filled in a temporary map first so the unmodifiable view is assigned only once it is
		// complete.
		Map<Integer, String> tempMap = new HashMap<Integer, String>();
		
		// GENERAL - Languages
		tempMap.put(0, "Other"); 
		// The general IDs run without gaps from 0 to 87, 88 entries in all.
		tempMap.put(1, "Afrikaans"); 
		tempMap.put(2, "Albanian"); 
		tempMap.put(3, "Amharic"); 
		tempMap.put(4, "Arabic"); 
		tempMap.put(5, "Armenian"); 
		tempMap.put(6, "Azerbaijani"); 
		tempMap.put(7, "Bahasa Malaysia"); 
		tempMap.put(8, "Basque"); 
		tempMap.put(9, "Belorussian"); 
		tempMap.put(10, "Bengali"); 
		tempMap.put(11, "Bulgarian"); 
		tempMap.put(12, "Catalan"); 
		tempMap.put(13, "Chinese"); 
		tempMap.put(14, "Croatian (Latin)"); 
		tempMap.put(15, "Czech"); 
		tempMap.put(16, "Danish"); 
		tempMap.put(17, "Dutch"); 
		tempMap.put(18, "English"); 
		tempMap.put(19, "Esperanto"); 
		tempMap.put(20, "Estonian"); 
		tempMap.put(21, "Finnish"); 
		tempMap.put(22, "Flemish (Dutch)"); 
		tempMap.put(23, "French"); 
		tempMap.put(24, "Galician"); 
		tempMap.put(25, "Georgian"); 
		tempMap.put(26, "German"); 
		tempMap.put(27, "Greek"); 
		tempMap.put(28, "Hebrew"); 
		tempMap.put(29, "Hindi"); 
		tempMap.put(30, "Hungarian"); 
		tempMap.put(31, "Icelandic"); 
		tempMap.put(32, "Indonesian"); 
		tempMap.put(33, "Interlingua"); 
		tempMap.put(34, "Italian"); 
		tempMap.put(35, "Japanese"); 
		tempMap.put(36, "Kannada"); 
		tempMap.put(37, "Karakalpak"); 
		tempMap.put(38, "Kazakh"); 
		tempMap.put(39, "Kirgiz"); 
		tempMap.put(40, "Korean"); 
		tempMap.put(41, "Latin"); 
		tempMap.put(42, "Latvian"); 
		tempMap.put(43, "Lithuanian"); 
		tempMap.put(44, "Macedonian"); 
		tempMap.put(45, "Luo"); 
		tempMap.put(46, "Malagasy"); 
		tempMap.put(47, "Malay"); 
		tempMap.put(48, "Malayalam"); 
		tempMap.put(49, "Maori"); 
		tempMap.put(50, "Moldavian"); 
		tempMap.put(51, "Mongolian"); 
		tempMap.put(52, "Nepali"); 
		tempMap.put(53, "Norwegian"); 
		tempMap.put(54, "Palauan"); 
		tempMap.put(55, "Persian"); 
		tempMap.put(56, "Polish"); 
		tempMap.put(57, "Portuguese"); 
		tempMap.put(58, "Romanian"); 
		tempMap.put(59, "Romansh"); 
		tempMap.put(60, "Russian"); 
		tempMap.put(61, "Samisk"); 
		tempMap.put(62, "Samoan"); 
		tempMap.put(63, "Serbian (Cyrillic)"); 
		tempMap.put(64, "Serbo-Croatian (either script)"); 
		tempMap.put(65, "Setswanese"); 
		tempMap.put(66, "Sinhalese"); 
		tempMap.put(67, "Slovak"); 
		tempMap.put(68, "Slovenian"); 
		tempMap.put(69, "Somali"); 
		tempMap.put(70, "Spanish"); 
		tempMap.put(71, "Stellingwerf"); 
		tempMap.put(72, "Swahili"); 
		tempMap.put(73, "Swedish"); 
		tempMap.put(74, "Tajik"); 
		tempMap.put(75, "Tamil"); 
		tempMap.put(76, "Thai"); 
		tempMap.put(77, "Turkish"); 
		tempMap.put(78, "Turkmenian"); 
		tempMap.put(79, "Ukrainian"); 
		tempMap.put(80, "Urdu"); 
		tempMap.put(81, "Uzbek"); 
		tempMap.put(82, "Vietnamese"); 
		tempMap.put(83, "Welsh"); 
		tempMap.put(84, "White Russian"); 
		tempMap.put(85, "Zulu"); 
		tempMap.put(86, "Kinyarwanda"); 
		tempMap.put(87, "Quechua"); 
		
		// PMDG - Languages
		tempMap.put(6088, "PMDG - English"); 
		// This second group runs from 6088 to 6102, 15 entries; IDs from 88 to 6087 have no
		// built-in name.
		tempMap.put(6089, "PMDG - Spanish"); 
		tempMap.put(6090, "PMDG - French"); 
		tempMap.put(6091, "PMDG - Bengali"); 
		tempMap.put(6092, "PMDG - Chinese"); 
		tempMap.put(6093, "PMDG - Dari"); 
		tempMap.put(6094, "PMDG - Dutch"); 
		tempMap.put(6095, "PMDG - Kannada"); 
		tempMap.put(6096, "PMDG - Kinyarwanda"); 
		tempMap.put(6097, "PMDG - Portuguese"); 
		tempMap.put(6098, "PMDG - Quechua"); 
		tempMap.put(6099, "PMDG - Sinhala"); 
		tempMap.put(6100, "PMDG - Swahili"); 
		tempMap.put(6101, "PMDG - Tamil"); 
		tempMap.put(6102, "PMDG - Vietnamese"); 
		
		// Any attempt to change languageMap after this point throws UnsupportedOperationException.
		languageMap = Collections.unmodifiableMap(tempMap);
	}
	
	/**
	 * Example: if the store returns null for 18, the result is "English"; for 6087 it is "Unknown
	 * language"; if the store returns a name for 18, that name wins over the table.
	 */
	public static String getLanguageNameFromID(int languageID) {
		String out;
		 
		// Asked first, so a name held by DataHelper overrides the built-in table for the same ID.
		out = DataHelper.getInstance().getFactsheetLanguageById(languageID);
		
		// Only a null from DataHelper falls back; any string it returns is used as is.
		if(out == null) {
			if(languageMap.containsKey(languageID)) {
				out = languageMap.get(languageID);
			}
			else {
				// Returned for IDs missing from both sources, so callers always get a non-null
				// string.
				out = "Unknown language";
			}
		}
		
		return out;
	}
}
