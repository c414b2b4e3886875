/*
 * Wraps a JSONObject with typed getters and setters that swallow JSON errors. A missing or
 * non-numeric key reads as 0, and a put that throws is ignored. Subclasses reach the object
 * directly through the protected field.
 */
package app.fonts;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStore {
    protected JSONObject json;

    public double getDouble(String key){
        double def = 0.0;
        try {
            return json.getDouble(key);
        } catch(JSONException e) {
            return def;
        }
    }

    /**
     * Narrows the double to float, so any precision beyond float is dropped.
     */
    public float getFloat(String key){
        return (float)getDouble(key);
    }

    public int getInt(String key){
        int def = 0;
        try {
            return json.getInt(key);
        } catch(JSONException e) {
            return def;
        }
    }

    public void putDouble(String key, double num){
        try {
            json.put(key, num);
        } catch (JSONException e){
        }
    }

    public void putInt(String key, int num){
        try {
            json.put(key, num);
        } catch (JSONException e){
        }
    }

    public JsonStore(){
        json = new JSONObject();
    }
}
