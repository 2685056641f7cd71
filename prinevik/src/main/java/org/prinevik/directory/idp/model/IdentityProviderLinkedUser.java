/*
 * Immutable value object pairing a local principal with a principal at one identity provider,
 * identified by that provider's uuid. The linked-identity repository builds it from user metadata
 * rows. Equality and hashing use all three fields through null-tolerant Objects calls, so two
 * instances holding the same values, nulls included, act as the same key in sets and maps.
 */
package org.prinevik.directory.idp.model;

import java.util.Objects;

/**
 * Immutable link between a Prinevik user and a principal at one identity provider; any of the three
 * fields may be null.
 */
public class IdentityProviderLinkedUser {

    private final String prinevikPrincipal;
    private final String idpUuid;
    private final String idpPrincipal;

    public IdentityProviderLinkedUser(String prinevikPrincipal, String idpUuid, String idpPrincipal) {
        this.prinevikPrincipal = prinevikPrincipal;
        this.idpUuid = idpUuid;
        this.idpPrincipal = idpPrincipal;
    }

    public String getPrinevikPrincipal() {
        return prinevikPrincipal;
    }

    public String getIdpUuid() {
        return idpUuid;
    }

    public String getIdpPrincipal() {
        return idpPrincipal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;
        IdentityProviderLinkedUser that = (IdentityProviderLinkedUser) o;
        return Objects.equals(prinevikPrincipal, that.prinevikPrincipal)
                && Objects.equals(idpUuid, that.idpUuid)
                && Objects.equals(idpPrincipal, that.idpPrincipal);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps equal objects in the same hash bucket.
        return Objects.hash(prinevikPrincipal, idpUuid, idpPrincipal);
    }

    @Override
    public String toString() {
        return "IdentityProviderLinkedUser{" +
                "prinevikPrincipal=" + prinevikPrincipal + "'" +
                ", idpClassPath='" + idpUuid + '\'' +
                ", idpPrincipal='" + idpPrincipal + '\'' +
                '}';
    }
}
