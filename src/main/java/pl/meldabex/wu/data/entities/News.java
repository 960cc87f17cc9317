/*
 * Holds one news item read from a JSON object with the keys id, temat, tresc, od and nadawca, all
 * kept as strings. reFill writes the parsed values onto the fields. copyFrom takes over every
 * value except _id from another item, so an existing row can be refreshed from newly parsed data.
 */
package pl.meldabex.wu.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;

public class News {
    /**
     * Set only through setId; neither reFill nor copyFrom writes it.
     */
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;
    @Data(name = "NewsId")
    private String mNewsId;
    @Data(name = "Title")
    private String mTitle;
    @Data(name = "HTMLContent")
    private String mHTMLContent;
    @Data(name = "CreateDate")
    private String mCreateDate;
    @Data(name = "Author")
    private String mAuthor;
    
    public News() {
        // empty constructor
    }
    
    public News(JSONObject jsonObject) {
        reFill(jsonObject);
    }
    
    /**
     * Absent or null keys leave the current values unchanged. The date in od is stored exactly as
     * received, without being parsed or checked. Any JSONException is logged and not passed on to
     * the caller, so fields assigned before it keep their new values.
     */
    public void reFill(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("id")) {
                mNewsId = jsonObject.getString("id");
            }
            if (!jsonObject.isNull("temat")) {
                mTitle = jsonObject.getString("temat");
            }
            if (!jsonObject.isNull("tresc")) {
                mHTMLContent = jsonObject.getString("tresc");
            }
            if (!jsonObject.isNull("od")) {
                mCreateDate = jsonObject.getString("od");
            }
            if (!jsonObject.isNull("nadawca")) {
                mAuthor = jsonObject.getString("nadawca");
            }
        } catch (JSONException e) {
            Log.e("wu", "parsing News error");
            e.printStackTrace();
        }
    }
    
    public int getId() {
        return this.mId;
    }
    
    public void setId(int id) {
        this.mId = id;
    }
    
    public String getNewsId() {
        return this.mNewsId;
    }
    
    public void setNewsId(String newsId) {
        this.mNewsId = newsId;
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
    
    public String getCreateDate() {
        return this.mCreateDate;
    }
    
    public void setCreateDate(String createDate) {
        this.mCreateDate = createDate;
    }
    
    public String getAuthor() {
        return this.mAuthor;
    }
    
    public void setAuthor(String author) {
        this.mAuthor = author;
    }
    
    /**
     * The _id is left untouched, so the target keeps its own primary key while its content matches
     * the source.
     */
    public void copyFrom(News source) {
        this.mNewsId = source.getNewsId();
        this.mTitle = source.getTitle();
        this.mHTMLContent = source.getHTMLContent();
        this.mCreateDate = source.getCreateDate();
        this.mAuthor = source.getAuthor();
    }
    
}
