/*
 * Stops a CouchDB service by running an operating-system command and reports its standard output
 * as the Execution Output parameter. execute asks CommandLineExecutorHelper for a CliCommand built
 * from getScriptAction. That ScriptAction holds a Windows and a Linux script plus the input and
 * output parameter lists. The command's ExecutionResult lands in execResult,
 * populateOutputParameters copies its standard output into executionoutput1, and getActionResult
 * builds the final result. The input and output parameter lists are built lazily on first use and
 * then reused for the life of the instance.
 */
package com.ca.couchdb;

import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.FilterType;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.OutputParam;
import com.ca.nolio.rdk.dto.Script;
import com.ca.nolio.rdk.dto.ScriptAction;
import com.ca.nolio.rdk.dto.Shell;
import com.ca.nolio.rdk.dto.VarType;
import com.ca.nolio.rdk.dto.exception.ActionException;
import com.ca.nolio.rdk.template.helper.CommandLineExecutorHelper;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;
import com.nolio.platform.shared.api.ActionDescriptor;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The name and description here repeat the ones set on the ScriptAction in getScriptAction, so a
 * rename has to change both places.
 */
@ActionDescriptor(name = "CouchDB - Stop Service", description = "Stop the CouchDB service.", category="CouchDB")
public class CouchDBStopService extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(CouchDBStopService.class);
	private static final String SCAPE_CHAR = "\\";
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
	/**
	 * Filled on the first getInput call and reused afterwards, so a servicename1 change made after
	 * that call does not reach this list.
	 */
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	/**
	 * Set by execute, either on the calling thread or from the background thread started when the
	 * command does not wait for the process.
	 */
	private ExecutionResult execResult = null;
	
	/**
	 * The default matches the field initializer, so the value is the same whether or not the
	 * platform applies the default.
	 */
	@ParameterDescriptor(
			name = "Service Name",
			description = "The name of the CouchDB service.",
			out = false,
			in = true,
			nullable = true,
			order = 10,
			defaultValueAsString = "Apache CouchDB"
	)
	private String servicename1 = "Apache CouchDB";

	/**
	 * Getter for parameter servicename1
	 * @return a String representing the value for servicename1
	 */
	public String getservicename1() {
		return servicename1;
	}
	/**
	 * Setter for parameter servicename1
	 * @param servicename1 a String representing the value for servicename1
	 */
	public void setservicename1(String servicename1) {
		this.servicename1 = servicename1;
	}

	
	@ParameterDescriptor(
			name = "Execution Output",
			description = "Standard out from the command execution.",
			out = true,
			in = false
	)
	private String executionoutput1;

	/**
	 * Getter for parameter executionoutput1
	 * @return a String representing the value for executionoutput1
	 */
	public String getexecutionoutput1() {
		return executionoutput1;
	}
	/**
	 * Setter for parameter executionoutput1
	 * @param executionoutput1 a String representing the value for executionoutput1
	 */
	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}
	
	@Override
	public ActionResult execute()
	{
		try {
			// Building the command calls getScriptAction, which calls getInput and getOutput, so
			// both parameter lists are cached from this point on.
			final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
			// When true, execResult is set before populateOutputParameters runs. Otherwise the
			// thread is started and execute goes on without waiting for it.
			if (cliCommand.getWaitForProcessToFinish()) {
				execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			} else {
				new Thread() {
					@Override
					public void run() {
						try {
							execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
						} catch (Exception e) {
							// Failures in the background thread are only logged. By then execute
							// has already moved on, so they cannot become a failed ActionResult.
							log.error("Caught exception during background process execution.", e);
						}
					}
				}.start();
			}
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			// A failure while building or synchronously running the command returns here, so
			// output parameters are not populated.
			return new ActionResult(false, e.getMessage());
		}
		populateOutputParameters(execResult);
		return getActionResult();
	}
	 
	    
	private void populateOutputParameters(ExecutionResult result) {
		// A null result leaves executionoutput1 as it was.
		if (result == null) {
			return;
		}
		if (result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			final String value = result.getStandardOutput();
			try {
				// [\s\S]* matches every character, line breaks included, so find matches from the
				// start to the end of the output. For example, for "stopping\nstopped" the
				// filtered value is the whole text.
				final Pattern pattern = Pattern.compile("[\\s\\S]*");
				final Matcher matcher = pattern.matcher(value);
				String filtered = null;
				if (matcher.find()) {
					filtered = matcher.group();
				}
				executionoutput1 = String.valueOf(filtered);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
	}
	
	/**
	 * Returns a failed result if placeholder replacement throws.
	 */
	private ActionResult getActionResult()
	{
		ActionResult actionResult = null;

		try {
			// The template is empty, so a successful result carries an empty message. The
			// replacement calls can still throw, which turns the result into a failure.
			String successMessage = "";
			successMessage = ReplacementsHelper.replaceInputParameters(successMessage, getInput());
			successMessage = ReplacementsHelper.replaceOutputParameters(successMessage, getOutput());
			actionResult = new ActionResult(true, successMessage);
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
			actionResult = new ActionResult(false, "There was an error on the replacement of parameters: " + e.getMessage());
		}
		return actionResult;
	}
	
	/**
	 * Creates outputLocation if it is missing and writes fileContent to rdkScriptOutput.txt there.
	 * overwriteOutput true overwrites the file and false appends. A null overwriteOutput throws
	 * NullPointerException on unboxing.
	 */
	private void createOutputLocationFile(String outputLocation, String fileContent, Boolean overwriteOutput) throws ActionException
	{
		File file = new File(outputLocation);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (SecurityException e) {
				log.error("Caught security exception while creating output location: "+outputLocation);
				throw new ActionException("Security exception while creating output location: "+e.getMessage(), e);
			}
		}
		String filePath =  outputLocation+File.separator+ SCRIPT_OUTPUT;
		try {
			FileWriter writer = new FileWriter(filePath, !overwriteOutput);
			writer.write(fileContent);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: "+e.getMessage(), e);
		}
	}
	
	private List<InputParam> getInput()
	{
		if (this.inputParameters == null) {
			this.inputParameters = new ArrayList<>();
			InputParam param = null;
			param = new InputParam();
			// "Service Name" is the key that the ${Service Name} placeholder in the Windows script
			// refers to, so renaming one means renaming the other.
			param.setName("Service Name");
			param.setVariableName("servicename");
			param.setType(VarType.String);
			param.setValue(servicename1);
			this.inputParameters.add(param);

		}
		return this.inputParameters;
	}
	private List<OutputParam> getOutput()
	{
		if (this.outputParameters == null) {
			this.outputParameters = new ArrayList<>();
			OutputParam param = null;
			param = new OutputParam();
			param.setName("Execution Output");
			param.setVariableName("executionoutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			// This value is copied only when the list is first built. execute reaches getOutput
			// through getScriptAction before the output is populated, so it holds what
			// executionoutput1 held at that moment.
			param.setFilterValue(this.executionoutput1);
			this.outputParameters.add(param);

		}
		return this.outputParameters;
	}
	private List<Script> getScripts() {
		List<Script> scripts = new ArrayList<>();
		Script script = null;
		script = new Script();
		script.setOsType(OS.WINDOWS);
		// The quotes keep a service name with spaces, such as the default "Apache CouchDB", as a
		// single argument to net stop.
		script.setContent("net stop \"${Service Name}\"");
		script.setExecDir("");
		// Both scripts share the same timeout, overwrite and wait settings. Only the OS type and
		// the command differ.
		script.setTimeout(30);
		script.setOverwriteOutput(true);
		script.setWaitForProcess(true);
		script.setEnvVariables(new ArrayList<>());
		scripts.add(script);
		script = new Script();
		script.setOsType(OS.LINUX);
		// This command has no placeholder, so the Service Name input affects only the Windows
		// script.
		script.setContent("sudo service couchdb stop");
		script.setExecDir("");
		script.setTimeout(30);
		script.setOverwriteOutput(true);
		script.setWaitForProcess(true);
		script.setEnvVariables(new ArrayList<>());
		scripts.add(script);
		return scripts;
	}
	private ScriptAction getScriptAction() {
		ScriptAction scriptAction = new ScriptAction();
		scriptAction.setShellType(Shell.DEFAULT_OS);
		scriptAction.setScripts(getScripts());
		scriptAction.setInputParamList(getInput());
		scriptAction.setOutputParamList(getOutput());
		scriptAction.setName("CouchDB - Stop Service");
		scriptAction.setDescription("Stop the CouchDB service.");
		// The category and success message here are empty, while the descriptor gives the category
		// "CouchDB".
		scriptAction.setCategory("");
		scriptAction.setSuccessMessage("");
		return scriptAction;
	}
}
