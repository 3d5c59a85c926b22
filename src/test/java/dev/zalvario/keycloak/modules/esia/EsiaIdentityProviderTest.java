/*
 * Runs EsiaIdentityProvider end to end against EsiaStub, started once per class as a separate JVM
 * on a free loopback port and serving JSON from a temp data directory. Before each test the
 * fixtures under stubs/esia/data are copied into that directory and a fresh provider is built
 * through the registered factory, with a mocked KeycloakSession that carries a real HTTP client
 * and a map for session attributes. The tests follow the provider's steps in order: authorization
 * URL, the stub's redirect with a code, the callback endpoint and token exchange, the federated
 * identity, and the update of an existing user.
 */
package dev.zalvario.keycloak.modules.esia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import dev.zalvario.keycloak.modules.MessageUtils;
import dev.zalvario.keycloak.modules.TestKeys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.broker.provider.AuthenticationRequest;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.broker.provider.IdentityProvider.AuthenticationCallback;
import org.keycloak.broker.provider.util.IdentityBrokerState;
import org.keycloak.broker.social.SocialIdentityProviderFactory;
import org.keycloak.connections.httpclient.HttpClientProvider;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.mockito.ArgumentCaptor;

class EsiaIdentityProviderTest {
    /**
     * The stub signs every login in as this subject; its token payload carries it, and the fixture
     * paths rs/prns/<OID> are keyed by it.
     */
    static final String OID = "1000123";
    static final String BROKER_ENDPOINT = "http://localhost:8080/realms/demo/broker/esia/endpoint";
    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    static final Path STUB_DATA = Paths.get("stubs/esia/data");
    /**
     * Static, so one stub process and one data directory serve all tests of the class.
     */
    static Process stub;
    static Path data;
    static String esiaUrl;

    /**
     * Deep stubs let chained calls such as session.getContext().getUri().getAbsolutePath() be
     * stubbed in one step.
     */
    KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    AuthenticationCallback callback = mock(AuthenticationCallback.class);
    /**
     * Its encoded form is what the provider puts into redirect_uri as kState and what the callback
     * must hand back.
     */
    IdentityBrokerState state = IdentityBrokerState.decoded("kc-state", "demo-id", "demo", "tab");
    AuthenticationRequest request = new AuthenticationRequest(session, null, mock(AuthenticationSessionModel.class), null, null, state, BROKER_ENDPOINT);
    EsiaIdentityProvider provider;

