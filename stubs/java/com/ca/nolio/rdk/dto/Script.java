// Stand-in for the action helper library's script: one shell command for one operating system.
package com.ca.nolio.rdk.dto;

import java.util.List;

public class Script {

	private OS osType;
	private String content;
	private String execDir;
	private int timeout;
	private boolean overwriteOutput;
	private boolean waitForProcess;
	private List<String> envVariables;

	public OS getOsType() {
		return osType;
	}

	public void setOsType(OS osType) {
		this.osType = osType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExecDir() {
		return execDir;
	}

	public void setExecDir(String execDir) {
		this.execDir = execDir;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setOverwriteOutput(boolean overwriteOutput) {
		this.overwriteOutput = overwriteOutput;
	}

	public boolean getWaitForProcess() {
		return waitForProcess;
	}

	public void setWaitForProcess(boolean waitForProcess) {
		this.waitForProcess = waitForProcess;
	}

	/**
	 * Each entry is NAME=VALUE.
	 */
	public List<String> getEnvVariables() {
		return envVariables;
	}

	public void setEnvVariables(List<String> envVariables) {
		this.envVariables = envVariables;
	}
}
