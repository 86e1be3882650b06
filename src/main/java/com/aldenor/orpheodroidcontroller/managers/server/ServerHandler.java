/*
 * Callback with empty default methods; subclasses override those they need to receive server-check
 * results.
 */
package com.aldenor.orpheodroidcontroller.managers.server;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;

public class ServerHandler {
	public void onFailure(Throwable ex){};
	/**
	 * Receives null when no registered server answered the check.
	 */
	public void onCheckedServers(Server server){};
}
