// Stand-in for the action helper library's enum of how an output parameter's value is filtered.
package com.ca.nolio.rdk.dto;

public enum FilterType {
	REGEX
}
