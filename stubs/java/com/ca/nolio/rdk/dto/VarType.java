// Stand-in for the action helper library's enum of the type of a parameter.
package com.ca.nolio.rdk.dto;

public enum VarType {
	String, Integer
}
