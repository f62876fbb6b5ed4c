package com.ibm.juno.microservice.oidc;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

/*
 * OIDC login service; login, logout and validation are not implemented yet.
 */
public class OidcLoginService implements LoginService {
	
	/**
	 * Jetty's DefaultIdentityService is used until the container supplies another through
	 * setIdentityService.
	 */
	private IdentityService identityService = new DefaultIdentityService(); 
			
	@Override
	public IdentityService getIdentityService() {
		return identityService;
	}

	public String getName() {
		return "OIDC";
	}

	@Override
	public UserIdentity login(String username, Object credentials, ServletRequest request) {
		//TODO Implement login
		return null;
	}

	@Override
	public void logout(UserIdentity user) {
		//TODO Implement logout
	}

	@Override
	public void setIdentityService(IdentityService identityService) {
		this.identityService = identityService;
	}

	@Override
	public boolean validate(UserIdentity user) {
		// TODO Validate user
		return false;
	}


}
