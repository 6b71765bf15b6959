/*
 * Holds one ServiceResponseContent in a single field with a plain getter and setter.
 */
package com.minetia.gblibrary.util;

public class ServiceResponse {
	
	private ServiceResponseContent serviceResponse;

	public ServiceResponseContent getServiceResponse() {
		return serviceResponse;
	}

	public void setServiceResponse(ServiceResponseContent serviceResponse) {
		this.serviceResponse = serviceResponse;
	}


}
