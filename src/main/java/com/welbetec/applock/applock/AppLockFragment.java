/*
 * Lists every launcher activity on the device except this app's own package, and lets the user
 * toggle a lock on each row, storing the choice through UserInfoManager. When the view is created,
 * the stored protected list is read first. loadApps then builds one Apps entry per activity with
 * its checked flag, and AppListAdapter binds those entries to rows. Icons and labels load lazily
 * on a three-thread pool and are handed back to the UI through mHandler, and a fetch starts only
 * while the list is idle. The monitoring service is stopped while this screen is resumed and
 * started again on pause if Util.canStartService allows it.
 */
package com.welbetec.applock.applock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetec.applock.R;
import com.welbetec.applock.Util;
import com.welbetec.applock.applock.Lock.OnCheckedChangeListener;
import com.welbetec.applock.db.UserInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class AppLockFragment extends Fragment {
    private Activity mActivity;
    private ListView mList;
    private AppListAdapter mAdapter;
    /**
     * Rows backing the adapter, in the order queryIntentActivities returned them. loadApps appends
     * them, the fetch workers fill in drawable and name, and the lock listener updates isChecked.
     */
    private ArrayList<Apps> mApps = new ArrayList<Apps>();
    private UserInfoManager mUserInfoManager;
    /**
     * Snapshot of the stored protected apps, read once in onViewCreated and used only to set each
     * row's initial checked flag.
     */
    private ArrayList<AppInfo> mUnderProtectedApp;
    private static final int GET_IMAGE = 0;

    /**
     * Message payload carrying a loaded icon and label together with the views and the Apps entry
     * they were requested for, so the handler can tell whether those views still show that entry.
     */
    class AppIcon {
        ImageView icon;
        TextView text;
        Drawable drawable;
        String name = "";
        Apps app;
    }

    /**
     * Built with no looper argument, so it is bound to the thread that constructs the fragment and
     * applies the results posted by fetchImage workers there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_IMAGE:
                    AppIcon appIcon = (AppIcon) msg.obj;
                    ImageView cover = appIcon.icon;
                    Drawable drawable = appIcon.drawable;
                    TextView name = appIcon.text;
                    String info = appIcon.name;
                    // Row views are recycled, and getView tags each icon with its current Apps
                    // entry. A result whose entry is no longer the tag (a reference comparison) is
                    // dropped rather than painting another row's icon.
                    if (cover.getTag() != appIcon.app) {
                        break;
                    }
                    synchronized (name) {
                        cover.setImageDrawable(drawable);
                    }
                    synchronized (cover) {
                        name.setText(info);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUserInfoManager = UserInfoManager.getUserInfoManager(mActivity);
        // Must run before loadApps, which reads mUnderProtectedApp to mark rows; the adapter is
        // created only after mApps is filled.
        mUnderProtectedApp = mUserInfoManager.getAppInfoList();
        mList = view.findViewById(R.id.app_list);
        loadApps();
        mAdapter = new AppListAdapter(mActivity);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The monitor stays stopped for as long as this screen is resumed; onPause starts it
        // again.
        mActivity.stopService(new Intent(mActivity, AppMonitorService.class));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels running and queued icon loads, and results already posted, before the screen
        // goes to the background.
        mAdapter.clearImageFetching();
        // The restart depends on Util.canStartService; when it returns false, the service stays
        // stopped after leaving this screen.
        if (Util.canStartService(mActivity)) {
            mActivity.startService(new Intent(mActivity, AppMonitorService.class));
        }
    }

    /**
     * Queries activities matching ACTION_MAIN with CATEGORY_LAUNCHER and skips this app's own
     * package. A row is checked when a stored entry matches both package and class. For example,
     * with stored {com.a, com.a.Main}, launcher entry com.a/com.a.Main is checked, but
     * com.a/com.a.Other is not.
     */
    private void loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = mActivity.getPackageManager().queryIntentActivities(mainIntent, 0);
        int countOfItem = apps.size();
        int countOfProtectedApps = mUnderProtectedApp.size();
        for (int i = 0; i < countOfItem; i++) {
            String packageName = apps.get(i).activityInfo.packageName;
            String className = apps.get(i).activityInfo.name;
            if (!packageName.equals(AppMonitorService.PACKAGE_NAME)) {
                boolean isChecked = false;
                // The scan continues after a match, and isChecked only ever moves from false to
                // true, so duplicate stored entries give the same result.
                for (int j = 0; j < countOfProtectedApps; j++) {
                    String underProtectedPkgName = mUnderProtectedApp.get(j).mPackageName;
                    String underProtectedClsName = mUnderProtectedApp.get(j).mClassName;
                    if (underProtectedPkgName.equals(packageName) && underProtectedClsName.equals(className)) {
                        isChecked = true;
                    }
                }
                Apps app = new Apps();
                app.info = apps.get(i);
                app.isChecked = isChecked;
                mApps.add(app);
            }
        }
    }

    /**
     * Acts as both adapter and scroll listener so that scroll state can gate icon loading. Fetches
     * start only while mScrollState is idle, a fling cancels them, and a return to idle rebinds
     * the rows so that those still without icons start fetching.
     */
    public class AppListAdapter extends BaseAdapter implements OnScrollListener {
        private LayoutInflater mInflater;
        /**
         * Starts at 0, the value of SCROLL_STATE_IDLE, so the first bind fetches icons before any
         * scroll event arrives.
         */
        private int mScrollState;
        /**
         * Created lazily by fetchImage and discarded by clearImageFetching. Both access it while
         * holding the fragment's monitor.
         */
        private ExecutorService mImageFetchThreadPool;

        public AppListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public Object getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public ImageView icon;
            public TextView name;
            public Lock lock;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when there is none to recycle. Its child views are
            // cached in a ViewHolder stored as the row's tag, so later binds skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.app_item, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.app_icon);
                holder.name = convertView.findViewById(R.id.app_name);
                holder.lock = convertView.findViewById(R.id.app_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String packageName = mApps.get(position).info.activityInfo.packageName;
            // The tag must be set before any fetch is queued, because mHandler compares against it
            // when the result arrives.
            holder.icon.setTag(mApps.get(position));
            // A cached drawable means a worker already ran for this entry, so the cached icon and
            // label are shown with no new fetch.
            if (mApps.get(position).drawable != null) {
                holder.icon.setImageDrawable(mApps.get(position).drawable);
                holder.name.setText(mApps.get(position).name);
            } else {
                holder.icon.setImageResource(R.drawable.default_icon);
                holder.name.setText("loading...");
                // While the list scrolls, the row keeps its placeholder; the idle branch of
                // onScrollStateChanged calls notifyDataSetChanged, which brings the row back here
                // to fetch.
                if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    fetchImage(holder.icon, holder.name, mApps.get(position));
                }
            }
            final String className = mApps.get(position).info.activityInfo.name;
            // The listener is replaced before setLock is called below, so a recycled row's
            // previous listener never receives this row's state. packageName, className and
            // position are the values captured at this bind.
            holder.lock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isLocked) {
                    if (isLocked) {
                        mUserInfoManager.addAppInfo(packageName, className);
                        mApps.get(position).isChecked = true;
                    } else {
                        mUserInfoManager.deleteAppInfo(packageName, className);
                        mApps.get(position).isChecked = false;
                    }
                }
            });
            // Lock.setLock notifies the listener just installed, so each bind also passes the
            // stored state back to addAppInfo or deleteAppInfo.
            if (mApps.get(position).isChecked) {
                holder.lock.setLock(true);
            } else {
                holder.lock.setLock(false);
            }
            return convertView;
        }

        /**
         * The worker loads the icon and label through PackageManager, caches them on the Apps
         * entry, then posts an AppIcon to mHandler. The interrupt checks before and after loading
         * let shutdownNow cancel it, and an interrupted worker posts nothing. A worker interrupted
         * after loading still leaves the cached values on the entry, so later binds use them
         * without fetching again.
         */
        private void fetchImage(final ImageView cover, final TextView name, final Apps app) {
            Runnable imageFetcher = new Runnable() {
                @Override
                public void run() {
                    if (!Thread.interrupted()) {
                        app.drawable = app.info.activityInfo.loadIcon(mActivity.getPackageManager());
                        app.name = app.info.activityInfo.loadLabel(mActivity.getPackageManager()).toString();
                        if (!Thread.interrupted()) {
                            Message msg = new Message();
                            AppIcon temp = new AppIcon();
                            temp.icon = cover;
                            temp.text = name;
                            temp.drawable = app.drawable;
                            temp.name = app.name;
                            temp.app = app;
                            msg.what = GET_IMAGE;
                            msg.obj = temp;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            };
            // Creating the pool and submitting to it under one lock means clearImageFetching
            // cannot null the pool between the check and execute.
            synchronized (AppLockFragment.this) {
                if (mImageFetchThreadPool == null) {
                    mImageFetchThreadPool = Executors.newFixedThreadPool(3);
                }
                mImageFetchThreadPool.execute(imageFetcher);
            }
        }

        /**
         * shutdownNow interrupts running tasks and drops queued ones. Nulling the field makes the
         * next fetchImage build a fresh pool. removeMessages discards results that were posted but
         * not yet handled.
         */
        public void clearImageFetching() {
            synchronized (AppLockFragment.this) {
                if (mImageFetchThreadPool != null) {
                    mImageFetchThreadPool.shutdownNow();
                    mImageFetchThreadPool = null;
                }
            }

            mHandler.removeMessages(GET_IMAGE);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The state is stored before the switch so that the getView calls triggered by
            // notifyDataSetChanged already see the idle state and fetch.
            mScrollState = scrollState;
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    notifyDataSetChanged();
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    // Only a fling cancels loads. A touch scroll (the default branch) lets running
                    // loads finish, but getView starts no new ones until the list is idle.
                    clearImageFetching();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One launcher activity row, holding its lazily loaded icon and label and whether it is
     * locked.
     */
    class Apps {
        ResolveInfo info;
        Drawable drawable;
        String name;
        boolean isChecked;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
