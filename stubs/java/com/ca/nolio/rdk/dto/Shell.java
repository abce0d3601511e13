// Stand-in for the action helper library's enum of the shell a script action runs in.
package com.ca.nolio.rdk.dto;

public enum Shell {
	DEFAULT_OS
}
