// Stand-in for the action helper library's output parameter: ReplacementsHelper puts its filter
// value, which the actions set to the output's value, in place of ${name}.
package com.ca.nolio.rdk.dto;

public class OutputParam {

	private String name;
	private String variableName;
	private VarType type;
	private FilterType filterType;
	private String filterValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public void setType(VarType type) {
		this.type = type;
	}

	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	public String getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}
}
