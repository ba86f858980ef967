/*
 * Wraps a destination configuration with a local property map that callers may override, and
 * derives from it the proxy choice, the base URL, enum-valued options, authentication headers and
 * TLS objects. Property lookups go through getProperty, which prefers the map (the configuration's
 * properties copied at construction, then any overrides) and falls back to the configuration
 * itself. The proxy type decides both which proxy getProxy returns and whether getBaseUrl turns
 * https into http. buildCustomTrustManager must run before buildSocketFactory, because only that
 * method fills the key managers the socket factory uses.
 */
package com.sap.ea.eacp.okhttp.destinationclient.configuration;

import com.sap.cloud.account.TenantContext;
import com.sap.core.connectivity.api.authentication.AuthenticationHeader;
import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.AuthenticationType;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.ConnectionPooling;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Cookies;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.CustomProperties;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.ProxyType;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.XForward;
import com.sap.ea.eacp.okhttp.util.HttpsUrlConverter;

import static com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Properties.AUTHENTICATION;
import static com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Properties.PASSWORD;
import static com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Properties.PROXY_TYPE;
import static com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Properties.TRUST_ALL;
import static com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Properties.TRUST_STORE_PASSWORD;
import static com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Properties.URL;
import static com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.Properties.USER;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and interprets a {@link DestinationConfiguration}.
 */
class DestinationReader {

    private static final Logger LOG = LoggerFactory.getLogger(DestinationReader.class);

    private final DestinationConfiguration destinationConfiguration;
    /**
     * Null until buildCustomTrustManager stores the key store's managers here; buildSocketFactory
     * reads it afterwards.
     */
    private KeyManager[] keyManagers;
    /**
     * Later puts win, so an override key replaces the value copied from the configuration.
     */
    private final Map<String, String> properties;

    /**
     * The configuration must be non-null, since its properties are copied right away.
     */
    public DestinationReader(final DestinationConfiguration config) {
        this.properties = new HashMap<>();
        this.destinationConfiguration = config;
        properties.putAll(config.getAllProperties());
    }

    public DestinationReader(DestinationConfiguration config,
                             Map<String, String> overrideProperties) {
        this(config);
        // For example, an override "ProxyType" set to "Internet" replaces a copied "OnPremise" for
        // every later lookup.
        properties.putAll(overrideProperties);
    }

    public DestinationConfiguration getDestinationConfiguration() {
        return destinationConfiguration;
    }

    /**
     * The ignore-proxy flag and a nonProxyHosts match both force Internal before "ProxyType" is
     * read. valueOf is case-sensitive, so a missing value throws NullPointerException and an
     * unknown name throws IllegalArgumentException.
     */
    public ProxyType getProxyType() {
        if (hasIgnoreProxy()) {
            return ProxyType.Internal;
        }

        if (isNonProxyHost()) {
            return ProxyType.Internal;
        }

        String proxyType = getProperty(PROXY_TYPE);
        return ProxyType.valueOf(proxyType);
    }

    public boolean isOnPremise() {
        return ProxyType.OnPremise.equals(getProxyType());
    }

    /**
     * The map is checked first; the configuration is only asked for keys the map does not hold.
     */
    public String getProperty(String key) {
        String property = properties.get(key);
        if (property != null) {
            return property;
        }
        return destinationConfiguration.getProperty(key);
    }

    public AuthenticationType getAuthenticationType() {
        // The value must match an AuthenticationType name exactly, including case.
        return AuthenticationType.valueOf(getProperty(AUTHENTICATION));
    }

    public boolean hasCustomTruststore() {
        String checkValue = getProperty(TRUST_STORE_PASSWORD);
        // Any non-empty password counts as a custom truststore.
        return checkValue != null && !checkValue.isEmpty();
    }

    public boolean hasTrustAllSslConnections() {
        String checkValue = getProperty(TRUST_ALL);
        // Only "true", in any case, enables this; any other value or none gives false.
        return checkValue != null && checkValue.equalsIgnoreCase("true");
    }

