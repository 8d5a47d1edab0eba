/*
 * Returns to MainActivity with a logout flag in its extras, starting it as a new task that
 * replaces every activity of the current one.
 */
package com.syvavio.sat.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvavio.android.sva2.ui.MainActivity;

public class Logout { 
    
    public static void start(Activity ac) {
        Intent intent = new Intent(ac, MainActivity.class);
        Bundle bundle=new Bundle();  
	    bundle.putBoolean("MainActivity.Args.Logout", true); 
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ac.startActivity(intent);
    }
}
