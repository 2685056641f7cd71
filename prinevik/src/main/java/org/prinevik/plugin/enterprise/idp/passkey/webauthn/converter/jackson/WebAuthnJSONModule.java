package org.prinevik.plugin.enterprise.idp.passkey.webauthn.converter.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.webauthn4j.util.Base64UrlUtil;

import java.io.IOException;

/**
 * Byte arrays in the passkey JSON (the answers to the browser and the stored credentials) are
 * base64url text, as the browser's WebAuthn code encodes and decodes them.
 */
public class WebAuthnJSONModule extends SimpleModule {

    public WebAuthnJSONModule() {
        // No explicit name: Jackson keeps one module per name, and webauthn4j's own JSON module
        // is registered on the same mapper under that name.
        addSerializer(byte[].class, new StdSerializer<byte[]>(byte[].class) {
            @Override
            public void serialize(byte[] value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeString(Base64UrlUtil.encodeToString(value));
            }
        });
        addDeserializer(byte[].class, new StdDeserializer<byte[]>(byte[].class) {
            @Override
            public byte[] deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                return Base64UrlUtil.decode(parser.getValueAsString());
            }
        });
    }
}
