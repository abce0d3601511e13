// Stand-in for the action helper library's script action: an action's scripts, one per operating
// system, with the input parameters that their placeholders name.
package com.ca.nolio.rdk.dto;

import java.util.List;

public class ScriptAction {

	private Shell shellType;
	private List<Script> scripts;
	private List<InputParam> inputParamList;
	private List<OutputParam> outputParamList;
	private String name;
	private String description;
	private String category;
	private String successMessage;

	public void setShellType(Shell shellType) {
		this.shellType = shellType;
	}

	public List<Script> getScripts() {
		return scripts;
	}

	public void setScripts(List<Script> scripts) {
		this.scripts = scripts;
	}

	public List<InputParam> getInputParamList() {
		return inputParamList;
	}

	public void setInputParamList(List<InputParam> inputParamList) {
		this.inputParamList = inputParamList;
	}

	public void setOutputParamList(List<OutputParam> outputParamList) {
		this.outputParamList = outputParamList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}
}
