/*
 * Defines the WorkManager job that MyFirebaseMessagingService enqueues for each message; doWork
 * only logs a line and reports success.
 */
package com.ixvebex.swap.Api

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {


    override fun doWork(): Result {
        Log.d(TAG, "Performing long running task in scheduled job")


        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }


  companion object {
        private val TAG = "MyWorker"
  }




}
