/*
 * Brokers Keycloak logins to ESIA over OAuth2, where each authorization and token request carries
 * a client_secret made by signing scope, timestamp, client id and state. The authorization URL
 * moves Keycloak's own state into a kState redirect parameter and sends a fresh UUID as state. The
 * nested Endpoint reads kState back, keeps the returned code and ESIA state in the session, and
 * builds the signed token request. doGetFederatedIdentity decodes the token payload, then
 * createBrokeredIdentityContext fetches the person, contact, document, organization and avatar
 * resources the granted scopes allow, storing them as prefixed user attributes with ETags.
 * updateBrokeredUser later copies only the attributes whose ETag changed.
 */
package dev.zalvario.keycloak.modules.esia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.zalvario.keycloak.modules.MessageUtils;
import dev.zalvario.keycloak.modules.Signer;
import dev.zalvario.keycloak.modules.SignerFactory;
import dev.zalvario.keycloak.modules.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.keycloak.broker.oidc.AbstractOAuth2IdentityProvider;
import org.keycloak.broker.oidc.mappers.AbstractJsonUserAttributeMapper;
import org.keycloak.broker.provider.AuthenticationRequest;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.broker.provider.util.SimpleHttp;
import org.keycloak.broker.social.SocialIdentityProvider;
import org.keycloak.events.EventBuilder;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * Subclasses the Keycloak OAuth2 broker base, overriding the authorization URL, callback and
 * identity steps while reusing the base's token extraction and user-info request helpers.
 */
public class EsiaIdentityProvider extends AbstractOAuth2IdentityProvider<EsiaIdentityProviderConfig> implements SocialIdentityProvider<EsiaIdentityProviderConfig> {
    /**
     * Fallback mail domain for setEmailFromPhone when the ESIA_PHONE_DOMAIN environment variable
     * is unset or empty.
     */
    private static final String ESIA_DEFAULT_PHONE_DOMAIN = "phone.esia.gosuslugi.ru";
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    public static final String OAUTH2_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    public static final String OAUTH2_PARAMETER_ERROR = "error";

    /**
     * Attribute key families: "esia." holds plain values, "esia._JSON." raw JSON responses,
     * "esia._ETAG." ETags and "esia._INT." internal data such as granted scopes. All of them start
     * with "esia.", which is the prefix updateBrokeredUser filters on.
     */
    public static final String ESIA_PREFIX = "esia.";
    public static final String ESIA_JSON_PREFIX = ESIA_PREFIX + "_JSON.";
    private static final String AUTH_PATH = "/aas/oauth2/ac";
    private static final String TOKEN_PATH = "/aas/oauth2/te";
    public static final String OAUTH2_PARAMETER_TIMESTAMP = "timestamp";
    public static final String OAUTH2_PARAMETER_TOKEN_TYPE = "token_type";
    public static final String OAUTH2_PARAMETER_TOKEN_TYPE_VALUE = "Bearer";
    /**
     * Pattern for the timestamp that is both signed and sent: year.month.day hour:minute:second
     * followed by the numeric zone offset.
     */
    protected static final String timestampFormat = "yyyy.MM.dd HH:mm:ss Z";
    private static final String OIDC_PARAMETER_ACCESS_TYPE = "access_type";
    private static final String ACCESS_TYPE_ONLINE = "online";
    private static final String SCOPE_OPENID = "openid";
    /**
     * Claim in the access token payload that holds the subject id, used as the broker user id and
     * in resource paths.
     */
    private static final String ESIA_OID = "urn:esia:sbj_id";

    public static final String PROVIDER_NAME = "Esia";

    static final String ESIA_LAST_NAME = "lastName";
    static final String ESIA_FIRST_NAME = "firstName";
    static final String HEADER_ACCEPT = "Accept";
    private static final String ESIA_ETAG_PREFIX = ESIA_PREFIX + "_ETAG.";
    private static final String ESIA_SERVICE_PREFIX = ESIA_PREFIX + "_INT.";

    /**
     * Derives the authorization and token endpoints from the configured base URL and makes sure
     * openid is in the default scope. The check is a substring test, so "fullname email" becomes
     * "openid fullname email", and an empty scope list becomes just "openid" after trim.
     */
    public EsiaIdentityProvider(KeycloakSession session, EsiaIdentityProviderConfig config) {
        super(session, config);
        config.setAuthorizationUrl(config.getEsiaUrl() + AUTH_PATH);
        config.setTokenUrl(config.getEsiaUrl() + TOKEN_PATH);
        String defaultScope = config.getAllScopes();
        if (!defaultScope.contains(SCOPE_OPENID)) {
            config.setDefaultScope((SCOPE_OPENID + " " + defaultScope).trim());
        }
    }

    public KeycloakSession getSession() {
        return session;
    }

