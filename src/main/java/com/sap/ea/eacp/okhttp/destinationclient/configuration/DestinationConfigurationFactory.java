/*
 * Turns a named destination from the platform connectivity configuration into a
 * DestinationConfiguration. Each create() reads the destination again, merges override properties
 * over its own, and builds a client from the base client with the destination's trust, proxy,
 * pooling and timeout settings. The returned object computes request headers anew for each URL
 * from the on-premise flag, the authentication type and the forwarding setting. The nested Builder
 * gathers collaborators and overrides, and falls back to JNDI lookups and a default client for any
 * that were not given.
 */
package com.sap.ea.eacp.okhttp.destinationclient.configuration;

import com.sap.cloud.account.TenantContext;
import com.sap.core.connectivity.api.authentication.AuthenticationHeader;
import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.AuthenticationType;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.ConnectionPooling;
import com.sap.ea.eacp.okhttp.destinationclient.configuration.properties.XForward;
import com.sap.ea.eacp.okhttp.util.DefaultOkHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DestinationConfigurationFactory {
    private static final Logger LOG = LoggerFactory.getLogger(DestinationConfigurationFactory.class);
    /**
     * Filled by Builder.build after construction; read by DestinationReader and layered over the
     * destination's own properties.
     */
    private final Map<String, String> overrideProperties = new HashMap<>();
    private final String destinationName;
    private final ConnectivityConfiguration connectivityConfiguration;
    private final AuthenticationHeaderProvider authHeaderProvider;
    private final TenantContext tenantContext;
    private final OkHttpClient baseClient;
    /**
     * Created once per factory and shared by every client built with DESTINATION pooling, so
     * repeated create() calls reuse the same connections.
     */
    private final ConnectionPool destinationConnectionPool;

    private DestinationConfigurationFactory(String destinationName, ConnectivityConfiguration connectivityConfiguration, AuthenticationHeaderProvider authHeaderProvider, TenantContext tenantContext, OkHttpClient baseClient) {
        this.destinationName = destinationName;
        this.connectivityConfiguration = connectivityConfiguration;
        this.authHeaderProvider = authHeaderProvider;
        this.tenantContext = tenantContext;
        this.baseClient = baseClient;
        this.destinationConnectionPool = new ConnectionPool(); //TODO think again about pool settings
    }

    public DestinationConfiguration create() {
        // Looked up on every create(), so a changed destination is picked up by the next
        // configuration; each call also builds a new client.
        com.sap.core.connectivity.api.configuration.DestinationConfiguration scpDestinationConfig = connectivityConfiguration.getConfiguration(destinationName);
        DestinationReader destinationReader = new DestinationReader(scpDestinationConfig, overrideProperties);

        // Read once here and captured by the anonymous class below; later header calls use these
        // values rather than a fresh read.
        final boolean isOnPremise = destinationReader.isOnPremise();
        final AuthenticationType authenticationType = destinationReader.getAuthenticationType();
        final XForward xForward = destinationReader.xForward();
        final HttpUrl url = destinationReader.getBaseUrl();
        final OkHttpClient okHttpClient = buildOkHttpClient(destinationReader);
        Map<String, String> properties = new HashMap<>();
        // Overrides go in second so they win on a shared key; e.g. destination X=a with override
        // X=b gives X=b.
        properties.putAll(scpDestinationConfig.getAllProperties());
        properties.putAll(overrideProperties);
        return new DestinationConfiguration() {
            @Override
            public OkHttpClient getClient() {
                return okHttpClient;
            }

            @Override
            public Headers getRequestHeader(HttpUrl url) {
                final Headers.Builder headerBuilder = new Headers.Builder();

                final List<AuthenticationHeader> authenticationHeaders = new ArrayList<>();
                // The on-premise header is added before any authentication header, and the builder
                // keeps that order.
                if (isOnPremise) {
                    authenticationHeaders.add(destinationReader.getOnPremiseHeader(tenantContext));
                }

                switch (authenticationType) {
                    case AppToAppSSO:
                        authenticationHeaders.add(destinationReader.getAppToAppSsoHeader(authHeaderProvider, url.toString()));
                        break;
                    case PrincipalPropagation:
                        authenticationHeaders.add(destinationReader.getPrincipalPropagationHeader(authHeaderProvider));
                        break;
                    case BasicAuthentication:
                        authenticationHeaders.add(destinationReader.getBasicAuthHeader());
                        break;
                    case SAPAssertionSSO:
                        authenticationHeaders.add(destinationReader.getSapAssertionHeader(authHeaderProvider));
                        break;
                    case OAuth2SAMLBearerAssertion:
                        // This type can supply several headers, hence addAll.
                        authenticationHeaders.addAll(destinationReader.getOauth2SAMLBearerAssertionHeader(authHeaderProvider));
                        break;
                    case ClientCertificateAuthentication:
                        // Raised when headers are requested, not in create(), so such a
                        // destination fails on its first request.
                        throw new IllegalArgumentException("Client Certificate authentication not supported");
                    // Any other type adds no authentication header.
                    default:
                        break;
                }

                for (AuthenticationHeader header : authenticationHeaders) {
                    // add keeps duplicate names instead of replacing them.
                    headerBuilder.add(header.getName(), header.getValue());
                }

                if (XForward.ENABLE.equals(xForward)) {
                    headerBuilder.add("X-Forwarded-Host", url.host());
                    headerBuilder.add("X-Forwarded-Path", url.encodedPath());
                    headerBuilder.add("X-Forwarded-Proto", url.scheme());
                }

                return headerBuilder.build();
            }

            @Override
            public HttpUrl getUrl() {
                return url;
            }

            @Override
            public Map<String, String> getProperties() {
                return properties;
            }
        };
    }

    public OkHttpClient buildOkHttpClient(DestinationReader destination) {
        // newBuilder starts from the base client's settings and shared resources; only what this
        // method sets differs.
        OkHttpClient.Builder builder = baseClient.newBuilder();
        // A custom trust store takes precedence, and trusting all connections applies only when
        // none is configured; with neither, the base client's SSL settings stay.
        if (destination.hasCustomTruststore()) {
            LOG.trace("Using custom trust store");
            final X509TrustManager trustManager = destination.buildCustomTrustManager();
            final SSLSocketFactory sslSocketFactory = destination.buildSocketFactory(trustManager);
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        } else if (destination.hasTrustAllSslConnections()) {
            LOG.trace("Ignoring SSL verification");
            final SSLSocketFactory sslSocketFactory = destination.buildSocketFactory(ConfigurationTemplates.IGNORE_SSL_TRUST_MANAGER);
            builder.sslSocketFactory(sslSocketFactory, ConfigurationTemplates.IGNORE_SSL_TRUST_MANAGER);
        }
        // The proxy is always set from the destination, replacing whatever the base client had.
        builder.proxy(destination.getProxy());

        final ConnectionPooling connectionPooling = destination.connectionPooling();
        LOG.trace("Using cookie mode {}", connectionPooling);
        // DISABLE, or DEFAULT combined with principal propagation, uses the disabled pool, and
        // DESTINATION uses this factory's shared pool. Any other case, such as DEFAULT with
        // another authentication type, keeps the base client's pool.
        if(connectionPooling.equals(ConnectionPooling.DISABLE) || (connectionPooling.equals(ConnectionPooling.DEFAULT) && AuthenticationType.PrincipalPropagation.equals(destination.getAuthenticationType()))) {
            builder.connectionPool(ConfigurationTemplates.DISABLED_CONNECTION_POOL);
        } else if(connectionPooling.equals(ConnectionPooling.DESTINATION)) {
            builder.connectionPool(destinationConnectionPool);
        }

        // The value is taken as seconds; when it is absent, the base client's read timeout stays.
        destination.readTimeout().ifPresent(v -> {
            LOG.debug("Setting read timeout to '{}'s", v);
            builder.readTimeout(v, TimeUnit.SECONDS);
        });
        return builder.build();
    }

    public String getDestinationName() {
        return destinationName;
    }

    private static <T> T getLookup(String lookup) {
        // The result is cast to whatever type the call site expects; a NamingException becomes an
        // unchecked RuntimeException.
        try {
            return (T) new InitialContext().lookup(lookup);
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects optional collaborators and override properties; anything left null is filled in at
     * build().
     */
    public static class Builder {
        private final Map<String, String> overrideProperties = new HashMap<>();
        private final String destinationName;
        private ConnectivityConfiguration connectivityConfiguration;
        private AuthenticationHeaderProvider authHeaderProvider;
        private TenantContext tenantContext;
        private OkHttpClient baseClient;

        private Builder(String destinationName) {
            this.destinationName = destinationName;
        }

        public static Builder create(String destinationName) {
            return new Builder(destinationName);
        }

        public Builder okHttpClient(OkHttpClient client) {
            this.baseClient = client;
            return this;
        }

        public Builder connectivityConfiguration(ConnectivityConfiguration connectivityConfiguration) {
            this.connectivityConfiguration = connectivityConfiguration;
            return this;
        }

        public Builder tenantContext(TenantContext tenantContext) {
            this.tenantContext = tenantContext;
            return this;
        }

        public Builder authenticationHeaderProvider(AuthenticationHeaderProvider authHeaderProvider) {
            this.authHeaderProvider = authHeaderProvider;
            return this;
        }

        public Builder connectionPooling(ConnectionPooling setting) {
            // Stored as a property under the setting's name so DestinationReader reads it like a
            // destination property; a later call with the same property name replaces it.
            this.overrideProperties.put(ConnectionPooling.PROPERTY_NAME, setting.name());
            return this;
        }

        public Builder xForward(XForward setting) {
            this.overrideProperties.put(XForward.PROPERTY_NAME, setting.name());
            return this;
        }

        public Builder overrideProperty(String property, String value) {
            this.overrideProperties.put(property, value);
            return this;
        }

        public DestinationConfigurationFactory build() {
            // orElseGet performs each JNDI lookup only when that collaborator was not set, so
            // outside a JNDI environment all three must be supplied or build() throws.
            ConnectivityConfiguration connectivityConfiguration = Optional.ofNullable(this.connectivityConfiguration).orElseGet(() -> getLookup("java:comp/env/connectivityConfiguration"));
            AuthenticationHeaderProvider authHeaderProvider = Optional.ofNullable(this.authHeaderProvider).orElseGet(() -> getLookup("java:comp/env/authHeaderProvider"));
            TenantContext tenantContext = Optional.ofNullable(this.tenantContext).orElseGet(() -> getLookup("java:comp/env/TenantContext"));
            OkHttpClient baseClient = Optional.ofNullable(this.baseClient).orElseGet(DefaultOkHttpClient::get);
            DestinationConfigurationFactory factory = new DestinationConfigurationFactory(destinationName, connectivityConfiguration, authHeaderProvider, tenantContext, baseClient);
            // Copied into the factory, so later Builder changes do not affect a factory that was
            // already built.
            factory.overrideProperties.putAll(overrideProperties);
            return factory;
        }
    }
}
