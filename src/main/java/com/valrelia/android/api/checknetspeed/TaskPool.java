/*
 * Wraps a fixed-size executor whose threads are all named TaskPool and marked as daemons, so they
 * do not keep the process alive; submit logs the domain and the map's keys, then queues the task.
 */
package com.valrelia.android.api.checknetspeed;

import com.fast.android.dns.DnsRecord;
import com.valrelia.android.utils.LogUtils;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A fixed number of daemon threads that run the resolve tasks DnsResultCache submits.
 */
public class TaskPool {

	private final ExecutorService executor;

	public TaskPool(int threads) {
		executor = Executors.newFixedThreadPool(threads, runnable -> {
			Thread thread = new Thread(runnable, "TaskPool");
			thread.setDaemon(true);
			return thread;
		});
	}

	public Future<?> submit(HashMap<String, DnsRecord[]> domainMap, Callable<?> task, String domain) {
		// The map is read only for this log line and is not passed to the task.
		LogUtils.d("TaskPool", "submit " + domain + " " + domainMap.keySet());
		return executor.submit(task);
	}
}
