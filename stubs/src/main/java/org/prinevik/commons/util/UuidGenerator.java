// Stand-in for the platform core's id generator.
package org.prinevik.commons.util;

import java.util.UUID;

public class UuidGenerator {

    private static final UuidGenerator instance = new UuidGenerator();

    public static UuidGenerator getInstance() {
        return instance;
    }

    public String getUuid() {
        return UUID.randomUUID().toString();
    }
}
