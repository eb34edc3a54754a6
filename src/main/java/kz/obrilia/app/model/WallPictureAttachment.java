/*
 * Stores one row per link between a wall post and a picture attachment, so a post can have several
 * pictures and a picture can be linked to several posts. Neither foreign field auto-refreshes, so
 * loaded rows hold referenced objects that have only their ids filled in. Both helpers discard any
 * SQLException: getAll then returns an empty list and createOrUpdate returns null.
 */
package kz.obrilia.app.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kz.obrilia.app.utils.DBHelper;

@DatabaseTable(tableName = "wallPictureAttachments")
public class WallPictureAttachment extends BaseObject {
    public static final String FIELD_WALL_ITEM_ID = "wall_item_id";
    public static final String FIELD_PICTURE_ATTACHMENT_ID = "picture_attachment_id";
    private static String TABLE_NAME = "wallPictureAttachments";

    @DatabaseField(columnName = FIELD_WALL_ITEM_ID, foreign = true)
    public WallItem wallItem;

    @DatabaseField(columnName = FIELD_PICTURE_ATTACHMENT_ID, foreign = true)
    public PictureAttachment attachment;

    public WallPictureAttachment() {
    }

    public WallPictureAttachment(WallItem wallItem, PictureAttachment pictureAttachment) {
        this.wallItem = wallItem;
        this.attachment = pictureAttachment;
    }

    public static List<WallPictureAttachment> getAll(final DBHelper dbHelper) {
        List<WallPictureAttachment> result = new LinkedList<WallPictureAttachment>();
        Dao<WallPictureAttachment, Integer> wallPictureAttachmentDao = dbHelper.getWallPictureAttachment();
        try {
            // On SQLException the initial empty list is returned, so an empty result can also mean
            // the query failed.
            result = wallPictureAttachmentDao.queryForAll();
        } catch (SQLException ignored) {

        }

        return result;
    }

    public static Dao.CreateOrUpdateStatus createOrUpdate(final DBHelper dbHelper, final WallPictureAttachment wallPictureAttachment) {
        Dao<WallPictureAttachment, Integer> wallPictureAttachmentDao = dbHelper.getWallPictureAttachment();
        Dao.CreateOrUpdateStatus status = null;
        try {
            status = wallPictureAttachmentDao.createOrUpdate(wallPictureAttachment);
        } catch (SQLException ignored) {

        }
        return status;
    }
}
