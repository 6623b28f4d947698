/*
 * Runs the application's task-removal handling when one of the app's tasks is removed and no tasks
 * remain. The task count comes from a helper chosen once by API level: getAppTasks on Lollipop and
 * later, getRecentTasks before that. Binding is not supported.
 */
package cz.dorvezo.softphone.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Application;

import java.util.List;

public class ExitService extends Service {

    /**
     * Api21 extends Api19, so this field can hold either one; it is chosen once when the class
     * loads.
     */
    private static Api19 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new Api21() : new Api19();

    @Override
    public void onTaskRemoved(@NonNull Intent rootIntent) {
        // Only a count of 0 calls the handler, and a missing ActivityManager or task list also
        // counts as 0.
        if (API.getTaskCount(this) <= 0) {
            Application.instance().onTaskRemoved();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        return null;
    }

    private static class Api19 {
        public int getTaskCount(ExitService exitService) {
            ActivityManager am = (ActivityManager) exitService.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return 0;
            }
            // RECENT_WITH_EXCLUDED also counts tasks hidden from the recents list.
            List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
            return recentTasks != null ? recentTasks.size() : 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Api21 extends Api19 {
        @Override
        public int getTaskCount(ExitService exitService) {
            ActivityManager am = (ActivityManager) exitService.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return 0;
            }
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            return appTasks != null ? appTasks.size() : 0;
        }
    }

}
