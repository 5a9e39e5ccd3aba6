/*
 * Loads diary records for DiaryCursorAdapter rows off the UI thread and binds them when they are
 * ready. AsyncShowEntry binds a cached record at once, or submits an EntryRecordLoader to a thread
 * pool and blanks the row. The worker builds the record_ and posts an EntryDisplayer through the
 * Handler, which runs on the thread that created this loader. There the record is stored in the
 * adapter's records_. It is bound only if rowPositions still maps the row to the same position.
 */
package app.garsanex.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.garsanex.R;
import app.garsanex.db.dbinterface;
import app.garsanex.db.record_;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EntryLoader {

    private dbinterface mDba;

    private Context mContext;

    private DiaryCursorAdapter mDcadapter;

    Handler handler = new Handler();

    private ExecutorService executorService;

    /**
     * The position each row view was last given by getView. A recycled row maps to its new
     * position, so a load that ends later does not bind the old entry into it.
     */
    private Map<View, Integer> rowPositions = new WeakHashMap<View, Integer>();

    private static final String TAG = "DiaryCursorAdapter";

    public EntryLoader(DiaryCursorAdapter dcadapter) {

        mContext = dcadapter.getContext();

        mDcadapter = dcadapter;

        // Creates threads as needed, so quick scrolling can run many loads at once.
        executorService = Executors.newCachedThreadPool();

    }

    private void queueEntryRecord(int position, int recordID, View holder) {

        EntryToLoad p = new EntryToLoad(position, recordID, holder);

        executorService.submit(new EntryRecordLoader(p));

    }

    public void AsyncShowEntry(int position, int recordID, int listCount, View rowView) {

        record_ r = mDcadapter.records_.get(position);

        // Recorded before any bind, so a pending load for this row's previous position sees the
        // mismatch.
        rowPositions.put(rowView, position);

        if (r != null)
            mDcadapter.bindRecord(r, rowView);
        else {
            queueEntryRecord(position, recordID, rowView);
            mDcadapter.bindRecord(null, rowView);
        }

    }

    /**
     * True when records_ already holds a record with the same id at that position, for example
     * when an earlier duplicate load finished first; EntryDisplayer then skips storing, binding
     * and animating.
     */
    boolean isCurrent(EntryToLoad entry) {

        record_ r = mDcadapter.records_.get(entry.position);

        if (r == null) {
            return false;
        }

        return r.getRecordId() == entry.recordId;
    }

    private class EntryToLoad {
        public int position;
        public int recordId;
        public View holder;

        public EntryToLoad(int p, int recID, View v) {

            position = p;
            recordId = recID;
            holder = v;
        }
    }

    class EntryRecordLoader implements Runnable {
        EntryToLoad entry;

        EntryRecordLoader(EntryToLoad en) {
            entry = en;
        }

        @Override
        public void run() {
            try {

                record_ r = new record_(mDcadapter.dba, entry.recordId, true);

                EntryDisplayer ed = new EntryDisplayer(r, entry);

                handler.post(ed);

            } catch (Throwable e) {
                // Nothing is posted on failure, so the slot stays null and the next getView for
                // that position queues another load.
                e.printStackTrace();
            }
        }

    }

    class EntryDisplayer implements Runnable {

        record_ record;

        EntryToLoad entry;

        public EntryDisplayer(record_ r, EntryToLoad en) {

            record = r;

            entry = en;
        }

        public void run() {

            if (isCurrent(entry))
                return;

            if (record != null) {

                // Cached even if the row has moved on, so a later getView for this position binds
                // it without loading.
                mDcadapter.records_.set(entry.position, record);

                // The row now shows another position: it keeps that entry.
                if (!Integer.valueOf(entry.position).equals(rowPositions.get(entry.holder)))
                    return;

                mDcadapter.bindRecord(record, entry.holder);

                // Animates only on API 14 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Animation animation = AnimationUtils.loadAnimation(mContext,
                            R.anim.up_from_bottom3);

                    mDcadapter.lastPosition = entry.position;
                    entry.holder.startAnimation(animation);

                }

            } else
                mDcadapter.bindRecord(null, entry.holder);

        }

    }

}
