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
	public UserIdentity login(String arg0, Object arg1, ServletRequest arg2) {
		//TODO Implement login
		return null;
	}

	@Override
	public void logout(UserIdentity arg0) {
		//TODO Implement logout
	}

	@Override
	public void setIdentityService(IdentityService arg0) {
		identityService = arg0;
	}

	@Override
	public boolean validate(UserIdentity arg0) {
		// TODO Validate user
		return false;
	}


}
