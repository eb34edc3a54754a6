package kz.obrilia.app.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.Serializable;
import java.sql.SQLException;

import kz.obrilia.app.utils.DBHelper;

public abstract class BaseObject<T> implements Serializable {
    public static final String FIELD_ID = "_id";

    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    public long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Looks up the first row whose _id equals id and casts it to BaseObject; returns null when
     * there is no row or the query throws SQLException, whose stack trace is printed.
     */
    public BaseObject<? extends BaseObject<T>> getById(DBHelper helper, Class<T> clazz, long id) {
        BaseObject object = null;
        try {
            Dao<T, Integer> dao = helper.getDao(clazz);
            PreparedQuery<T> query = dao.queryBuilder()
                    .where()
                    .eq(FIELD_ID, id)
                    .prepare();
            object = (BaseObject) dao.queryForFirst(query);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return object;
    }

    public interface FetchObjectListener {
        void onFinish(BaseObject object);
        void onError();
    }
}
