/*
 * Holds the analytics event names as string constants, grouped as debug change checks, factsheet
 * views and shares, country pack actions and update triggers.
 */
package org.quaravia.pfff.analytics;

/**
 * Final and made only of constants, so the names are used as static fields only.
 */
final public class Events {
	public static final String DEBUG_MD5_CHANGE = "DEBUG_MD5_Change";
	public static final String DEBUG_LAST_MODIFIED_CHANGE = "DEBUG_Last_Modified_Change";
	
	public static final String FACTSHEET_VIEW = "Factsheet_View";
	public static final String FACTSHEET_SHARE_SMS = "Factsheet_Share_SMS";
	
	public static final String COUNTRY_PACK_CANCEL_DOWNLOAD = "Country_Pack_Cancel_Download";
	public static final String COUNTRY_PACK_INSTALL = "Country_Pack_Install";
	public static final String COUNTRY_PACK_ENABLE = "Country_Pack_Enable";
	public static final String COUNTRY_PACK_DISABLE = "Country_Pack_Disable";
	public static final String COUNTRY_PACK_REMOVE = "Country_Pack_Remove";
	
	public static final String UPDATE_AUTOMATIC = "Update_Automatic";
	public static final String UPDATE_MANUAL = "Update_Manual";
}
