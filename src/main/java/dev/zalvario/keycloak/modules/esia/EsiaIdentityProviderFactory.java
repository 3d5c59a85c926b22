/*
 * Registers the ESIA provider with Keycloak under the id esia and builds each EsiaIdentityProvider
 * from the session and the stored IdentityProviderModel wrapped in EsiaIdentityProviderConfig,
 * while createConfig gives a config with no model behind it.
 */
package dev.zalvario.keycloak.modules.esia;

import org.keycloak.broker.provider.AbstractIdentityProviderFactory;
import org.keycloak.broker.social.SocialIdentityProviderFactory;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;

public class EsiaIdentityProviderFactory extends AbstractIdentityProviderFactory<EsiaIdentityProvider> implements SocialIdentityProviderFactory<EsiaIdentityProvider> {

    /**
     * The tests find this factory through ServiceLoader by the literal "esia", so both must match.
     */
    public static final String PROVIDER_ID = "esia";

    @Override
    public String getName() {
        return EsiaIdentityProvider.PROVIDER_NAME;
    }

    @Override
    public EsiaIdentityProvider create(KeycloakSession session, IdentityProviderModel model) {
        return new EsiaIdentityProvider(session, new EsiaIdentityProviderConfig(model));
    }

    @Override
    public EsiaIdentityProviderConfig createConfig() {
        return new EsiaIdentityProviderConfig();
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
