/*
 * Stand-in for the host application's TransactionService, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.db;

public interface TransactionService {

	void executeTransaction(Runnable work);
}