    /**
     * Overload that takes the scope and client id from config and a fresh timestamp from the
     * clock, leaving only the state to the caller.
     */
    private String getClientSecret(String state) {
        String scope = this.getConfig().getDefaultScope();
        String client_id = this.getConfig().getClientId();
        String timestamp = getTimestampString();
        return getClientSecret(scope, timestamp, client_id, state);
    }

    /**
     * The signed text is the plain concatenation scope + timestamp + client_id + state, so each
     * caller passes exactly the values it also sends as request parameters. Any signer error is
     * logged and rethrown unchecked, which aborts the login.
     */
    private String getClientSecret(String scope, String timestamp, String client_id, String state) {
        try {
            Signer signer = SignerFactory.getSigner("OPENSSL");
            logger.debug(scope + timestamp + client_id + state);
            return signer.signString(scope + timestamp + client_id + state);
        } catch (Exception e) {
            logger.error("Signature failed! " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public String getTimestampString() {
        // Creates a new formatter on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(timestampFormat);
        return sdf.format(new Date());
    }

    /**
     * Random UUID string, used as the ESIA state for each signed request.
     */
    private String getState() {
        return UUID.randomUUID().toString();
    }

    /**
     * Signs a fresh UUID state with the same timestamp it sends, so the secret and the parameters
     * agree. Keycloak's encoded state is moved into the redirect URI as kState (redirect
     * "…?kState=<encoded>") because the state parameter itself is replaced by the signed UUID.
     * Endpoint.authResponse reads kState back. access_type=online is added as well.
     */
    @Override
    protected UriBuilder createAuthorizationUrl(AuthenticationRequest request) {
        String scope = this.getConfig().getDefaultScope();
        String timestampString = getTimestampString();
        String clientId = this.getConfig().getClientId();
        String uuidState = getState();
        String clientSecret = getClientSecret(scope, timestampString, clientId, uuidState);
        String redirectUriWithKeycloakState = request.getRedirectUri() + "?kState=" + request.getState().getEncoded();
        UriBuilder builder = super.createAuthorizationUrl(request);
        builder.replaceQueryParam(OAUTH2_PARAMETER_REDIRECT_URI, redirectUriWithKeycloakState);
        builder.queryParam(OAUTH2_PARAMETER_TIMESTAMP, timestampString);
        builder.queryParam(OAUTH2_PARAMETER_CLIENT_SECRET, clientSecret);
        builder.queryParam(OIDC_PARAMETER_ACCESS_TYPE, ACCESS_TYPE_ONLINE);
        builder.replaceQueryParam(OAUTH2_PARAMETER_STATE, uuidState);
        return builder;
    }

    /**
     * Base-class hook for the default scope, so openid is used when no scopes are configured.
     */
    protected String getDefaultScopes() {
        return SCOPE_OPENID;
    }

    /**
     * Returns the ESIA-specific Endpoint so that callbacks go through its kState handling.
     */
    @Override
    public Object callback(RealmModel realm, AuthenticationCallback callback, EventBuilder event) {
        return new Endpoint(callback, realm, event);
    }

    /**
     * Builds a request to url with the base class's user-info request builder and the given bearer
     * token; callers add the Accept header themselves.
     */
    public SimpleHttp fetchJson(String accessToken, String url){
        return buildUserInfoRequest(accessToken, url);
    }


    /**
     * Returns each scope from myScopes that appears in incomingScopes either exactly or as a
     * prefix followed by "?", with one entry per match, so duplicates are possible. Example:
     * myScopes "fullname inn" and incoming "openid fullname inn?x" give ["fullname","inn"]. An
     * empty result makes the caller skip that section.
     */
    protected String[] checkScopes(String myScopes, String incomingScopes) {
        ArrayList<String> calculatedScopes = new ArrayList<>();
        for (String scopeIncoming : incomingScopes.split(" ")) {
            for (String scopeMy : myScopes.split(" ")) {
                if (scopeMy.equals(scopeIncoming) || scopeIncoming.startsWith(scopeMy + "?")) {
                    calculatedScopes.add(scopeMy);
                }
            }
        }
        logger.debug("My Scopes is : " + calculatedScopes.toString());
        return calculatedScopes.toArray(new String[]{});
    }
    /**
     * The key is the prefix plus the upper-cased name, so "birthDate" with "esia." reads
     * "esia.BIRTHDATE". setAttribute uses the same rule, so reads and writes agree.
     */
    public String getAttribute(BrokeredIdentityContext user, String k, String prefix) {
        return user.getUserAttribute(prefix + k.toUpperCase());
    }

    public void setAttribute(BrokeredIdentityContext user, String k, String v, String prefix) {
        user.setUserAttribute(prefix + k.toUpperCase(), v);
    }
    /**
     * Shared mapper that serializes responses into attributes and parses token payloads.
     */
    protected ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Session attribute keys. Endpoint.authResponse stores the returned code and state under them
     * and OrgTools.generateOrgTokenRequest reads them back, so organization tokens only work after
     * that callback in the same session.
     */
    public static final String ESIA_AUTH_CODE = "ESIA_AUTH_CODE";
    public static final String ESIA_STATE = "ESIA_STATE";

    /**
     * path carries %s placeholders that are filled from args in order; the base URL is prepended
     * before formatting.
     */
    String getUrl(String path, Object... args) {
        return String.format(getConfig().getEsiaUrl() + path, args);
    }

    /**
     * Strips every non-digit and appends "@" plus the domain from ESIA_PHONE_DOMAIN or the
     * default. For example, "+1 (23) 45-6" becomes "123456@" followed by the domain.
     */
    void setEmailFromPhone(BrokeredIdentityContext user, String phone) {
        String phoneStr = phone.replaceAll("[^0-9]", "");
        String phoneDomain = System.getenv("ESIA_PHONE_DOMAIN");
        if (StringUtils.isNullOrEmpty(phoneDomain)) phoneDomain = ESIA_DEFAULT_PHONE_DOMAIN;
        user.setEmail(phoneStr + "@" + phoneDomain);
    }

    /**
     * Replaces the fixed host used in the schema URIs of the accept headers below with the
     * configured base URL, so the schema references follow the configured server.
     */
    String prepareAcceptHeader(String acceptHeader) {
        return acceptHeader.replace("https://esia-portal1.test.gosuslugi.ru", getConfig().getEsiaUrl());
    }

    /**
     * Reads "esia._ETAG." plus the upper-cased name, which is the same key setEtag writes.
     */
    String getEtag(BrokeredIdentityContext user, String name) {
        logger.debug("Searching etag " + ESIA_ETAG_PREFIX + name.toUpperCase());
        return user.getUserAttribute(ESIA_ETAG_PREFIX + name.toUpperCase());
    }
    void setEtag(BrokeredIdentityContext user, String name, String eTag) {
        // Null or empty ETags are not stored, so updateBrokeredUser sees no incoming ETag for that
        // key and copies the value.
        if (eTag == null || eTag.equals("")) return;
        setAttribute(user, name, eTag, ESIA_ETAG_PREFIX);
    }

    /**
     * Returns null, and stores nothing, for a 304 and for any status outside 200..298. On success
     * it records the response ETag and the JSON body. With name "PROFILE", the JSON goes to
     * "esia._JSON.PROFILE" and the ETag to "esia._ETAG._JSON.PROFILE", which is exactly the ETag
     * key updateBrokeredUser derives from the JSON key.
     */
    private JsonNode fetchJson(String accessToken, String url, BrokeredIdentityContext user, String name, String acceptHeader) throws IOException {
        SimpleHttp sh = fetchJson(accessToken, url).header(HEADER_ACCEPT, prepareAcceptHeader(acceptHeader));
        int httpStatus = sh.asResponse().getStatus();
        logger.debug(String.format("Response http code is  %s", httpStatus ));
        if (httpStatus == 304) {
            return null;
        } else {
            if (httpStatus<299 && httpStatus>=200) {
                try {
                    // A missing header or a lookup error is only logged; the body is still parsed
                    // and stored.
                    String incomingEtag = sh.asResponse().getFirstHeader("Etag");
                    logger.debug("Remote eTag is " + incomingEtag);
                    // The name becomes "_JSON." + name, so after the ETag prefix is added the key
                    // mirrors the JSON attribute key.
                    setEtag(user, ESIA_JSON_PREFIX.replace(ESIA_PREFIX, "") + name, incomingEtag);
                } catch (Exception e) {
                    logger.debug(e.getLocalizedMessage());
                    logger.info(String.format("No etag for %s", name));
                }
                JsonNode esiaReturn = sh.asJson();
                setAttribute(user, name, objectMapper.writeValueAsString(esiaReturn), ESIA_JSON_PREFIX);
                logger.debug(String.format("Response for %s is %s", name, objectMapper.writeValueAsString(esiaReturn)));
                return esiaReturn;
            } else {
                return null;
            }
        }
    }

    /**
     * Each section runs only when checkScopes finds one of its scopes among the granted ones. Each
     * fetch writes its own attributes, so the sections are independent, except that the contacts
     * step sets the email later used as the username.
     */
    private BrokeredIdentityContext createBrokeredIdentityContext(String oId, String accessToken, String scopes) throws IOException {

        BrokeredIdentityContext user = new BrokeredIdentityContext(oId);
        JsonNode esiaReturn = null;

        //Сохраняем scopes
        setAttribute(user, "scopes", scopes, ESIA_SERVICE_PREFIX);

        // The subject id is stored as "esia.SUBJECT_ID"; the granted scopes above go under
        // "esia._INT.SCOPES".
        setAttribute(user, "subject_id", oId, ESIA_PREFIX);

        final String personAcceptHeader = "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/prn/Person-1\"";
        String path = "/rs/prns/%s";
        String name = "PROFILE";
        String myScopes = "fullname birthdate gender birthplace snils inn";
        // Пользователь
        if (checkScopes(myScopes, scopes).length > 0) {
            esiaReturn = fetchJson(accessToken, getUrl(path, oId), user, name, personAcceptHeader);
            if (esiaReturn != null) {
                // The profile's own eTag property is applied to every person field, so any change
                // in the profile refreshes all of those fields at update time.
                String etag = getJsonProperty(esiaReturn, "eTag");
                user.setLastName(getJsonProperty(esiaReturn, ESIA_LAST_NAME));
                user.setFirstName(getJsonProperty(esiaReturn, ESIA_FIRST_NAME));
                // Each listed field is stored under "esia." plus its upper-cased name with
                // whatever getJsonProperty returns, so "middleName" goes to "esia.MIDDLENAME".
                String[] personInfo = "snils inn gender birthDate middleName citizenship lastName firstName".split(" ");
                for (String pI : personInfo) {
                    setAttribute(user, pI, getJsonProperty(esiaReturn, pI), ESIA_PREFIX);
                    setEtag(user, pI, etag);
                    logger.debug(pI + " = " + getJsonProperty(esiaReturn, pI));
                }
            }
        }

        // Адреса

        final String addressesAcceptHeader = "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/addrs/Addresses-1\"";
        path = "/esia-rs/api/public/v5/prns/%s?embed=(addresses.elements)";
        name = "ADDRS";
        myScopes = "id_doc contacts";
        // The addresses are only stored as "esia._JSON.ADDRS"; nothing is mapped from them here.
        if (checkScopes(myScopes, scopes).length > 0) {
            esiaReturn = fetchJson(accessToken, getUrl(path, oId), user, name, addressesAcceptHeader);
        }

        // Контакты
        final String contactsAcceptHeader= "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/ctts/Contacts-1\"";
        path = "/rs/prns/%s/ctts?embed=(elements)";
        myScopes = "contacts email mobile";
        name = "CONTACTS";
        if (checkScopes(myScopes, scopes).length > 0) {
            esiaReturn = fetchJson(accessToken, getUrl(path, oId), user, name, contactsAcceptHeader);
            if (esiaReturn != null) {
                String eTag = getJsonProperty(esiaReturn, "eTag");
                // Each contact element is routed by type. EML sets the broker email and
                // "esia.EMAIL", MBT sets "esia.MOBILE" and PHN sets "esia.PHONE", each keeping its
                // element's own eTag. A later element of the same type overwrites an earlier one,
                // and other types are ignored.
                esiaReturn.get("elements").forEach(e -> {
                    switch (getJsonProperty(e, "type")) {
                        case "EML":
                            user.setEmail(getJsonProperty(e, "value"));
                            setAttribute(user, "email", getJsonProperty(e, "value"), ESIA_PREFIX);
                            setEtag(user, "email", getJsonProperty(e, "eTag"));
                            break;
                        case "MBT":
                            setAttribute(user, "mobile", getJsonProperty(e, "value"), ESIA_PREFIX);
                            setEtag(user, "mobile", getJsonProperty(e, "eTag"));
                            break;
                        case "PHN":
                            setAttribute(user, "phone", getJsonProperty(e, "value"), ESIA_PREFIX);
                            setEtag(user, "phone", getJsonProperty(e, "eTag"));
                            break;
                    }
                });
                // The email falls back in order: real email, else mobile, else phone, with the
                // last two turned into a synthetic address. If none of the three is present, the
                // login fails with an IllegalArgumentException carrying the provider message.
                if (StringUtils.isNullOrEmpty(user.getEmail())) {
                    if (StringUtils.isNullOrEmpty(getAttribute(user, "mobile", ESIA_PREFIX))) {
                        if (StringUtils.isNullOrEmpty(getAttribute(user, "phone", ESIA_PREFIX))) {
                            throw new IllegalArgumentException(MessageUtils.email(PROVIDER_NAME));
                        } else {
                            setEmailFromPhone(user, getAttribute(user, "phone", ESIA_PREFIX));
                            logger.warn("User " + user.getId() + " was identified with email " + user.getEmail());
                        }
                    } else {
                        setEmailFromPhone(user, getAttribute(user, "mobile", ESIA_PREFIX));
                        logger.warn("User " + user.getId() + " was identified with email " + user.getEmail());
                    }
                }
                logger.debug("User " + user.getId() + " was identified with email " + user.getEmail());
                // The contacts response is also stored for the JSON attribute mappers under this
                // provider's alias.
                AbstractJsonUserAttributeMapper.storeUserProfileForMapper(user, esiaReturn, getConfig().getAlias());
            }
        }

        //Документы
        final String documentsAcceptHeader= "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/docs/Documents-1\"";
        path = "/rs/prns/%s/docs?embed=(elements)";
        myScopes = "docs id_doc medical_doc military_doc foreign_passport_doc drivers_licence_doc birth_cert_doc residence_doc temporary_residence_doc";
        name = "DOCS";
        if (checkScopes(myScopes, scopes).length > 0) {
            esiaReturn = fetchJson(accessToken, getUrl(path, oId), user, name, documentsAcceptHeader);
            if (esiaReturn != null) {
                String eTag = getJsonProperty(esiaReturn, "eTag");
                // Only RF_PASSPORT elements are used, stored as "series number" under
                // "esia.RF_PASSPORT" with the list-level eTag; if there are several such elements,
                // the last one wins.
                esiaReturn.get("elements").forEach(e -> {
                    if ("RF_PASSPORT".equals(getJsonProperty(e, "type"))) {
                        setAttribute(user, "rf_passport", String.format("%s %s", getJsonProperty(e, "series"), getJsonProperty(e, "number")), ESIA_PREFIX);
                        setEtag(user, "rf_passport", eTag);
                    }
                });
            }
        }

        //Авто
        final String vehiclesAcceptHeader= "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/vhls/Vehicles-1\"";
        myScopes = "vehicles";
        path = "/rs/prns/%s/vhls?embed=(elements)";
        name = "VEHICLES";
        // Vehicles here and kids below are only stored as JSON attributes.
        if (checkScopes(myScopes, scopes).length > 0) {
            esiaReturn = fetchJson( accessToken, getUrl(path, oId), user, name, vehiclesAcceptHeader);
        }

        //Дети
        final String kidsAcceptHeader= "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/kids/Kids-1\"";
        myScopes = "kids kid_fullname kid_birthdate kid_gender kid_snils kid_inn kid_birth_cert_doc";
        path = "/rs/prns/%s/kids?embed=(elements)";
        name = "KIDS";
        if (checkScopes(myScopes, scopes).length > 0) {
            esiaReturn = fetchJson( accessToken, getUrl(path, oId), user, name, kidsAcceptHeader);
        }

        //Проверка принадлежности к организации
        final String rolesAcceptHeader = "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/roles/Roles-1\"";
        myScopes = "usr_org"; // нужен обязательно дополнительный скоуп для получения списка организаций пользователя
        path = "/rs/prns/%s/roles?embed=(elements)";
        name = "ORG-ROLES";
        if (checkScopes(myScopes, scopes).length > 0) {
            try {
                // Roles are fetched without status or ETag handling and stored as
                // "esia._JSON.ORG-ROLES"; any failure is logged and the login continues.
                esiaReturn = fetchJson( accessToken, getUrl(path, oId)).header(HEADER_ACCEPT, prepareAcceptHeader(rolesAcceptHeader)).asJson();
                setAttribute(user, name, objectMapper.writeValueAsString(esiaReturn), ESIA_JSON_PREFIX);
            } catch (Exception e) {
                logger.warn("Person roles failed");
                logger.debug(esiaReturn);
            }
        }

        //Список организаций
        final String orgsAcceptHeader = "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/orgs/Organizations-1\"";
        myScopes = "usr_org";
        path = "/rs/prns/%s/orgs?embed=(elements)";
        name = "ORGS";
        if (checkScopes(myScopes, scopes).length > 0) {
            esiaReturn = fetchJson( accessToken, getUrl(path, oId), user, name, orgsAcceptHeader);
            if (esiaReturn != null) {
                // An "error" property in the body marks the organization list as unusable; it is
                // logged and all organization data is skipped.
                if (getJsonProperty(esiaReturn, "error") != null) {
                    logger.warn("Some error occured with user organizations");
                    logger.debug(esiaReturn);
                } else {
                    //Ищем ОИД-ы организаций
                    String[] orgOids = esiaReturn.findValuesAsText("oid").toArray(new String[] {});
                    if (orgOids != null && orgOids.length < 1) {
                        logger.info("No orgs are there for user");
                        logger.debug(esiaReturn);
                    } else {
                        OrgTools ot = new OrgTools();
                        String myOrgScopes = getConfig().getOrgScopes();
                        //На основе дефолтных скоупов выборка скоупов, которые описывают организации
                        if (myOrgScopes != null && myOrgScopes.split(" ").length < 1) {
                            logger.info("No org scopes defined in default scope");
                            logger.debug(myOrgScopes);
                        } else {
                            // Получение токена организаций
                            SimpleHttp response = ot.generateOrgTokenRequest(orgOids, myOrgScopes);
                            String responseBody = response.asString();
                            // A non-200 response leaves the organizations unfetched; the body is
                            // read once before the status check.
                            if (response.asStatus()!=200) {
                                logger.warn("Invalid scopes for org scopes '"+myOrgScopes+"' and " + String.join(",", orgOids));
                                logger.debug(responseBody);
                            } else {
                                // The organization access token becomes the bearer for the
                                // organization requests, and its payload, read from the same body,
                                // lists the granted organization scopes.
                                String orgToken = extractTokenFromResponse(responseBody);
                                JsonNode orgsInfo = parseAccessToken(responseBody);
                                if (getJsonProperty(orgsInfo, "scope") == null) {
                                    logger.warn("No scopes returned for us");
                                    logger.debug(orgsInfo);
                                } else {
                                    String incomingOrgScopes = getJsonProperty(orgsInfo, "scope");
                                    // Compares the requested and granted scope sets; the
                                    // per-endpoint checks below decide what is actually fetched.
                                    ot.checkOrgScopes(myOrgScopes, orgOids, incomingOrgScopes);
                                    logger.debug(incomingOrgScopes);
                                    // For each organization and each endpoint whose scope was
                                    // granted for that organization, fetches with the organization
                                    // token and stores under the key "ORGS.<oid>.<type>". For
                                    // example, oid "42" and type "profile" give
                                    // "esia._JSON.ORGS.42.PROFILE". A failure for one organization
                                    // or endpoint is logged and the loop continues.
                                    for (String orgOid : orgOids) {
                                        for (OrgEndpoint orgData : ot.getPaths()) {
                                            if (orgData.checkScope(incomingOrgScopes, orgOid)) {
                                                String url = getUrl(orgData.path, orgOid);
                                                String key = String.format("%s.%s.%s", name, orgOid, orgData.type);
                                                try {
                                                    JsonNode result = fetchJson(orgToken, url, user, key, orgData.acceptHeader);
                                                    if (result==null) {
                                                        logger.warn(key);
                                                        logger.warn(result);
                                                    }
                                                } catch (Exception i){
                                                    logger.warn("Org " + orgOid + " request failed " + url);
                                                    logger.warn(i);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //Аватары
        final String avatarAcceptHeader = "application/json";
        myScopes = "usr_avt";
        path = "/esia-rs/api/public/v1/pso/%s/avt/%s";
        name = "AVATAR";
        final String defaultFormat = "square";
        // The avatar path takes the subject id and the "square" format. The returned relative url
        // is prefixed with the base URL and stored as "esia.AVATAR.SQUARE"; failures are logged
        // and ignored.
        if (checkScopes(myScopes, scopes).length > 0) {
            try {
                esiaReturn = fetchJson(accessToken, getUrl(path, oId, defaultFormat), user, name, avatarAcceptHeader);
                if (esiaReturn != null) {
                    String avatarUrl = getConfig().getEsiaUrl() + getJsonProperty(esiaReturn, "url");
                    logger.info("Avatar was found in " + avatarUrl);
                    setAttribute(user, name + '.' + defaultFormat, avatarUrl, ESIA_PREFIX);
                }
            } catch (Exception e){
                logger.warn("Avatar was not found - " + oId);
                logger.debug(e);
            }
        }
        // The username is the email left by the contacts step or by its phone fallback.
        user.setUsername(user.getEmail());
        return user;
    }

    /**
     * Builds and compares organization scopes, requests the organization token, and lists the
     * organization resource endpoints.
     */
    private class OrgTools {
        final static String ESIA_ORG_SCOPE_TEMPLATE = "http://esia.gosuslugi.ru/%s?org_oid=%s";

        /**
         * Build org scopes string
         */
        private String getOrgScopes(String scopes, String[] orgIds) {
            // Forms the cross product grouped by scope, then by organization. Scopes "a b" with
            // orgs ["1","2"] give four template entries, space-separated, in the order a/1, a/2,
            // b/1, b/2.
            String scope = Arrays.stream(scopes.split(" "))
                    .map(e -> Arrays.stream(orgIds)
                            .map(orgId -> String.format(ESIA_ORG_SCOPE_TEMPLATE, e, orgId))
                            .collect(Collectors.joining(" ")))
                    .collect(Collectors.joining(" "));
            logger.debug(scope);
            return scope;
        }

        /**
         * Sorts both lists and compares them case-insensitively, so order does not matter, but
         * every requested entry must be granted and nothing extra may appear. For example,
         * requested a/1 a/2 against granted a/2 a/1 is true.
         */
        public boolean checkOrgScopes(String myOrgScopes, String[] orgOids, String incomingOrgScopesString) {
            String[] myScopes = getOrgScopes(myOrgScopes, orgOids).split(" ");
            String[] incomingOrgScopes = incomingOrgScopesString.split(" ");
            Arrays.sort(myScopes);
            Arrays.sort(incomingOrgScopes);
            logger.debug("requested Org Scopes " + String.join(" ", myScopes));
            logger.debug("returned Org Scopes " + String.join(" ", incomingOrgScopes));
            return String.join(" ", myScopes).equalsIgnoreCase(String.join(" ", incomingOrgScopes));
        }

        /**
         * Must run after Endpoint.authResponse in the same session, because the state and code
         * come from the session attributes set there. The secret signs the expanded organization
         * scope string with the original ESIA state, and the same string, state and timestamp are
         * sent as parameters.
         */
        public SimpleHttp generateOrgTokenRequest(String[] orgIds, String scopes) {
            String state = getSession().getAttribute(ESIA_STATE, String.class);
            String authorizationCode = getSession().getAttribute(ESIA_AUTH_CODE, String.class);

            String timestampString = getTimestampString();
            // Получить скоупы для организаций
            String myScopes = getOrgScopes(scopes, orgIds);
            String clientId = getConfig().getClientId();
            String clientSecret = getClientSecret(myScopes, timestampString, clientId, state);
            // Для запроса доступа с ключом для организаций используется client_credentials с code
            return SimpleHttp.doPost(getConfig().getTokenUrl(), getSession())
                    .param("client_id", clientId)
                    .param("code", authorizationCode)
                    .param("grant_type", OAUTH2_GRANT_TYPE_CLIENT_CREDENTIALS)
                    .param("state", state)
                    .param("scope", myScopes)
                    .param("timestamp", timestampString)
                    .param("token_type", OAUTH2_PARAMETER_TOKEN_TYPE_VALUE)
                    .param("client_secret", clientSecret);
        }

        /**
         * Returns a new list with five endpoints on each call. Each anonymous subclass sets its
         * fields in an instance initializer, and the profile and branches endpoints keep the
         * default "application/json" Accept header.
         */
        public ArrayList<OrgEndpoint> getPaths() {
            ArrayList<OrgEndpoint> orgs = new ArrayList<>();

            orgs.add(new OrgEndpoint() {
                {
                    type = "profile";
                    path = "/rs/orgs/%s";
                    scope = "org_shortname org_fullname org_type org_ogrn org_inn org_leg org_kpp org_agencyterrange org_agencytype org_oktmo";
                }
            });

            orgs.add(new OrgEndpoint() {
                {
                    type = "contacts";
                    path = "/rs/orgs/%s/ctts?embed=(contacts.elements)";
                    scope = "org_ctts";
                    acceptHeader = "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/ctts/Contacts-1\"";
                }
            });

            orgs.add(new OrgEndpoint() {
                {
                    type = "addresses";
                    path = "/rs/orgs/%s/addrs?embed=(elements)";
                    scope = "org_addrs";
                    acceptHeader = "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/addrs/Addresses-1\"";
                }
            });

            orgs.add(new OrgEndpoint() {
                {
                    type = "vehicles";
                    path = "/rs/orgs/%s/vhls?embed=(vehicles.elements)";
                    scope = "org_vhls";
                    acceptHeader = "application/json; schema=\"https://esia-portal1.test.gosuslugi.ru/rs/model/vhls/Vehicles-1\"";
                }
            });

            orgs.add(new OrgEndpoint() {
                {
                    type = "branches";
                    path = "/rs/orgs/%s/brhs?embed=(branches.elements)";
                    scope = "org_brhs org_brhs_ctts org_brhs_addrs";
                }
            });
            return orgs;
        }
    }

    /**
     * One organization resource: a path with one %s for the organization oid, the space-separated
     * scopes that unlock it, the type used in the attribute key, and its Accept header.
     */
    class OrgEndpoint {
        String type;
        String path;
        String scope;
        String acceptHeader = "application/json";

        //Проверка, что скоуп в принципе запрашивался и что он отдан
        public boolean checkScope(String incomingOrgScopes, String orgOid) {
            // Returns true as soon as any one of the endpoint's scopes appears for this
            // organization, found by a substring search in the granted scope string. For example,
            // scope "org_ctts" with oid "42" looks for the template filled with those two values.
            for (String s : scope.split(" ")) {
                if (incomingOrgScopes.contains(String.format(OrgTools.ESIA_ORG_SCOPE_TEMPLATE, s, orgOid))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Decodes the second dot-separated segment with the URL-safe Base64 decoder and parses it as
     * JSON; a value with fewer than two segments throws.
     */
    public JsonNode parseAccessToken(String accessToken) throws IOException {
        logger.debug("Parsing access token");
        String[] res = accessToken.split("\\.");
        if (res.length < 2) {
            throw new RuntimeException("Invalid AccessToken value.");
        }
        String decodedPayload = new String(Base64.getUrlDecoder().decode(res[1]));
        return objectMapper.readTree(decodedPayload);
    }

    /**
     * Copies only the "esia." attributes and skips the ETag entries. Context data keys carry the
     * "user.attributes." prefix, which the filter checks and replaceFirst strips.
     */
    @Override
    public void updateBrokeredUser(KeycloakSession session, RealmModel realm, UserModel user, BrokeredIdentityContext context) {
        logger.debug("Called updateBrokeredUser with" + context.getUsername());
        context.getContextData().entrySet().stream()
                .filter(x -> x.getKey().startsWith("user.attributes." + ESIA_PREFIX) && !x.getKey().startsWith("user.attributes." + ESIA_ETAG_PREFIX))
                .forEach(x -> {
                    String userKey = x.getKey().replaceFirst("user.attributes.", "");
                    // The ETag key is the value key with "esia." replaced by "esia._ETAG.", so
                    // "esia.SNILS" maps to "esia._ETAG.SNILS".
                    String keyEtag = userKey.replace(ESIA_PREFIX, ESIA_ETAG_PREFIX);
                    String storedEtag = user.getFirstAttribute(keyEtag);
                    String incomingEtag = context.getUserAttribute(keyEtag);
                    // A value is written when either ETag is missing or the two differ, compared
                    // case-insensitively. Because "esia._INT.SCOPES" never has an ETag, it is
                    // rewritten on every login.
                    if (incomingEtag == null || storedEtag == null || !incomingEtag.equalsIgnoreCase(storedEtag)) {
                        logger.debug(String.format("Etag do not match for %s - %s - %s ", userKey, storedEtag, incomingEtag));
                        user.setSingleAttribute(userKey, context.getUserAttribute(userKey));
                        user.setSingleAttribute(keyEtag, incomingEtag);
                        // "esia.LASTNAME" matches "esia." + "lastName" when case is ignored, so a
                        // changed name also updates the Keycloak user's name fields.
                        if (userKey.equalsIgnoreCase(ESIA_PREFIX + ESIA_LAST_NAME)) {
                            user.setLastName(context.getLastName());
                        }
                        if (userKey.equalsIgnoreCase(ESIA_PREFIX + ESIA_FIRST_NAME)) {
                            user.setFirstName(context.getFirstName());
                        }
                    } else {
                        logger.debug(String.format("Not updating %s - etag is the same %s", userKey, storedEtag));
                    }
                });
    }

    @Override
    protected BrokeredIdentityContext doGetFederatedIdentity(String accessToken) {
        try {
            JsonNode userInfo = parseAccessToken(accessToken);
            logger.debug("doGetFederatedIdentity - userInfo");
            logger.debug(userInfo.toString());
            String oId = getJsonProperty(userInfo, ESIA_OID);
            logger.info("Returned scopes : "+getJsonProperty(userInfo, "scope"));
            BrokeredIdentityContext user = createBrokeredIdentityContext(oId, accessToken, getJsonProperty(userInfo, "scope"));
            logger.debug("doGetFederatedIdentity - user");
            logger.debug(user.toString());
            return user;
        } catch (IOException e) {
            logger.error("Unable to get esia user id" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the access_token field from a token response with the base class helper.
     */
    public String extractTokenFromResponse(String response) {
        logger.debug("Token response received");
        return extractTokenFromResponse(response, OAUTH2_PARAMETER_ACCESS_TOKEN);
    }

    /**
     * Callback endpoint that links the ESIA redirect back to Keycloak's state and signs the code
     * exchange.
     */
    protected class Endpoint extends AbstractOAuth2IdentityProvider.Endpoint {

        public Endpoint(AuthenticationCallback callback, RealmModel realm, EventBuilder event) {
            super(callback, realm, event);
        }

        /**
         * kState carries Keycloak's encoded state and is passed to the base as its state. ESIA's
         * own state and the code are stored in the session first, for the later organization token
         * request.
         */
        @GET
        public Response authResponse(@QueryParam("kState") String kState, @QueryParam("state") String state, @QueryParam(OAUTH2_PARAMETER_CODE) String authorizationCode, @QueryParam(OAUTH2_PARAMETER_ERROR) String error) {
            session.setAttribute(ESIA_AUTH_CODE, authorizationCode);
            session.setAttribute(ESIA_STATE, state);
            return super.authResponse(kState, authorizationCode, error);
        }

        /**
         * Signs a new UUID state with the configured person scopes (not the default scope) and a
         * fresh timestamp, and sends those same values. The redirect URI is the absolute path of
         * the current callback request, without its query.
         */
        public SimpleHttp generateTokenRequest(String authorizationCode) {
            String state = getState();
            String scope = getConfig().getPersonScopes();
            String timestampString = getTimestampString();
            String clientId = getConfig().getClientId();
            String clientSecret = getClientSecret(scope, timestampString, clientId, state);
            return SimpleHttp.doPost(getConfig().getTokenUrl(), session)
                    .param(OAUTH2_PARAMETER_CLIENT_ID, getConfig().getClientId())
                    .param(OAUTH2_PARAMETER_CODE, authorizationCode)
                    .param(OAUTH2_PARAMETER_GRANT_TYPE, OAUTH2_GRANT_TYPE_AUTHORIZATION_CODE)
                    .param(OAUTH2_PARAMETER_CLIENT_SECRET, clientSecret)
                    .param(OAUTH2_PARAMETER_STATE, state)
                    .param(OAUTH2_PARAMETER_REDIRECT_URI, session.getContext().getUri().getAbsolutePath().toString())
                    .param("scope", scope)
                    .param(OAUTH2_PARAMETER_TIMESTAMP, timestampString)
                    .param(OAUTH2_PARAMETER_TOKEN_TYPE, OAUTH2_PARAMETER_TOKEN_TYPE_VALUE);
        }
    }

}
