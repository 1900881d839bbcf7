/*
 * Stand-in for org.litepal.LitePal (LitePal, not served here): stores LitePalSupport models in an
 * Android SQLite database. The app's application class calls initialize(Context); the database's
 * name and version come from the app's assets/litepal.xml (<dbname value="..."/>, <version
 * value="..."/>), the file being <dbname>.db. Each model class gets its table on first use, so no
 * mapping list is needed. The *Async calls run on LitePal's worker thread and report to their
 * listener on the main thread.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.DataHandler;
import org.litepal.crud.LitePalSupport;
import org.litepal.crud.async.FindMultiExecutor;
import org.litepal.crud.async.SaveExecutor;
import org.litepal.crud.async.UpdateOrDeleteExecutor;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Collection;

public class LitePal {
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    /** Called by the app's application class; the database opens on first use. */
    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sHelper = null;
    }

    /** The where clause first, then the values for its '?' placeholders. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Every row of the model's table. */
    public static <T> FindMultiExecutor<T> findAllAsync(Class<T> modelClass) {
        return new FindMultiExecutor<>(() -> DataHandler.find(modelClass));
    }

    /** Saves every model in one transaction; the listener hears false if any failed (then none is stored). */
    public static <T extends LitePalSupport> SaveExecutor saveAllAsync(Collection<T> collection) {
        return new SaveExecutor(() -> {
            try {
                DataHandler.saveAll(collection);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    public static UpdateOrDeleteExecutor deleteAllAsync(Class<?> modelClass, String... conditions) {
        return new UpdateOrDeleteExecutor(() -> DataHandler.deleteAll(modelClass, conditions));
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            if (sContext == null) throw new IllegalStateException("LitePal.initialize(Context) has not been called");
            String name = null;
            int version = 0;
            try (InputStream in = sContext.getAssets().open("litepal.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Only dbname and version are read here; LitePal also reads the <list> of
                    // mapping classes and makes tables only for those.
                    if (event != XmlPullParser.START_TAG) continue;
                    if ("dbname".equals(parser.getName())) name = parser.getAttributeValue(null, "value");
                    if ("version".equals(parser.getName())) version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                }
            } catch (Exception e) {
                throw new IllegalStateException("assets/litepal.xml is missing or unreadable", e);
            }
            if (name == null || version < 1) throw new IllegalStateException("assets/litepal.xml needs a dbname and a version of 1 or more");
            sHelper = new SQLiteOpenHelper(sContext, name.endsWith(".db") ? name : name + ".db", null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are made on the first use of each model class
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }
}
