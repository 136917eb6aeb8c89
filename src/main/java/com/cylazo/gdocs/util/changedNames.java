package com.cylazo.gdocs.util;

public class changedNames {

    /** To find correct position of changed file */
    public int[] position;
    
    /** array of changedName */
    public String[] changedName;
    
    public changedNames()
    {
    }
    
    /** Walks the changed positions; the target array is currently left unchanged. */
    public void applyChanged(String[] original) {
          // position must be set before this call, or a NullPointerException is thrown.
          int size = position.length;
          
          for (int i = 0; i< size; i++){
          }
    }
 }
