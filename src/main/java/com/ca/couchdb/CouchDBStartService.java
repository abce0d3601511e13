/*
 * Starts CouchDB as an operating-system service by running a service command chosen per OS and
 * stores the command's standard output in the "Execution Output" parameter. execute turns the
 * ScriptAction from getScriptAction into a CliCommand through CommandLineExecutorHelper and runs
 * it inline or on a new thread. It then copies stdout into executionoutput1 and builds the result
 * message through ReplacementsHelper. The input and output lists are created once per instance on
 * first use and reused by both the script action and the result message. The Windows command uses
 * the Service Name input; the Linux command uses a fixed service name.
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

@ActionDescriptor(name = "CouchDB - Start Service", description = "Start the CouchDB server as a service.", category = "CouchDB" )
public class CouchDBStartService extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(CouchDBStartService.class);
    
    private static final String SCAPE_CHAR = "\\";
    /**
     * Static, non-final file name that createOutputLocationFile writes inside the given folder.
     */
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;
    /**
     * Shared by execute and the background thread; populateOutputParameters reads it.
     */
    private ExecutionResult execResult = null;

    /**
     * The default "Apache CouchDB" is set in both the annotation and the field initializer, so a
     * new instance holds it before any setter call.
     */
    @ParameterDescriptor(name = "Service Name", description = "The name of the CouchDB service.", out = false, in = true, nullable = true, order = 10, defaultValueAsString="Apache CouchDB")
    private String servicename1 = "Apache CouchDB";
    
    public String getservicename1() {
        return this.servicename1;
    }
    public void setservicename1(String servicename1) {
        this.servicename1 = servicename1;
    }
    /**
     * Output only; populateOutputParameters fills it from standard output.
     */
    @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
    private String executionoutput1;
    
    public String getexecutionoutput1() {
        return this.executionoutput1;
    }
    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }  
    
    @Override
    public ActionResult execute() {

        try {
            final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
            // Both scripts in this class set waitForProcess to true; the background branch is kept
            // for commands whose helper result does not wait.
            if (cliCommand.getWaitForProcessToFinish()) {
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            } else {
                // The thread is not joined and only logs its exceptions, so a failure on this path
                // never changes the returned ActionResult.
                new Thread() {
                    public void run() {
                        try {
                            execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
                        } catch (Exception e) {
                            log.error("Caught exception during background process execution.", e);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            // Building or running the command inline failed: the result carries the exception
            // message and output is not populated.
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.getMessage());
        }
        // Reads execResult at once. On the background path that field may still be null, and
        // populateOutputParameters then returns without setting output.
        populateOutputParameters(execResult);
        return getActionResult();
    }
    
    private void populateOutputParameters(ExecutionResult res) {
        
        if (res == null) {
            return;
        }
        
        // An empty result also leaves executionoutput1 unchanged.
        if (res.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }
        
        String propValue = null;
        
        // stdout that is null or empty is skipped.
        if (StringUtils.isNotEmpty(res.getStandardOutput())) {
            String stdout = res.getStandardOutput();
            
                //Filter: REGEX
                try {
                    // [\s\S]* matches every character, newlines included, so find matches at index
                    // 0 and group is the whole stdout, e.g. "The service was started.\r\n" is kept
                    // as is.
                    Pattern pattern = Pattern.compile("[\\s\\S]*");
                    Matcher matcher = pattern.matcher(stdout);
                    if (matcher.find())
                        propValue = matcher.group(); 
                    // propValue cannot be null here because the pattern always matches, so this
                    // stores stdout unchanged.
                    executionoutput1 = String.valueOf(propValue);
                } catch (PatternSyntaxException pse) { //Syntax error in expression
                    log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
                } catch (Exception e) { //Any other unexpected error
                    log.error("Caught exception during populating output parameter: Execution Output", e);
                }        
        }
    }
    
    /**
     * Returns a failed result instead of throwing if parameter replacement fails. The message
     * template is the empty string.
     */
    private ActionResult getActionResult() {
        ActionResult actionResult = null;
        try {
            // Uses the lists cached at the first getScriptAction call, with the field values
            // captured then.
            actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(
                    ReplacementsHelper.replaceInputParameters("", getInput()), getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
            actionResult = new ActionResult(false, "There was an error on the replacement of parameters: " + e.getMessage());
        }
        return actionResult;
    }

	/**
	 * Makes the folder with mkdirs when it does not exist, then writes outputString to
	 * SCRIPT_OUTPUT there. overwriteOutput must be non-null because it is unboxed.
	 */
	private void createOutputLocationFile(String location, String outputString, Boolean overwriteOutput) throws ActionException{
        
		// Check if output folder exists
        File outputLocation = new File(location);
        if (!outputLocation.exists()) {
            try {
                outputLocation.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + location);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        }
        
        // Open an output stream
        String logFile = location + File.separator + SCRIPT_OUTPUT;
        FileWriter fstream;
        try {
        	// Append mode is the negation of overwriteOutput: true truncates the file, false adds
        	// to its end.
        	fstream = new FileWriter(logFile, !overwriteOutput);
            fstream.write( outputString );
            fstream.flush();
            fstream.close();
        } catch (IOException e) {
        	log.error("Caught IO exception during writing to file");
        	throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }    	
        
	}
    
    /**
     * Built once; the stored Service Name value is whatever servicename1 held at the first call.
     */
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam param = null;

        //Parameter: Service Name
            param = new InputParam();
            param.setName("Service Name");
            param.setVariableName("servicename");
            param.setType(VarType.String);
            param.setValue(servicename1);
            inputParameters.add(param);
        }
        return inputParameters;
    }
    
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam param = null;

        //Parameter: Execution Output
            param = new OutputParam();
            param.setName("Execution Output");
            param.setVariableName("executionoutput");
            param.setType(VarType.String);
            param.setFilterType(FilterType.REGEX);
            // The filter value is captured from executionoutput1 when the list is first built,
            // which in execute is before the command runs.
            param.setFilterValue(executionoutput1);
            outputParameters.add(param);
        }
        return outputParameters;
    }

    /**
     * Builds a new list per call, with one Windows entry and one Linux entry, both waiting for the
     * process, with timeout 30 and no execution directory.
     */
    private List<Script> getScripts() {
        List<Script> listScript = new ArrayList<Script>();
        Script script = null;

        //Script: Windows
        script = new Script();
        script.setOsType(OS.WINDOWS);
        // The placeholder is wrapped in escaped double quotes, so a name with spaces, such as the
        // default "Apache CouchDB", stays one argument to net start.
        script.setContent("net start \"${Service Name}\"");
        script.setExecDir("");
        script.setTimeout(30);
        script.setOverwriteOutput(true);
        script.setWaitForProcess(true);
        listScript.add(script);

        //Script: Linux
        script = new Script();
        script.setOsType(OS.LINUX);
        // The Linux command names the couchdb service directly and ignores the Service Name input.
        script.setContent("sudo service couchdb start");
        script.setExecDir("");
        script.setTimeout(30);
        script.setOverwriteOutput(true);
        script.setWaitForProcess(true);
        listScript.add(script);

        return listScript;
    }

    /**
     * Category and success message are empty; name and description match the ActionDescriptor.
     */
    private ScriptAction getScriptAction() {
        ScriptAction scriptAction = new ScriptAction();
        scriptAction.setShellType(Shell.DEFAULT_OS);
        scriptAction.setScripts(getScripts());
        scriptAction.setInputParamList(getInput());
        scriptAction.setOutputParamList(getOutput());
        scriptAction.setName("CouchDB - Start Service");
        scriptAction.setDescription("Start the CouchDB server as a service.");
        scriptAction.setCategory("");
        scriptAction.setSuccessMessage("");

        return scriptAction;
    }
}
