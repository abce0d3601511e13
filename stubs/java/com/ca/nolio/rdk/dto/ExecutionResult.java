// Stand-in for the action helper library's result of a command: its standard output and error.
package com.ca.nolio.rdk.dto;

public class ExecutionResult {

	private final String standardOutput;
	private final String standardError;

	public ExecutionResult(String standardOutput, String standardError) {
		this.standardOutput = standardOutput;
		this.standardError = standardError;
	}

	public String getStandardOutput() {
		return standardOutput;
	}

	public boolean isEmpty() {
		return standardOutput.isEmpty() && standardError.isEmpty();
	}
}
