/*
 * Keeps one lazily created instance that owns a task pool and submits domain tasks to it. Each
 * task reports back by sending the caller's domain map to the caller's Handler.
 */
package com.valrelia.android.api.checknetspeed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fast.android.dns.DnsRecord;
import com.valrelia.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

public class DnsResultCache {
	private static DnsResultCache single = null;

	public ArrayList<HashMap<String, DnsRecord[]>> results = null;
	public TaskPool pool = null;
	int pendingCount = 0;

	private DnsResultCache() {
		init();
	}

	public static DnsResultCache getInstance() {
		if (single == null) {
			single = new DnsResultCache();
		}

		return single;
	}

	private void init() {
		pool = new TaskPool(5);
		results = new ArrayList<HashMap<String, DnsRecord[]>>();
	}


	public void resolveAsync(final Handler handler,final HashMap<String, DnsRecord[]> domainMap,
			String domain) {
		// Posts the domain map to the handler (what = 1) with the first domain key in the data bundle
		Callable resolveExecutor = new Callable() {
			public HashMap<String, DnsRecord[]> resolve() {
				Message message = new Message();
				message.what = 1;
				// Logs the domain passed to resolveAsync, which need not match the key placed in
				// the bundle.
				LogUtils.e(domain);

				Bundle bundle = new Bundle();
				Iterator<Map.Entry<String, DnsRecord[]>> iter = domainMap.entrySet().iterator();
				// Only the first entry the map's iterator returns is read. With several domains in
				// a HashMap that order is not defined, and an empty map sends a message with no
				// "domain" entry.
				if (iter.hasNext()) {
					Map.Entry<String, DnsRecord[]> entry = iter.next();
					String key = entry.getKey();
					bundle.putString("domain", key);
				}

				message.obj = domainMap;
				message.setData(bundle);
				handler.sendMessage(message);

				return domainMap;
			}

			@Override
			public Object call() {
				return resolve();

			}

		};

		// The map and domain go to the pool along with the task, and the message is sent whenever
		// the pool calls the task.
		pool.submit(domainMap, resolveExecutor, domain);
	}

	public void release() {

	}

}
