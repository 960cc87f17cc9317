/*
 * Holds an information entry with a title, HTML content and a picture that arrives as a JSON array
 * of numbers. reFill keeps the picture as text of ';'-separated numbers. getPhoto turns that text
 * into a Bitmap on first use and caches it.
 */
package pl.meldabex.wu.data.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;

public class Information {
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;
    @Data(name = "Title")
    private String mTitle;
    @Data(name = "HTMLContent")
    private String mHTMLContent;
    @Data(name = "PhotoBytes")
    private String mPhotoBytes;
    private Bitmap mPhoto;
    
    public Information() {
        // empty constructor
    }
    
    public Information(JSONObject jsonObject) {
        reFill(jsonObject);
    }
    
    /**
     * Missing or null keys leave the old values in place. "Obrazek" is stored as the array's values
     * joined with ';', as getPhoto reads them.
     */
    public void reFill(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("Tytul")) {
                mTitle = jsonObject.getString("Tytul");
            }
            if (!jsonObject.isNull("Tresc")) {
                mHTMLContent = jsonObject.getString("Tresc");
            }
            if (!jsonObject.isNull("Obrazek")) {
                mPhotoBytes = jsonObject.getJSONArray("Obrazek").join(";");
                Log.d("dbg", "obrazek: " + mPhotoBytes);
            }
        } catch (JSONException e) {
            Log.e("wu", "parsing Information error");
            e.printStackTrace();
        }
    }
    
    public int getId() {
        return this.mId;
    }
    
    public void setId(int id) {
        this.mId = id;
    }
    
    public String getTitle() {
        return this.mTitle;
    }
    
    public void setTitle(String title) {
        this.mTitle = title;
    }
    
    public String getHTMLContent() {
        return this.mHTMLContent;
    }
    
    public void setHTMLContent(String htmlContent) {
        this.mHTMLContent = htmlContent;
    }
    
    public String getPhotoBytes() {
        return this.mPhotoBytes;
    }
    
    public void setPhotoBytes(String photoBytes) {
        this.mPhotoBytes = photoBytes;
    }
    
    /**
     * Returns null when mPhotoBytes is null or empty. Each piece is parsed as an int and narrowed
     * to a byte, so "255" becomes -1 and "137" becomes -119. A piece that is not a number throws
     * NumberFormatException. Once a bitmap is decoded, it is returned even if mPhotoBytes later
     * changes. A failed decode leaves the cache null, so the next call tries again.
     */
    public Bitmap getPhoto() {
        if (mPhoto == null) {
            if (mPhotoBytes != null && mPhotoBytes.length() > 0) {
                String[] split = mPhotoBytes.split("[;]");
                byte[] bytes = new byte[split.length];
                for (int i = 0; i < split.length; i++) {
                    bytes[i] = Integer.valueOf(Integer.parseInt(split[i])).byteValue();
                }
                mPhoto = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        return mPhoto;
    }
    
}
