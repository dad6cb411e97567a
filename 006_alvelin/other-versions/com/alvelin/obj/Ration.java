/*
 * Plain record of one configured entry's settings; compareTo orders entries by ascending priority,
 * so sorting puts the lowest priority number first.
 */
package com.alvelin.obj;

public class Ration implements Comparable<Ration>{
    public String nid = "";
    public int type = 0;
    public String name = "";
    public double weight = 0;
    public String key = "";
    public String key2 = "";
    public int priority = 0;
    @Override
    public int compareTo(Ration another) {
        int priNew = another.priority;
        if(this.priority < priNew){
            return -1;
        }else if(this.priority > priNew){
            return 1;
        }
        // Equal priorities compare as 0 regardless of any other field.
        return 0;
    }
}
