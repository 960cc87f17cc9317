/*
 * Holds one stage of a game. reFill fills it from a JSON object with the keys ID, PIN, Opis, Typ,
 * Lp and QR, plus a game id the caller supplies. The stage type is kept as the raw int received
 * and is mapped to StageType only when read. copyFrom takes over another stage's content while
 * keeping this object's own _id, stage id and game id.
 */
package pl.meldabex.wu.data.entities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.data.Data;

public class GameStage {
    
    /**
     * Produced only by getStageType from the stored int; UNKNOW covers every code other than 1, 2
     * and 3.
     */
    public enum StageType {
        START, NORMAL, END, UNKNOW
    }
    
    @Data(name = "_id", primaryKey = true, autoIncrement = true)
    private int mId;
    @Data(name = "StageId")
    private int mStageId;
    @Data(name = "PIN")
    private String mPIN;
    @Data(name = "Description")
    private String mDescription;
    @Data(name = "StageType")
    private int mStageType;
    @Data(name = "StageOrder")
    private int mStageOrder;
    @Data(name = "QRCode")
    private String mQRCode;
    @Data(name = "GameId")
    private int mGameId;
    
    public GameStage() {
        // empty constructor
    }
    
    public GameStage(JSONObject jsonObject, int gameId) {
        reFill(jsonObject, gameId);
    }
    
    /**
     * The game id is assigned before any parsing, so it is set even if a later key fails. isNull
     * is true for absent keys as well as JSON null, so such fields keep their previous values. A
     * value of the wrong kind, such as Typ holding "abc", throws JSONException. Fields read before
     * it keep the new values, later ones keep the old, and the error is only logged.
     */
    public void reFill(JSONObject jsonObject, int gameId) {
        try {
            mGameId = gameId;
            if (!jsonObject.isNull("ID")) {
                mStageId = jsonObject.getInt("ID");
            }
            if (!jsonObject.isNull("PIN")) {
                mPIN = jsonObject.getString("PIN");
            }
            if (!jsonObject.isNull("Opis")) {
                mDescription = jsonObject.getString("Opis");
            }

            if (!jsonObject.isNull("Typ")) {
                mStageType = jsonObject.getInt("Typ");
            }
            if (!jsonObject.isNull("Lp")) {
                mStageOrder = jsonObject.getInt("Lp");
            }
            if (!jsonObject.isNull("QR")) {
                mQRCode = jsonObject.getString("QR");
            }
        } catch (JSONException e) {
            Log.e("wu", "parsing GameStage error");
            e.printStackTrace();
        }
    }
    
    public int getId() {
        return this.mId;
    }
    
    public void setId(int id) {
        this.mId = id;
    }
    
    public int getStageId() {
        return this.mStageId;
    }
    
    public void setStageId(int stageId) {
        this.mStageId = stageId;
    }
    
    public String getPIN() {
        return this.mPIN;
    }
    
    public void setPIN(String pin) {
        this.mPIN = pin;
    }
    
    public String getDescription() {
        return this.mDescription;
    }
    
    public void setDescription(String description) {
        this.mDescription = description;
    }
    
    /**
     * Example: a stage built without a Typ key keeps the default 0 and reads as UNKNOW, while Typ
     * 3 reads as START.
     */
    public StageType getStageType() {
        if (this.mStageType == 3) {
            return StageType.START;
        } else if (this.mStageType == 2) {
            return StageType.NORMAL;
        } else if (this.mStageType == 1) {
            return StageType.END;
        } else {
            return StageType.UNKNOW;
        }
    }
    
    /**
     * Returns the code unmapped, so copyFrom keeps codes outside 1 to 3 that the enum would
     * collapse into UNKNOW.
     */
    public int getStageTypeAsInt() {
        return this.mStageType;
    }
    
    public int getStageOrder() {
        return this.mStageOrder;
    }
    
    public void setStageOrder(int stageOrder) {
        this.mStageOrder = stageOrder;
    }
    
    public String getQRCode() {
        return this.mQRCode;
    }
    
    public void setQRCode(String qrCode) {
        this.mQRCode = qrCode;
    }
    
    public int getGameId() {
        return this.mGameId;
    }
    
    public void setGameId(int gameId) {
        this.mGameId = gameId;
    }
    
    public void copyFrom(GameStage source) {
        this.mPIN = source.getPIN();
        this.mDescription = source.getDescription();
        this.mStageType = source.getStageTypeAsInt();
        this.mStageOrder = source.getStageOrder();
        this.mQRCode = source.getQRCode();
    }
    
}