    @BeforeAll
    static void startStub() throws Exception {
        TestKeys.create();
        data = Files.createTempDirectory("esia-data");
        int port;
        // Binding port 0 asks the OS for a free port; the socket is closed at once so the stub can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The java launcher of the running JVM runs the stub's single source file, with port, data
        // directory and OID as arguments.
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/esia/EsiaStub.java", String.valueOf(port), data.toString(), OID).redirectErrorStream(true).start();
        // The stub prints its first line only after server.start(), so waiting for it keeps the
        // tests from racing the server.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        esiaUrl = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Walk yields each directory before its contents, so directories exist before files are
        // copied into them; REPLACE_EXISTING undoes the fixture changes made by an earlier test.
        try (Stream<Path> files = Files.walk(STUB_DATA)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(STUB_DATA.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // A real Apache client lets the provider's HTTP calls reach the stub.
        HttpClientProvider http = mock(HttpClientProvider.class);
        when(http.getHttpClient()).thenReturn(HttpClients.createDefault());
        doReturn(http).when(session).getProvider(HttpClientProvider.class);
        when(session.getContext().getUri().getAbsolutePath()).thenReturn(URI.create(BROKER_ENDPOINT));
        Map<String, Object> attributes = new HashMap<>();
        // The attribute map lasts for one test, so what the provider stores in the session can be
        // read back later in that test; only getAttribute with String.class is answered.
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(session).setAttribute(anyString(), any());
        when(session.getAttribute(anyString(), eq(String.class))).thenAnswer(call -> attributes.get(call.getArgument(0)));

        // Fails with NoSuchElementException unless a factory with id esia is registered for
        // ServiceLoader.
        SocialIdentityProviderFactory<?> factory = ServiceLoader.load(SocialIdentityProviderFactory.class).stream()
                .map(ServiceLoader.Provider::get).filter(f -> "esia".equals(f.getId())).findFirst().orElseThrow();
        IdentityProviderModel model = new IdentityProviderModel();
        model.setAlias("esia");
        // Wrapped in a HashMap so the config can be written; Map.of alone would throw on any put.
        // The scope mixes person scopes with org_ scopes.
        model.setConfig(new HashMap<>(Map.of("esiaUrl", esiaUrl, "clientId", "DEMO",
                "defaultScope", "fullname gender snils inn email mobile contacts id_doc usr_org usr_avt org_shortname org_inn")));
        provider = (EsiaIdentityProvider) factory.create(session, model);
    }

    /**
     * Splits at & and at the first =, decoding only values; a pair without = throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    @Test
    void authorizationUrlCarriesSignedClientSecret() throws Exception {
        URI uri = provider.createAuthorizationUrl(request).build();
        Map<String, String> params = query(uri.getRawQuery());

        assertEquals(esiaUrl + "/aas/oauth2/ac", uri.toString().substring(0, uri.toString().indexOf('?')));
        // The scope sent is openid followed by the whole default scope, org_ scopes included.
        assertEquals("openid fullname gender snils inn email mobile contacts id_doc usr_org usr_avt org_shortname org_inn", params.get("scope"));
        assertEquals("online", params.get("access_type"));
        assertEquals(BROKER_ENDPOINT + "?kState=" + state.getEncoded(), params.get("redirect_uri"));
        // Parsing and formatting again returns the same text only for a canonical UUID, and the
        // next line requires a new one for each URL.
        assertEquals(params.get("state"), UUID.fromString(params.get("state")).toString());
        assertNotEquals(params.get("state"), query(provider.createAuthorizationUrl(request).build().getRawQuery()).get("state"));
        // client_secret is a URL-safe Base64 signature over scope, timestamp, client id and state,
        // joined with no separators.
        assertTrue(TestKeys.verifies(params.get("client_secret"), params.get("scope") + params.get("timestamp") + "DEMO" + params.get("state")));
    }

    // What ESIA hands back to the broker endpoint: kState, code and state.
    Map<String, String> signIn() throws Exception {
        // Redirects are not followed, so reading Location sends the request and returns the stub's
        // 302 target: redirect_uri, which already holds ?kState=, plus &code= and &state=.
        HttpURLConnection connection = (HttpURLConnection) provider.createAuthorizationUrl(request).build().toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        return query(location.substring(location.indexOf('?') + 1));
    }

    EsiaIdentityProvider.Endpoint endpoint() throws Exception {
        // The endpoint is built here outside any request, so its superclass's private session
        // field is set by reflection to the mock.
        EsiaIdentityProvider.Endpoint endpoint = (EsiaIdentityProvider.Endpoint) provider.callback(null, callback, null);
        Field injected = EsiaIdentityProvider.Endpoint.class.getSuperclass().getDeclaredField("session");
        injected.setAccessible(true);
        injected.set(endpoint, session);
        return endpoint;
    }

    String tokenResponse() throws Exception {
        // Each call runs a new sign-in, since the stub accepts only codes it issued.
        return endpoint().generateTokenRequest(signIn().get("code")).asString();
    }

    @Test
    void callbackGivesUserWithEsiaAttributes() throws Exception {
        Map<String, String> back = signIn();
        // The last argument is the error parameter, null here for a successful sign-in.
        endpoint().authResponse(back.get("kState"), back.get("state"), back.get("code"), null);
        ArgumentCaptor<BrokeredIdentityContext> authenticated = ArgumentCaptor.forClass(BrokeredIdentityContext.class);
        // The encoded state taken from kState must reach the callback unchanged.
        verify(callback).getAndVerifyAuthenticationSession(state.getEncoded());
        verify(callback).authenticated(authenticated.capture());
        BrokeredIdentityContext user = authenticated.getValue();

        assertEquals("Ivan", user.getFirstName());
        assertEquals("Petrov", user.getLastName());
        assertEquals("ivan.petrov@example.com", user.getUsername());
        // Attributes take the esia. prefix; _ETAG. holds the tag of a value and _JSON. the raw
        // JSON.
        assertEquals(OID, user.getUserAttribute("esia.SUBJECT_ID"));
        assertEquals("000-000-600 06", user.getUserAttribute("esia.SNILS"));
        assertEquals("500100732259", user.getUserAttribute("esia.INN"));
        assertEquals("4510 123456", user.getUserAttribute("esia.RF_PASSPORT"));
        assertEquals("+7(900)1234567", user.getUserAttribute("esia.MOBILE"));
        assertEquals("P1", user.getUserAttribute("esia._ETAG.LASTNAME"));
        assertTrue(user.getUserAttribute("esia._JSON.PROFILE").contains("\"lastName\":\"Petrov\""));
        // More than two characters rules out an empty tag or a bare pair of quotes.
        assertTrue(user.getUserAttribute("esia._ETAG._JSON.PROFILE").length() > 2);
        assertTrue(user.getUserAttribute("esia._JSON.CONTACTS").contains("ivan.petrov@example.com"));
        // Org data is kept per org id under _JSON.ORGS.<id>.
        assertTrue(user.getUserAttribute("esia._JSON.ORGS.2000456.PROFILE").contains("\"ogrn\":\"1027700132195\""));
        // The avatar URL is built from esiaUrl and the OID.
        assertEquals(esiaUrl + "/esia-rs/api/public/v1/pso/1000123/avt/square/image.png", user.getUserAttribute("esia.AVATAR.SQUARE"));
    }

    void contacts(String elements) throws Exception {
        // An empty argument gives an empty elements array; setUp restores the fixture before the
        // next test.
        Files.writeString(data.resolve("rs/prns/" + OID + "/ctts.json"), "{\"elements\": [" + elements + "], \"eTag\": \"C9\"}");
    }

    @Test
    void mobileStandsInForMissingEmail() throws Exception {
        contacts("{\"type\": \"MBT\", \"value\": \"+7(900)1234567\"}");
        BrokeredIdentityContext user = provider.getFederatedIdentity(tokenResponse());

        // With only a mobile number, the email is made from its digits: "+7(900)1234567" gives
        // 79001234567 before the fixed domain.
        assertEquals("79001234567@phone.esia.gosuslugi.ru", user.getEmail());
        assertEquals(user.getEmail(), user.getUsername());
    }

    @Test
    void noContactIsRefused() throws Exception {
        contacts("");
        // Fetched first, so only getFederatedIdentity is under assertThrows.
        String tokenResponse = tokenResponse();

        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> provider.getFederatedIdentity(tokenResponse));
        assertEquals(MessageUtils.email("Esia"), refused.getMessage());
    }

    @Test
    void laterLoginUpdatesNameOnlyWhenEtagChanged() throws Exception {
        Path profile = data.resolve("rs/prns/" + OID + ".json");
        // Both the last name and its tag change in the profile fixture.
        Files.writeString(profile, Files.readString(profile).replace("Petrov", "Sidorov").replace("P1", "P2"));
        BrokeredIdentityContext context = provider.getFederatedIdentity(tokenResponse());

        UserModel changed = mock(UserModel.class);
        // The mock answers "P1" for every attribute name, so the stored tag differs from the new
        // P2 and the name, its tag and the last name are written.
        when(changed.getFirstAttribute(anyString())).thenReturn("P1");
        provider.updateBrokeredUser(session, null, changed, context);
        verify(changed).setSingleAttribute("esia.LASTNAME", "Sidorov");
        verify(changed).setSingleAttribute("esia._ETAG.LASTNAME", "P2");
        verify(changed).setLastName("Sidorov");

        UserModel same = mock(UserModel.class);
        // A stored tag equal to the new one means neither the name attribute nor the last name is
        // written.
        when(same.getFirstAttribute(anyString())).thenReturn("P2");
        provider.updateBrokeredUser(session, null, same, context);
        verify(same, never()).setSingleAttribute(eq("esia.LASTNAME"), any());
        verify(same, never()).setLastName(any());
    }
}
