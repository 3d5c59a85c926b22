/*
 * Reads the ESIA settings of one identity provider from its config map: the ESIA base URL under
 * the key esiaUrl, and the default scope string, which it splits at single spaces into the scopes
 * that start with org_ and all the others.
 */
package dev.zalvario.keycloak.modules.esia;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.keycloak.broker.oidc.OAuth2IdentityProviderConfig;
import org.keycloak.models.IdentityProviderModel;

public class EsiaIdentityProviderConfig extends OAuth2IdentityProviderConfig {
    private static final String ESIA_URL = "esiaUrl";
    private static final String ORG_SCOPE_PREFIX = "org_";

    public EsiaIdentityProviderConfig(IdentityProviderModel model) {
        super(model);
    }

    public EsiaIdentityProviderConfig() {
    }

    public String getEsiaUrl() {
        return getConfig().get(ESIA_URL);
    }

    public String getAllScopes() {
        String scopes = getDefaultScope();
        return scopes == null ? "" : scopes.trim();
    }

    public String getOrgScopes() {
        return selectScopes(true);
    }

    public String getPersonScopes() {
        return selectScopes(false);
    }

    /**
     * Example: a default scope of "fullname org_inn usr_org" gives org scopes "org_inn" and person
     * scopes "fullname usr_org"; with no scope set, both are "".
     */
    private String selectScopes(boolean org) {
        return Arrays.stream(getAllScopes().split(" "))
                .filter(scope -> scope.startsWith(ORG_SCOPE_PREFIX) == org)
                .collect(Collectors.joining(" "));
    }
}
