/*
 * Keeps the stored location and the date of the last playlist load in the app's private
 * preferences, through static methods over one shared instance. init must run before any other
 * method, since they all use the field it sets.
 */
package com.valratra.digitalsignature;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {
   private static SharedPreferences mSharedPref;

   private SharedPrefManager() {
   }

   public static void init(Context context) {
      if (mSharedPref == null) {
         mSharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
      }
   }

   public static void storeDate(String date) {
      SharedPreferences.Editor prefsEditor = mSharedPref.edit();
      prefsEditor.putString("load_date", date);
      // commit writes synchronously, so the value is saved before the call returns.
      prefsEditor.commit();
   }

   public static String getStoreDate() {
      return mSharedPref.getString("load_date", "");
   }

   public static void storeLocation(String location) {
      SharedPreferences.Editor prefsEditor = mSharedPref.edit();
      prefsEditor.putString("location", location);
      prefsEditor.commit();
   }

   public static String getLocation() {
      return mSharedPref.getString("location", "");
   }
}
