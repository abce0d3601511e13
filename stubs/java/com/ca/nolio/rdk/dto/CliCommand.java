// Stand-in for the action helper library's command line: what CommandLineExecutorHelper builds
// from a script and then runs.
package com.ca.nolio.rdk.dto;

import java.util.List;

public class CliCommand {

	private final List<String> command;
	private final String execDir;
	private final int timeout;
	private final List<String> envVariables;
	private final boolean waitForProcessToFinish;

	public CliCommand(List<String> command, String execDir, int timeout, List<String> envVariables,
			boolean waitForProcessToFinish) {
		this.command = command;
		this.execDir = execDir;
		this.timeout = timeout;
		this.envVariables = envVariables;
		this.waitForProcessToFinish = waitForProcessToFinish;
	}

	public List<String> getCommand() {
		return command;
	}

	public String getExecDir() {
		return execDir;
	}

	/**
	 * In seconds.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Each entry is NAME=VALUE.
	 */
	public List<String> getEnvVariables() {
		return envVariables;
	}

	public boolean getWaitForProcessToFinish() {
		return waitForProcessToFinish;
	}
}
