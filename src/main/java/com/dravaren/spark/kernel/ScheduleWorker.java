/*
 * Runs a deferred request given as a URI string under the input key "uri". A scheduler URI with
 * host start_service enqueues work for the JobIntentService named in the class query parameter,
 * with the decoded payload parameter as the intent data. Any other URI is opened with an
 * ACTION_VIEW intent in a new task. Every path that returns reports success, including an unknown
 * class name.
 */
package com.dravaren.spark.kernel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleWorker extends Worker
{
    Context m_Context;

    String TAG = "ScheduleWorker";

    public ScheduleWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        m_Context = context;
    }

    @Override
    public Result doWork() {
        Data inputData = getInputData();
        String data = inputData.getString("uri");

        Uri uri = Uri.parse(data);

        Log.d(TAG, "doWork: " + data );

        if (uri.getScheme().compareTo("scheduler") == 0 &&
                uri.getHost().compareTo("start_service") == 0)
        {
            Intent intent = new Intent();
            String serviceClassName = uri.getQueryParameter("class");
            try {
                Class<?> javaClass = Class.forName(serviceClassName);
                // The payload is URI-decoded once and then parsed, so it travels as an encoded URI
                // inside the query parameter.
                intent.setData(Uri.parse(Uri.decode(uri.getQueryParameter("payload"))));
                // The job id is the same for all work of one service class and differs between
                // classes, as the job scheduler keys jobs by id.
                JobIntentService.enqueueWork(m_Context, javaClass, serviceClassName.hashCode(), intent);

            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Class not found exception: " + serviceClassName);
            }
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Starting an activity from a non-Activity context such as this worker's requires the
            // new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_Context.startActivity(intent);
        }

        // Indicate whether the task finished successfully with the Result
        return Result.success();
    }
}
