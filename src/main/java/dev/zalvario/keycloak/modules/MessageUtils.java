/*
 * Holds a message key and builds a Russian-language user message that puts the identity provider's
 * name in parentheses.
 */
package dev.zalvario.keycloak.modules;

public class MessageUtils {

    public static final String EMAIL = "identityProviderEmailErrorMessage";

    public static String email(String provider) {
        return String.format("Для авторизации через социальную сеть (%s) необходимо в Вашем профиле соцсети указать Ваш e-mail.", provider);
    }

}
