// Stands in for the host's start of WorkManager: on a device the manifest's androidx.startup
// InitializationProvider initialises it before App.onCreate, in the app's default process, with
// background threads. Robolectric installs no manifest providers and reports no process name, so
// here WorkManager starts on first use for each Application (one per test), with the package as
// default process name, its workers run on a background thread as on a device, its own
// bookkeeping on the calling thread and an in-memory work database.
package androidx.work.impl;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WorkManagerImpl.class, isInAndroidSdk = false)
public class ShadowWorkManagerImpl {
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "WorkManager worker");
        thread.setDaemon(true);
        return thread;
    });

    @Implementation
    protected static WorkManagerImpl getInstance(Context context) {
        Context app = context.getApplicationContext();
        WorkManagerImpl current = WorkManagerImpl.getInstance();
        if (current == null || current.getApplicationContext() != app) {
            Executor direct = Runnable::run;
            Configuration configuration = new Configuration.Builder().setExecutor(BACKGROUND).setTaskExecutor(direct)
                    .setDefaultProcessName(app.getPackageName()).build();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                    new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        }
        return WorkManagerImpl.getInstance();
    }
}
