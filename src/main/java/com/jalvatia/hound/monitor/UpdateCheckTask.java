/*
 * Runs on a java.util.Timer schedule and, on each tick, asks the given CheckUpdateService to check
 * for updates if needed.
 */
package com.jalvatia.hound.monitor;

import java.util.TimerTask;

import com.jalvatia.hound.database.Logger;

public class UpdateCheckTask extends TimerTask {
    final CheckUpdateService updateService;
	public UpdateCheckTask(CheckUpdateService service){
		updateService = service;
	}
	@Override
	public void run() {
		Logger.d("mx","-------run---------");
		updateService.checkUpdateIfNeeded();
	}

}
