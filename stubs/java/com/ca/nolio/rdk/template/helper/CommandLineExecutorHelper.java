// Stand-in for the action helper library's command runner: builds the command of a script action
// for this operating system and runs it with ProcessBuilder.
package com.ca.nolio.rdk.template.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.Script;
import com.ca.nolio.rdk.dto.ScriptAction;
import com.ca.nolio.rdk.dto.exception.ActionException;

public class CommandLineExecutorHelper {

	/**
	 * Picks the script for this operating system and fills its content and exec dir from the action's
	 * input parameters.
	 */
	public static CliCommand getExecutionCommand(ScriptAction scriptAction) throws ActionException {
		OS os = System.getProperty("os.name").startsWith("Windows") ? OS.WINDOWS : OS.LINUX;
		for (Script script : scriptAction.getScripts()) {
			if (script.getOsType() == os) {
				String content = ReplacementsHelper.replaceInputParameters(script.getContent(), scriptAction.getInputParamList());
				String execDir = ReplacementsHelper.replaceInputParameters(script.getExecDir(), scriptAction.getInputParamList());
				List<String> command = os == OS.WINDOWS ? Arrays.asList("cmd.exe", "/c", content)
						: Arrays.asList("/bin/sh", "-c", content);
				return new CliCommand(command, execDir, script.getTimeout(), script.getEnvVariables(),
						script.getWaitForProcess());
			}
		}
		throw new ActionException("No script for " + os + " in " + scriptAction.getScripts().size() + " scripts", null);
	}

	/**
	 * Runs the command in its exec dir (the current one when empty) and waits up to its timeout. A
	 * command past the timeout is killed, and one that exits non-zero throws with its stderr.
	 */
	public static ExecutionResult executeCommand(CliCommand cliCommand) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(cliCommand.getCommand());
		if (StringUtils.isNotEmpty(cliCommand.getExecDir())) {
			builder.directory(new File(cliCommand.getExecDir()));
		}
		if (cliCommand.getEnvVariables() != null) {
			for (String variable : cliCommand.getEnvVariables()) {
				builder.environment().put(StringUtils.substringBefore(variable, "="), StringUtils.substringAfter(variable, "="));
			}
		}
		Process process = builder.start();
		Drain stdout = new Drain(process.getInputStream());
		Drain stderr = new Drain(process.getErrorStream());
		if (!process.waitFor(cliCommand.getTimeout(), TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new ActionException("Command timed out after " + cliCommand.getTimeout() + " seconds: "
					+ cliCommand.getCommand(), null);
		}
		stdout.join();
		stderr.join();
		if (process.exitValue() != 0) {
			throw new ActionException("Command exited with code " + process.exitValue() + ": " + stderr.text(), null);
		}
		return new ExecutionResult(stdout.text(), stderr.text());
	}

	/**
	 * Reads a stream to its end on its own thread, so that a full pipe never blocks the process.
	 */
	private static class Drain extends Thread {

		private final InputStream in;
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Drain(InputStream in) {
			this.in = in;
			start();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// The process closed the stream: keep what was read.
			}
		}

		String text() {
			return new String(bytes.toByteArray(), Charset.defaultCharset());
		}
	}
}
