/*
 * Holds a patient's name and a map of named attributes; keys are lower-cased when added, so
 * lookups must use lower-case keys.
 */
package com.selrilin.cre.input;

import java.util.HashMap;
import java.util.Map;

public class Patient {
    private String name;
    private Map<String, Object> params;
    public Patient() {
        this.name = "";
        params = new HashMap<>();
    }
    public void setName(String n){
        this.name = n;
    }
    public String getName(){
        return this.name;
    }
    public Map<String, Object> getParameters(){
        // Returns the live map, so changes made through it show in the patient.
        return params;
    }
    public void addParameter(String key, Object value) {
        params.put(key.toLowerCase(), value);
    }
}
