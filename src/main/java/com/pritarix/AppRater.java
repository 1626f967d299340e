package com.pritarix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

/**
 * Shows a one-time rating prompt after at least 4 launches and 3 days since the first launch.
 * State lives in the "AppRater" preferences file, with static copies of the counters.
 */
public class AppRater {

    private final static String APP_TITLE = "Bracket HQ";  	// App Name
    
    private static final String BUTTON_TEXT_RATE = "Rate Now";
    private static final String BUTTON_TEXT_LATER = "Later";
    private static final String BUTTON_TEXT_NO = "Never";

    private static final String RATE_MESSAGE = "If you enjoy using Bracket HQ, please take a moment to give us a 5-star rating. Thanks for your support!";
    
    private final static int DAYS_UNTIL_PROMPT = 3; 	// Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 4; // Min number of launches

    
    private final static boolean displayNoButton = true;
    private final static boolean isCancelable = true;

    private static long date_firstLaunch = 0L;  // Date of firstlaunch 
    private static long launch_count = 0L;    	// Number of launches

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;



    // Call this function every time the app loads up
    public static void appLaunched(Context mContext) { 

        // appLaunched must run before checkForAppRaterShow, because prefs and editor stay null
        // until this point.
        prefs = mContext.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // On every launch, retrieve the launch count, then + 1, and update the prefs file
        launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        
        // Zero means no first-launch date was ever stored, so this launch starts the waiting
        // period.
        if (date_firstLaunch == 0) {
        	
        	// never loaded a set date so set it to today
        	date_firstLaunch = System.currentTimeMillis();
        	editor.putLong("date_firstlaunch", date_firstLaunch);
        	
        }
        
        // Save changes
        editor.commit();
        
     }
    

    /**
     * Uses the static counters loaded by appLaunched, not fresh reads from the preferences.
     */
    public static void checkForAppRaterShow(Context context) {

    	// if the user has selected not to see this again then just return and do nothing
        if (prefs.getBoolean("dontshowagain", false)) { 
        	return; 
        } 

    	// Check app launch count and launch date
        if (launch_count >= AppRater.LAUNCHES_UNTIL_PROMPT) {
        	// The delay is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int.
        	if (System.currentTimeMillis() >= date_firstLaunch + (AppRater.DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
        		
                showAppRater(context);

        	}
        }
        
    }
    

    // Function for creating and displaying the AppRater Alert
    private static void showAppRater(final Context context) {
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setTitle("Rate " + AppRater.APP_TITLE); 
        builder.setMessage(AppRater.RATE_MESSAGE);
        builder.setCancelable(AppRater.isCancelable);

        
        builder.setPositiveButton(AppRater.BUTTON_TEXT_RATE, new DialogInterface.OnClickListener() {
 
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	System.out.println("----- " + context.getPackageName() + " -----");
            	
                // Market link for this app's package
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());

                // Create an intent using ACTION_VIEW and a reference to an Uri object
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	
                // Try to launch the intent
                try {
                    
	            	context.startActivity(intent);
	                
                } catch (ActivityNotFoundException e) {
                
                	Toast.makeText(context, "Market App Not Found", Toast.LENGTH_LONG).show();
                
                }
                
                // Rating sets the opt-out even when no market app was found, so the prompt is
                // never shown again.
                if (editor != null) { 
                	editor.putBoolean("dontshowagain", true);  // Set to true so you don't ask again
                	editor.commit();
                }

                // Close the dialog
                dialog.dismiss();
            }
        
        
            });

        
        builder.setNeutralButton(AppRater.BUTTON_TEXT_LATER, new DialogInterface.OnClickListener() {
            
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        		
                if (editor != null) {
                	// Later restarts the wait, requiring another 4 launches and 3 days from now.
                	resetAppRaterData();
                }
                
                // Close the dialog
                dialog.dismiss();
                
            }
        });
        
        if (AppRater.displayNoButton == true) {
            
        	// Never sets the same opt-out flag as rating, without opening the store.
        	builder.setNegativeButton(AppRater.BUTTON_TEXT_NO, new DialogInterface.OnClickListener() {
            
	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	        		
	                if (editor != null) {
	                	editor.putBoolean("dontshowagain", true);
	                	editor.commit();
	                }
	                
	                // Close the dialog
	                dialog.dismiss();
	                
	            }
        	});
    	}
        
		builder.show();
    
    }
    

    /**
     * Updates the static copies as well as the stored values, so later checks in this process see
     * the reset.
     */
    private static void resetAppRaterData() {
    	
    	// Reset the data variables and save them to the preference file
		date_firstLaunch = System.currentTimeMillis();
		launch_count = 0;
		editor.putLong("date_firstlaunch", date_firstLaunch);
		editor.putLong("launch_count", 0);
		editor.putBoolean("dontshowagain", false);
		editor.commit();
		
    }
    
    
    private static void outputStats() {
        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzz IN THE APP LAUNCHED FUNCTION zzzzzzzzzzzzzzzzzzzzzzzzzzz");
        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzz First Launch Date: " + prefs.getLong("date_firstlaunch", 0) + " zzzzzzzzzzzzzzzzzzzzzzzzzzz");
        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzz Launch Count: " + prefs.getLong("launch_count", 0) + " zzzzzzzzzzzzzzzzzzzzzzzzzzz");
        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzz dontshowagain: " + prefs.getBoolean("dontshowagain", false) + " zzzzzzzzzzzzzzzzzzzzzzzzzzz");
    }
    
    
}
