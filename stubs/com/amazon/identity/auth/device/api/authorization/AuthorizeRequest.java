/*
 * Stand-in for Login with Amazon (not served here): what a sign-in asks for: scopes, the grant
 * type and the PKCE code challenge.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.List;

public class AuthorizeRequest {
    public enum GrantType {
        /**
         * Only AUTHORIZATION_CODE exists here, and the builder leaves grantType null unless set;
         * the Login with Amazon enum also has ACCESS_TOKEN, which is its default.
         */
        AUTHORIZATION_CODE
    }

    final RequestContext context;
    final List<Scope> scopes;
    final GrantType grantType;
    final String codeChallenge;
    final String codeChallengeMethod;

    private AuthorizeRequest(Builder builder) {
        context = builder.context;
        scopes = builder.scopes;
        grantType = builder.grantType;
        codeChallenge = builder.codeChallenge;
        codeChallengeMethod = builder.codeChallengeMethod;
    }

    public static class Builder {
        private final RequestContext context;
        private final List<Scope> scopes = new ArrayList<>();
        private GrantType grantType;
        private String codeChallenge;
        private String codeChallengeMethod;

        public Builder(RequestContext context) {
            this.context = context;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder forGrantType(GrantType grantType) {
            this.grantType = grantType;
            return this;
        }

        public Builder withProofKeyParameters(String codeChallenge, String codeChallengeMethod) {
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = codeChallengeMethod;
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
