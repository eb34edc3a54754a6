/*
 * Holds a picture reference with server id, name and directory, built either from a directory
 * alone or from a JSON object with pic_id, pic_name and pic_dir keys. Persistence goes through the
 * DAO from DBHelper.getPictureAttachment, with createOrUpdate inserting or updating a row and
 * returning null if the SQL call fails.
 */
package kz.obrilia.app.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.sql.SQLException;

import kz.obrilia.app.utils.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureAttachment extends BaseObject implements Serializable {
    public static final String FIELD_SERVER_ID = "pic_id";
    public static final String FIELD_NAME = "pic_name";
    public static final String FIELD_DIR = "pic_dir";

    @DatabaseField(columnName = FIELD_SERVER_ID, canBeNull = false)
    public long serverId;
    @DatabaseField(columnName = FIELD_NAME, canBeNull = true)
    public String name;
    @DatabaseField(columnName = FIELD_DIR, canBeNull = false)
    public String dir;


    public PictureAttachment() {
    }


    public PictureAttachment(String dir) {
        this.dir = dir;
    }


    /**
     * All three keys are required; a missing key throws JSONException even though the name column
     * allows null.
     */
    public PictureAttachment(JSONObject object) throws JSONException {
        serverId = object.getLong("pic_id");
        name = object.getString("pic_name");
        dir = object.getString("pic_dir");
    }


    public long getServerId() {
        return serverId;
    }


    public String getName() {
        return name;
    }


    public String getDir() {
        return dir;
    }

    /**
     * createOrUpdate decides between insert and update from the object's id; any SQLException is
     * dropped without logging, leaving the result null.
     */
    public static Dao.CreateOrUpdateStatus createOrUpdate(DBHelper dbHelper, PictureAttachment attachment) {
        Dao<PictureAttachment, Integer> photoAttachDao = dbHelper.getPictureAttachment();
        Dao.CreateOrUpdateStatus res = null;
        try {
            res = photoAttachDao.createOrUpdate(attachment);
        } catch (SQLException ignored) {

        }
        return res;
    }


    public String getPath() {
        return "";
    }
}