    private boolean isNonProxyHost() {
        try {
            // The JVM property is read again on each call, so changes to it take effect without a
            // new reader.
            String nonProxyHosts = System.getProperty("http.nonProxyHosts");
            if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
    	        // The nonProxyHosts property contains a |-separated list of hosts on which 
    	        // the Proxy should not be used.
                String[] nonProxyHostArray = nonProxyHosts.split("\\|");
                LOG.debug("nonProxyHostArray: {}", Arrays.asList(nonProxyHostArray));
                // A missing or unparsable URL makes this block throw; the catch below logs that
                // and reports no match.
                String destinationUrl = getProperty(URL);
                HttpUrl url = HttpUrl.parse(destinationUrl);
                String targetHost = url.host();
                for (String nonProxyHost : nonProxyHostArray) {
                    // A leading '*' turns the entry into a suffix test with every '*' removed:
                    // "*.example.com" becomes ".example.com", which "api.example.com" ends with.
                    // Other entries must equal the host exactly, and entries are not trimmed.
                    if ((nonProxyHost.startsWith("*") && targetHost.endsWith(nonProxyHost.replace("*", ""))) ||
                        targetHost.equals(nonProxyHost)) {
                        LOG.info("'{}' matched nonProxyHost '{}'", targetHost, nonProxyHost);
                        return true;
                    }
                }
                LOG.debug("'{}' doesn't match non proxy hosts", targetHost);
            }
        } catch(final RuntimeException e) {
            LOG.warn("Failed to parse nonProxyHosts", e);
        }
        return false;
    }

    public ConnectionPooling connectionPooling() {

        // The value is upper-cased, so "disable" maps to DISABLE. An unknown name throws
        // IllegalArgumentException, and a missing or empty value gives DEFAULT.
        final String checkValue = getProperty(ConnectionPooling.PROPERTY_NAME);
        if ( checkValue != null && !checkValue.isEmpty() ) {
            return ConnectionPooling.valueOf(checkValue.toUpperCase());
        }
        return ConnectionPooling.DEFAULT;
    }

    public XForward xForward() {
        // Parsed like connectionPooling: upper-cased, with DEFAULT for missing or empty values.
        final String checkValue = getProperty(XForward.PROPERTY_NAME);
        if ( checkValue != null && !checkValue.isEmpty() ) {
            return XForward.valueOf(checkValue.toUpperCase());
        }
        return XForward.DEFAULT;
    }

    public Cookies cookies() {
        // Same parsing as the other enum options; unknown names throw IllegalArgumentException.
        final String checkValue = getProperty(Cookies.PROPERTY_NAME);
        if ( checkValue != null && !checkValue.isEmpty() ) {
            return Cookies.valueOf(checkValue.toUpperCase());
        }
        return Cookies.DEFAULT;
    }

    public HttpUrl getBaseUrl() {
        String destinationUrl = getProperty(URL);
        HttpUrl url = HttpUrl.parse(destinationUrl);
        // Only on-premise https URLs are passed to HttpsUrlConverter.toHttp; any other URL is
        // returned as parsed, which is null if it cannot be parsed.
        if (isOnPremise() && isHttps(url)) {
            return HttpsUrlConverter.toHttp(url);
        }
        return url;
    }

    private boolean isHttps(HttpUrl url) {
        // The url must be non-null; the scheme test ignores case.
        return url.scheme().equalsIgnoreCase("https");
    }

    public KeyStore getTrustStore() {
        return destinationConfiguration.getTrustStore();
    }

    public KeyStore getKeyStore() {
        return destinationConfiguration.getKeyStore();
    }

    public Proxy getProxy() {
        // OnPremise takes its host and port from environment variables, and Internet takes them
        // from the JVM proxy properties. If a port is unset or not numeric, Integer.parseInt
        // throws NumberFormatException. Internal falls to the default branch.
        switch (getProxyType()) {
            case OnPremise:
                LOG.trace("Using OnPremise proxy");
                return new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(System.getenv("HC_OP_HTTP_PROXY_HOST"),
                                Integer.parseInt(System.getenv("HC_OP_HTTP_PROXY_PORT"))));
            case Internet:
                LOG.trace("Using Internet proxy");
                return new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(System.getProperty("http.proxyHost"),
                                Integer.parseInt(System.getProperty("http.proxyPort"))));
            default:
                LOG.trace("Using no proxy (Internal)");
                return Proxy.NO_PROXY;
        }
    }

    public Optional<Integer> readTimeout() {
        String readTimeout = getProperty(CustomProperties.READ_TIMEOUT);
        if (readTimeout != null && !readTimeout.isEmpty()) {
            // A non-numeric value throws NumberFormatException; the number is passed on unchanged.
            return Optional.of(Integer.parseInt(readTimeout));
        }
        return Optional.empty();
    }

    public boolean hasIgnoreProxy() {
        String ignoreProxy = getProperty(CustomProperties.IGNORE_PROXY);
        // getProxyType checks this first, so "true" overrides both the ProxyType property and
        // nonProxyHosts.
        return ignoreProxy != null && ignoreProxy.equalsIgnoreCase("true");
    }

    public AuthenticationHeader getOnPremiseHeader(TenantContext tenantContext) {
        LOG.trace("Set onPremise header");
        // The account id is read once, here, and the returned header always gives that value.
        String accountId = tenantContext.getTenant().getAccount().getId();
        return new AuthenticationHeader() {
            @Override
            public String getName() {
                return "SAP-Connectivity-ConsumerAccount";
            }

            @Override
            public String getValue() {
                return accountId;
            }
        };
    }

    public AuthenticationHeader getAppToAppSsoHeader(AuthenticationHeaderProvider authHeaderProvider, String url) {
        LOG.trace("Set AppToAppSso header");
        // The provider gets the wrapped configuration itself, so override properties are not
        // visible to it.
        return authHeaderProvider.getApptoAppSSOHeader(url, destinationConfiguration);
    }

    public AuthenticationHeader getSapAssertionHeader(AuthenticationHeaderProvider authHeaderProvider) {
        LOG.trace("Set SapAssertion header");
        // As with the other provider headers, only the wrapped configuration is passed and
        // overrides are not seen.
        return authHeaderProvider.getSAPAssertionHeader(destinationConfiguration);
    }

    public List<AuthenticationHeader> getOauth2SAMLBearerAssertionHeader(AuthenticationHeaderProvider authHeaderProvider) {
        LOG.trace("Set Oauth2SAMLBearerAssertion header");
        // This may return several headers, unlike the single-header methods around it.
        return authHeaderProvider.getOAuth2SAMLBearerAssertionHeaders(destinationConfiguration);
    }

    public AuthenticationHeader getPrincipalPropagationHeader(AuthenticationHeaderProvider authHeaderProvider) {
        LOG.trace("Set PrincipalPropagation header");
        // Neither the configuration nor the properties are passed; the result depends only on the
        // provider.
        return authHeaderProvider.getPrincipalPropagationHeader();
    }

    public AuthenticationHeader getBasicAuthHeader() {
        LOG.trace("Set BasicAuth header");
        // User and password go through getProperty, so overrides apply here, unlike with the
        // provider headers.
        String user = getProperty(USER);
        String password = getProperty(PASSWORD);
        // Credentials.basic builds the value as "Basic " followed by the Base64 of user:password;
        // it is computed once, when this method is called.
        String authStringEnc = Credentials.basic(user, password);
        return new AuthenticationHeader() {
            @Override
            public String getName() {
                return "Authorization";
            }

            @Override
            public String getValue() {
                return authStringEnc;
            }
        };
    }

    /**
     * Without an earlier buildCustomTrustManager call, keyManagers is null and no client
     * certificate from the key store is configured. Checked security exceptions are rethrown
     * unchecked.
     */
    public SSLSocketFactory buildSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Besides returning the trust manager, this stores the key store's key managers in keyManagers
     * as a side effect.
     */
    public X509TrustManager buildCustomTrustManager() {
        try {
            KeyStore keyStore = getKeyStore();
            KeyStore trustStore = getTrustStore();
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The passwords are read from the configuration directly, so override properties do
            // not change them.
            String trustStorePassword = destinationConfiguration.getProperty("TrustStorePassword");
            String keyStorePassword = destinationConfiguration.getProperty("KeyStorePassword");
            // The key store password falls back to the truststore password; if both are null, this
            // throws and the error is wrapped below.
            keyManagerFactory.init(keyStore, (keyStorePassword == null ? trustStorePassword : keyStorePassword).toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Exactly one X509TrustManager is expected from the factory, so the cast below cannot
            // fail.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            // Every failure, including the IllegalStateException above, is rethrown with the
            // message "Truststore error".
            throw new RuntimeException("Truststore error", e);
        }
    }
}
