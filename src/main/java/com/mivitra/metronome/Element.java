/*
 * Holds an id, a name and a min-max range, and logs them at error level.
 */
package com.mivitra.metronome;

import android.util.Log;

public class Element {
    int id;
    String name;
    int min;
    int max;

    public void print(){
        Log.e("jdoe", "print: id:"+id+",name:"+name+",min:"+min+",max:"+max);
    }
}
