/*
 * Converts a registered passkey between its webauthn4j object form and a flat record of strings
 * and byte arrays, and between that record and JSON text. On the write path, webauthn4j's
 * converter encodes the attested credential data, and CBOR encodes the attestation statement and
 * the authenticator extensions. The statement's format name is kept beside its bytes. On the read
 * path, that name is looked up in a fixed table to choose the class the CBOR is decoded into. The
 * two JSON methods only wrap the convert methods with the JSON converter of the same
 * ObjectConverter.
 */
package org.prinevik.plugin.enterprise.idp.passkey.webauthn.converter;

import com.webauthn4j.converter.AttestedCredentialDataConverter;
import com.webauthn4j.converter.AuthenticationExtensionsClientOutputsConverter;
import com.webauthn4j.converter.AuthenticatorTransportConverter;
import com.webauthn4j.converter.util.CborConverter;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.data.attestation.statement.AndroidKeyAttestationStatement;
import com.webauthn4j.data.attestation.statement.AndroidSafetyNetAttestationStatement;
import com.webauthn4j.data.attestation.statement.AppleAnonymousAttestationStatement;
import com.webauthn4j.data.attestation.statement.AttestationStatement;
import com.webauthn4j.data.attestation.statement.FIDOU2FAttestationStatement;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import com.webauthn4j.data.attestation.statement.PackedAttestationStatement;
import com.webauthn4j.data.attestation.statement.TPMAttestationStatement;
import com.webauthn4j.data.extension.authenticator.AuthenticationExtensionsAuthenticatorOutputs;

import java.util.Map;

import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticatorImpl;
import org.prinevik.plugin.enterprise.idp.passkey.webauthn.model.WebAuthnAuthenticatorImplSerializedData;

/**
 * Turns a passkey into its stored form and back, and either into JSON. The attestation statement
 * is read back as the class of its format.
 */
public class WebAuthnAuthenticatorImplSerializedDataConverter {

    /**
     * Map.of makes this table immutable and would reject a duplicate key when the class loads. The
     * write side stores any format name, so a statement whose format is missing from this table
     * can be saved but not read back.
     */
    private static final Map<String, Class<? extends AttestationStatement>> STATEMENT_CLASSES = Map.of(
            "none", NoneAttestationStatement.class,
            "packed", PackedAttestationStatement.class,
            "fido-u2f", FIDOU2FAttestationStatement.class,
            "android-key", AndroidKeyAttestationStatement.class,
            "android-safetynet", AndroidSafetyNetAttestationStatement.class,
            "tpm", TPMAttestationStatement.class,
            "apple", AppleAnonymousAttestationStatement.class);

    /**
     * All three converters are built on this one ObjectConverter, so both directions use the same
     * CBOR and JSON settings.
     */
    private final ObjectConverter objectConverter;
    private final AttestedCredentialDataConverter attestedCredentialDataConverter;
    private final AuthenticationExtensionsClientOutputsConverter clientExtensionsConverter;
    private final AuthenticatorTransportConverter transportConverter = new AuthenticatorTransportConverter();

    public WebAuthnAuthenticatorImplSerializedDataConverter(ObjectConverter objectConverter) {
        this.objectConverter = objectConverter;
        this.attestedCredentialDataConverter = new AttestedCredentialDataConverter(objectConverter);
        this.clientExtensionsConverter = new AuthenticationExtensionsClientOutputsConverter(objectConverter);
    }

    /**
     * The statement's own getFormat() is saved because the CBOR bytes alone do not say which class
     * to decode them into. A null statement therefore throws NullPointerException here. The three
     * optional values stay null when absent, rather than becoming empty values, so the read side
     * can restore them as null.
     */
    public WebAuthnAuthenticatorImplSerializedData convert(WebAuthnAuthenticatorImpl authenticator) {
        CborConverter cbor = objectConverter.getCborConverter();
        AttestationStatement statement = authenticator.getAttestationStatement();
        return new WebAuthnAuthenticatorImplSerializedData(
                authenticator.getName(),
                authenticator.getUserPrincipal(),
                attestedCredentialDataConverter.convert(authenticator.getAttestedCredentialData()),
                statement.getFormat(),
                cbor.writeValueAsBytes(statement),
                authenticator.getCounter(),
                (authenticator.getTransports() != null) ? transportConverter.convertSetToStringSet(authenticator.getTransports()) : null,
                (authenticator.getClientExtensions() != null) ? clientExtensionsConverter.convertToString(authenticator.getClientExtensions()) : null,
                (authenticator.getAuthenticatorExtensions() != null) ? cbor.writeValueAsBytes(authenticator.getAuthenticatorExtensions()) : null);
    }

    /**
     * The raw AuthenticationExtensionsAuthenticatorOutputs class read below is passed where the
     * constructor expects a parameterized type, which is the unchecked conversion.
     */
    @SuppressWarnings("unchecked")
    public WebAuthnAuthenticatorImpl convert(WebAuthnAuthenticatorImplSerializedData data) {
        CborConverter cbor = objectConverter.getCborConverter();
        // For example, a stored format "packed" selects PackedAttestationStatement. A stored null
        // format makes the immutable map's get throw NullPointerException before the check below
        // runs.
        Class<? extends AttestationStatement> statementClass = STATEMENT_CLASSES.get(data.getAttestationStatementFormat());
        if (statementClass == null) {
            throw new IllegalArgumentException("Unknown attestation statement format " + data.getAttestationStatementFormat());
        }
        // The arguments follow the same order as the write side, with each optional value decoded
        // only when it was stored.
        return new WebAuthnAuthenticatorImpl(
                data.getName(),
                data.getUserPrincipal(),
                attestedCredentialDataConverter.convert(data.getAttestedCredentialData()),
                cbor.readValue(data.getAttestationStatement(), statementClass),
                data.getCounter(),
                (data.getTransports() != null) ? transportConverter.convertSet(data.getTransports()) : null,
                (data.getClientExtensions() != null) ? clientExtensionsConverter.convert(data.getClientExtensions()) : null,
                (data.getAuthenticatorExtensions() != null) ? cbor.readValue(data.getAuthenticatorExtensions(), AuthenticationExtensionsAuthenticatorOutputs.class) : null);
    }

    /**
     * The record, not the authenticator itself, is what becomes JSON, so the JSON keys are the
     * record's field names.
     */
    public String convertJson(WebAuthnAuthenticatorImpl authenticator) {
        return objectConverter.getJsonConverter().writeValueAsString(convert(authenticator));
    }

    /**
     * JSON is read into the record first and then rebuilt, so an unknown format fails here in the
     * same way as in convert.
     */
    public WebAuthnAuthenticatorImpl convertJson(String json) {
        return convert(objectConverter.getJsonConverter().readValue(json, WebAuthnAuthenticatorImplSerializedData.class));
    }
}
