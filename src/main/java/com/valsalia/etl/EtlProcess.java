/*
 * Holds one named process: string properties, named model groups and script tasks, each in a
 * sorted map, plus an integer status. The maps are public and filled by callers. getProperty and
 * hasProperty only read the properties, and status is the one field guarded by the object's lock.
 */
package com.valsalia.etl;

import java.util.TreeMap;

public final class EtlProcess {
    
    public String name;
    public TreeMap<String,String> properties;
    public TreeMap<String, ConfigGroup> models;
    public TreeMap<String, ScriptTask> scripts;
    private int status;
    
    public EtlProcess(){
        this.properties = new TreeMap<String, String>();
        this.models = new TreeMap<String, ConfigGroup>();
        this.scripts = new TreeMap<String, ScriptTask>();
        // Seeds the key 'dependancies' with an empty string, so hasProperty reports it as present
        // before any caller sets it.
        properties.put("dependancies", "");
        // Default status 48; get and set are synchronized so threads read the current value.
        this.status = 48;
    }
    
    @Override
    public final String toString(){
        // Returns null until a caller assigns name.
        return this.name;
    }
    
    public final String getProperty(final String propName){
        return this.properties.get(propName);
    }
    
    public final boolean hasProperty(final String propName){
        return this.properties.containsKey(propName);
    }
    
    public final synchronized int getStatus(){
        return status;
    }
    
    public final synchronized void setStatus(final int p){
        status = p;
    }
    
}
