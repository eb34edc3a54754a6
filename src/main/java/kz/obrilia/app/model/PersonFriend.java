/*
 * Links two Person rows as a pair in the "personFriends" table, with helpers to read all pairs and
 * to save one.
 */
package kz.obrilia.app.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;

@DatabaseTable(tableName = "personFriends")
public class PersonFriend extends BaseObject {

    public static final String FIELD_PERSON_ID = "person_id";
    public static final String FIELD_FRIEND_ID = "friend_id";

    /**
     * There is no foreignAutoRefresh, so after a read both Person fields hold only their ids until
     * refreshed.
     */
    @DatabaseField(columnName = FIELD_PERSON_ID, foreign = true)
    public Person person;

    @DatabaseField(columnName = FIELD_FRIEND_ID, foreign = true)
    public Person friend;

    public PersonFriend() {
    }

    public PersonFriend(final Person person, final Person friend) {
        this.person = person;
        this.friend = friend;
    }

    /**
     * An SQLException is swallowed without logging, and the empty list is returned.
     */
    public static List<PersonFriend> getAll(final DBHelper dbHelper) {
        List<PersonFriend> result = new LinkedList<PersonFriend>();

        final Dao<PersonFriend, Integer> friendDao =
                dbHelper.getPersonFriendDao();
        try {
            result = friendDao.queryForAll();
        } catch (SQLException e) {
        }

        return result;
    }

    /**
     * ORMLite's createOrUpdate decides between insert and update by the object's id field. Returns
     * null if it throws.
     */
    public static Dao.CreateOrUpdateStatus createOrUpdate(
            final DBHelper dbHelper, final PersonFriend personFriend) {
        final Dao<PersonFriend, Integer> friendDao =
                dbHelper.getPersonFriendDao();

        Dao.CreateOrUpdateStatus result = null;
        try {
            result = friendDao.createOrUpdate(personFriend);
        } catch (SQLException e) {
            NLog.e(PersonFriend.class, e);
        }

        return result;
    }
}
