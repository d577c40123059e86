/*
 * Phase values selecting how CleanAnimTextView animates: show, start, stop.
 */
package com.android.launcher.cleanwidget;

public enum CleanEnum  
{  
    SHOW("show", 0),START("start", 1),STOP("stop", 2);  
      
    CleanEnum(String name, int index){
        
    }  
}
