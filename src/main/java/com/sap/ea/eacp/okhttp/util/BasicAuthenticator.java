package com.sap.ea.eacp.okhttp.util;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAuthenticator implements Authenticator {
	private static final Logger LOG = LoggerFactory.getLogger(BasicAuthenticator.class);

	private String user;
	private String pwd;

	public BasicAuthenticator(String user, String pwd) {
		this.user = user;
		this.pwd = pwd;
	}

	@Override
	public Request authenticate(Route route, Response response) throws IOException {
		// OkHttp calls this after a 401 and retries the returned request. The header is replaced
		// rather than added; once these credentials were refused, the 401 is returned.
		String credential = Credentials.basic(user, pwd);
		if (credential.equals(response.request().header("Authorization"))) {
			return null;
		}
		return response.request().newBuilder().header("Authorization", credential).build();
	}
}
