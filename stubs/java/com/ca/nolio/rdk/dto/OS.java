// Stand-in for the action helper library's enum of the operating system a script is for.
package com.ca.nolio.rdk.dto;

public enum OS {
	WINDOWS, LINUX
}
