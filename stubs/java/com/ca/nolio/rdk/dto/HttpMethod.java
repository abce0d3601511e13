// Stand-in for the action helper library's enum of the HTTP method of a REST call.
package com.ca.nolio.rdk.dto;

public enum HttpMethod {
	GET, PUT, POST, DELETE
}
