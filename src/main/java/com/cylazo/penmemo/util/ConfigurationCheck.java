/*
 * Decides whether the running device's model string matches a fixed list of model codes. One
 * static method reads the reported model and scans the list, so there is no state beyond the list
 * itself.
 */
package com.cylazo.penmemo.util;

import android.os.Build;

public class ConfigurationCheck 
{
	public static String TAG = "ConfigurationCheck";
	/**
	 * Entries are matched with contains, so their order does not matter. The codes repeated
	 * further down only cost an extra comparison.
	 */
	public static String[] licensedModel = { "SHW-M300", "SHW-M380"
		                                    , "GT-P7500", "GT-P7501", "GT-P7510", "GT-P7511"
		                                    , "GT-P7300", "GT-P7310"
		                                    
		                                    , "SCH-I905", "SHV-E110", "SGH-I957", "SGH-T859"
											, "SGH-N014", "SC-01D"
											
											, "GT-P6200", "GT-P6210", "GT-P6800", "GT-P6810"
											
											, "SGH-I815"
											
										    , "SCH-P739"
										    
										    , "GT-P7560", "SCH-I815"
										    , "SHV-E140S"
										    , "SHV-E140K"
										    , "SHV-E140L"
										    , "GT-P7320"
										    , "SGH-T869"
										    , "SHW-M305W"
										    , "SHV-E150S"
										    
										    , "GT-P7501", "GT-P7511"
										    , "SC-02D"
										    
										    , "SHW-M430W"
										    
										    , "GT-P6211"
										    , "GT-P6201"
										    
										    , "GT-P7503"
										    
										};
	
	public static boolean licenseCheckModelNumber()
	{
//		get model source
		String strCurrentDevice = Build.MODEL;
//		 check part
		for (int i = 0; i < licensedModel.length; i++) {
			// Matches on substring, not equality, so a reported model "GT-P7500D" would match
			// "GT-P7500". The loop returns at the first hit, and no match yields false.
			if (strCurrentDevice.contains(licensedModel[i])) {
				return true;
			}
		}

		return false;
	}
}
