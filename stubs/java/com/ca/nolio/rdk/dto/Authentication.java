// Stand-in for the action helper library's enum of the authentication a REST call uses.
package com.ca.nolio.rdk.dto;

public enum Authentication {
	BASIC
}
