/*
 * An immutable record holding the stored form of a passkey. Jackson reads and writes it through
 * its fields, because getters are hidden from detection, and builds it through the annotated
 * constructor. Each JSON key is therefore a field name, and the constructor's @JsonProperty names
 * must match.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * The stored form of a passkey: plain values that JSON keeps, the WebAuthn structures as their
 * binary encodings (attested credential data, CBOR attestation statement and extensions).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class WebAuthnAuthenticatorImplSerializedData {

    private final String name;
    private final String userPrincipal;
    private final byte[] attestedCredentialData;
    /**
     * This name chooses the class the attestation statement bytes are decoded into. It must be a
     * key of the converter's format table.
     */
    private final String attestationStatementFormat;
    private final byte[] attestationStatement;
    /**
     * A primitive, so the value can never be null. Jackson's default for a primitive creator
     * parameter missing from the JSON is 0.
     */
    private final long counter;
    /**
     * This value and the next two are null when the passkey had none, and the converter checks for
     * null before decoding them.
     */
    private final Set<String> transports;
    private final String clientExtensions;
    private final byte[] authenticatorExtensions;

    /**
     * Every parameter is named, so Jackson needs no parameter-name module to map JSON keys to
     * arguments.
     */
    @JsonCreator
    public WebAuthnAuthenticatorImplSerializedData(@JsonProperty("name") String name, @JsonProperty("userPrincipal") String userPrincipal,
            @JsonProperty("attestedCredentialData") byte[] attestedCredentialData, @JsonProperty("attestationStatementFormat") String attestationStatementFormat,
            @JsonProperty("attestationStatement") byte[] attestationStatement, @JsonProperty("counter") long counter,
            @JsonProperty("transports") Set<String> transports, @JsonProperty("clientExtensions") String clientExtensions,
            @JsonProperty("authenticatorExtensions") byte[] authenticatorExtensions) {
        this.name = name;
        this.userPrincipal = userPrincipal;
        this.attestedCredentialData = attestedCredentialData;
        this.attestationStatementFormat = attestationStatementFormat;
        this.attestationStatement = attestationStatement;
        this.counter = counter;
        this.transports = transports;
        this.clientExtensions = clientExtensions;
        this.authenticatorExtensions = authenticatorExtensions;
    }

    public String getName() {
        return name;
    }

    public String getUserPrincipal() {
        return userPrincipal;
    }

    /**
     * The stored array itself is returned, not a copy, so a caller writing into it changes this
     * record. The same holds for the other two byte-array getters.
     */
    public byte[] getAttestedCredentialData() {
        return attestedCredentialData;
    }

    public String getAttestationStatementFormat() {
        return attestationStatementFormat;
    }

    public byte[] getAttestationStatement() {
        return attestationStatement;
    }

    public long getCounter() {
        return counter;
    }

    public Set<String> getTransports() {
        return transports;
    }

    public String getClientExtensions() {
        return clientExtensions;
    }

    public byte[] getAuthenticatorExtensions() {
        return authenticatorExtensions;
    }
}
